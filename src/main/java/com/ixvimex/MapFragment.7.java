package com.ixvimex;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapListener;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.UIUtility;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.TileToDownload;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;
import com.ixvimex.widget.VerticalTextView;
import java.util.ArrayList;
import java.util.List;

public class MapFragment
    extends Fragment
    implements 
		ActivityCompat.OnRequestPermissionsResultCallback,
		ComponentCallbacks2, 
		myIOrientationConsumer, 
		MobileAppConstants,
		TouchEventListener {

	/**
	 * Static, so the flag is shared by every instance and outlives any single fragment.
	 */
	public static boolean mEditingviewOpen = false;
	
	private myMapView mMapView;
	private GECCompassOrientationProvider mOrientationProvider;

	private myMapListener mMapViewListener;
	private SharedPreferences mPrefs;
	private ImageButton mCenterGPSButton;
	private Button mPendingChats_bt;
	private ImageButton mGlobalSettingsButton;
	private Button mListChartsButton;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private ImageButton mTrackRecordingButton;
	private ImageButton mCameraButton;
	private ImageButton mButtonGrid;
	private Button mButtonStartDownload;
	private Button mButtonCancelDownload;
	private TextView mTouchTileText;
	private TextView mMbDowloaded;
	private TextView mFreeSpace;
	private TextView mMemory;
	private ProgressBar mProgressBar;
	private LinearLayout mLayoutProgressBarArea;
	private LinearLayout mLayoutGridArea;
	private RelativeLayout mLayoutScale;
	private VerticalTextView mScaleText;
	private FrameLayout mLayoutClickMask;
	private LinearLayout mLayoutZoomArea;
	private TextView mTileSizeField;
	private LinearLayout mSettings_ll;
	private LinearLayout mDownloadedMapField;
	private ImageButton mSearchButton;
	private LinearLayout mSearch_ll;
	private TextView mSatText;
	private LinearLayout mSatLayout;
	private LinearLayout mLayoutEditRoute;
	private int mColorButtonsResID;
	private DistanceTool mDistanceTool;
	private LinearLayout mCamera_ll;
	private LinearLayout mGrid_ll;
	private LinearLayout mLSinfo_ll;
	FrameLayout mWeatherLegend_fl;
	LinearLayout mWeather_ll;
	private Runnable mHideButtonsRunnable;

	/**
	 * Shows the selected-tile count, free internal memory and downloaded size, and makes the start
	 * button available.
	 */
	private void setViewsEnableStartDownload(){
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.INVISIBLE);
		mTouchTileText.setVisibility(View.GONE);
		// Clears any earlier blink so that repeated calls do not stack animations.
		mButtonStartDownload.clearAnimation();
		mButtonStartDownload.setVisibility(View.VISIBLE);
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		// Converts pixels to dp, e.g. 1080 px at density 2.625 gives 411 dp. Below 800 dp the
		// settings row is hidden to make room.
		int dpWidth = (int) (metrics.widthPixels / metrics.density);
		if (dpWidth < 800) {
			mMbDowloaded.setVisibility(View.VISIBLE);
			mMbDowloaded.setText("SELECTED "
					+ Utility.spannableStringForUnits(
							String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
			mFreeSpace.setVisibility(View.VISIBLE); // use this to show freespace
			mMemory.setText(Utility.formatMemorySize(Utility.getAvailableInternalMemorySize()));
			mMemory.setVisibility(View.VISIBLE);
			mTileSizeField.setVisibility(View.GONE);
			mSettings_ll.setVisibility(View.GONE);
			String bytes = Utility.formatMemorySize(GECTileManager.calculateTilesSize());
			mTileSizeField.setText("Downloaded: "+ Utility.spannableStringForUnits(bytes, getContext()));
		} else {
			FrameLayout mButtonGridArea = (FrameLayout) getView().findViewById(
					R.id.fm_grid);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			mDownloadedMapField.setLayoutParams(params);
			mMbDowloaded.setVisibility(View.VISIBLE);
			mMbDowloaded.setText("SELECTED "
					+ Utility.spannableStringForUnits(
							String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
			mFreeSpace.setVisibility(View.VISIBLE); // use this to show freespace
			mMemory.setVisibility(View.VISIBLE);
			mMemory.setText(Utility.formatMemorySize(Utility.getAvailableInternalMemorySize()));
			mTileSizeField.setVisibility(View.GONE);
			String bytes = Utility.formatMemorySize(GECTileManager.calculateTilesSize());
			mTileSizeField.setText("Downloaded: "+ Utility.spannableStringForUnits(bytes, getContext()));
		}

		// In update-all mode the same button downloads every pending update rather than the
		// selected tiles.
		if (mUpdateAllOn) {
			mButtonStartDownload.setText(R.string.download_all_updates);
		} else{
			mButtonStartDownload.setText(R.string.inizia_download);
		}
		
		// Blinks the start button from opaque to invisible once a second, forever. It stops only
		// through clearAnimation, which the disable and exit paths call.
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		mButtonStartDownload.startAnimation(anim);
		mButtonCancelDownload.setVisibility(View.INVISIBLE);
		mLayoutClickMask.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Returns the grid to its "touch a zone" state with no download controls showing.
	 */
	private void setViewsDisableStartDownload(){
	     
		mProgressBar.setVisibility(View.INVISIBLE);
		mTouchTileText.setVisibility(View.VISIBLE);
		mTileSizeField.setVisibility(View.VISIBLE);
		mTouchTileText.setText(R.string.tocca_zona);
		mButtonStartDownload.setVisibility(View.INVISIBLE);
		mButtonStartDownload.clearAnimation();
		mButtonCancelDownload.setVisibility(View.INVISIBLE);
		mLayoutClickMask.setVisibility(View.INVISIBLE);
		mMemory.setVisibility(View.INVISIBLE);
		mFreeSpace.setVisibility(View.INVISIBLE);
		mMbDowloaded.setVisibility(View.INVISIBLE);
	}
		
		private static int mNumberOfSelectedTiles;
		private List<GECTile> mListGrideTile;
		private boolean mUpdateAllOn;
		private TextView mGPSInfoText;
		private LinearLayout mLayoutGPSInfo;
		private ImageView mImageGPSInfo;
		LinearLayout m_ll_rotdir;
		private AISManager mAISManager;
		private Handler mHideButtonsHandler;

		private void setViewsEnterGrid(){

			// The orientation stays locked for the whole grid session and is unlocked only in
			// setViewsExitGrid.
			UIUtility.lockOrientation(getActivity());
			if (mDistanceTool.isEnabled()) {
				mDistanceTool.switchStatus();;
				mScaleText.setTextColor(getResources().getColor(
						getResources()
								.getIdentifier("blu_scritte_coordinate", 
										"color", getActivity().getPackageName())
						, null));
			}
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) ApplicationContextProvider.getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getMetrics(displaymetrics);
			int screenWidth = getSizeName(getContext());
			int value;
			// Larger screen sizes (3 and up) start the grid at zoom 7, others at 6. The minimum
			// zoom is one level lower, so the user can zoom out just one step.
			if (screenWidth >= 3)
			{
				value = 7;
			}else {
				value = 6;
			}
			
			mMapView.setMapParameters(mMapView.getMapCenter(), value, 0, 0.0f, false);
			mMapView.enableMapPitch(false);
			mMapView.enableMapRotation(false);
			mMapView.setMinZoomLevel(value - 1);

			ArrayList<GECTile> selectedTiles = new ArrayList<GECTile>();
			if (!mListGrideTile.isEmpty()) {

				for (GECTile t : mListGrideTile) {

						Log.v("MapFragmentClass", "SELECTEDTILES STATUS: " + t.getStatus());

					if (t.isSelected()) {
						selectedTiles.add(t);
							
					}
				}
				mListGrideTile.clear();
			}
			// Keeps the count of selected tiles and empties the tile list. The count is static, so
			// every instance shares it.
			mNumberOfSelectedTiles = selectedTiles.size();
			if (mGPSInfoText.getVisibility()==View.VISIBLE){
				mGPSInfoText.setVisibility(View.GONE);
				mLayoutGPSInfo.setVisibility(View.GONE);
				mImageGPSInfo.setVisibility(View.GONE);
			}
			if (mLSinfo_ll.getVisibility()==View.VISIBLE){
				mLSinfo_ll.setVisibility(View.GONE);
				mPendingChats_bt.setVisibility(View.GONE);
			}
			
			mCenterGPSButton.setVisibility(View.INVISIBLE);
			mSearchButton.setVisibility(View.INVISIBLE);
			mSearch_ll.setVisibility(View.INVISIBLE);

			mSettings_ll.setVisibility(ImageView.INVISIBLE);
			mWeather_ll.setVisibility(ImageView.INVISIBLE);
			mWeatherLegend_fl.setVisibility(ImageView.INVISIBLE);
			mCamera_ll.setVisibility(ImageView.INVISIBLE);
			if (MobileAppConstants.ISINAPP.equals("True")) {
				mListChartsButton.setVisibility(View.VISIBLE);
			}
			mTrackRecordingButton.setVisibility(View.INVISIBLE);
			mCameraButton.setVisibility(View.INVISIBLE);
			mZoomInButton.setVisibility(View.INVISIBLE);
			mZoomOutButton.setVisibility(View.INVISIBLE);
			mLayoutScale.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mGlobalSettingsButton.setVisibility(View.GONE);
			mLayoutZoomArea.setVisibility(View.INVISIBLE);
			mLayoutGridArea.setBackgroundColor(getResources().getColor(
					mColorButtonsResID));
			mLayoutGridArea.setClickable(true);
			mLayoutProgressBarArea.setBackgroundColor(getResources().getColor(
					R.color.full_transparent));
			mLayoutProgressBarArea.setClickable(true);
			mTouchTileText.setVisibility(View.VISIBLE);
			mTileSizeField.setVisibility(View.VISIBLE);
			mTouchTileText.setText(R.string.tocca_zona);
			mButtonStartDownload.setVisibility(View.INVISIBLE);
			mButtonCancelDownload.setVisibility(View.INVISIBLE);
			mButtonGrid.setVisibility(View.VISIBLE);
			mGrid_ll.setVisibility(View.VISIBLE);
			mLayoutClickMask.setVisibility(View.INVISIBLE);
			m_ll_rotdir.setVisibility(View.INVISIBLE);
			mLayoutEditRoute.setVisibility(View.GONE);
			mMapView.invalidate();
				// Tiles already downloading take priority over offering updates. When neither
				// exists, the screen stays in the "touch a zone" state.
				if (TileToDownload.listOfTilesInDownload().size() > 0) {
					setViewsStartDownload();
				} else if (mNumOfTilesToUpdate > 0) {
					mTouchTileText.setVisibility(View.INVISIBLE);
					mButtonStartDownload.setVisibility(View.VISIBLE);
					mUpdateAllOn = true;
					setViewsEnableStartDownload();
				}
		}
		
		private void setViewsExitGrid(){
			
			// Restores the normal zoom range 3–19 and the pitch and rotation that were turned off
			// for the grid.
			mMapView.setMaxZoomLevel(19);
			mMapView.setMinZoomLevel(3);
			mMapView.enableMapPitch(true);
			mMapView.enableMapRotation(true);
			
			mCenterGPSButton.setVisibility(ImageView.VISIBLE);

			mSearchButton.setVisibility(ImageView.VISIBLE);
			mSearch_ll.setVisibility(ImageView.VISIBLE);

			mSettings_ll.setVisibility(ImageView.VISIBLE);
			refreshWeatherWidgets();
			mCamera_ll.setVisibility(ImageView.VISIBLE);
			mListChartsButton.setVisibility(View.INVISIBLE);
			// The camera button is shown only on devices that report a camera.
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				mCameraButton.setVisibility(ImageButton.VISIBLE);
			}
			mTrackRecordingButton.setVisibility(ImageButton.VISIBLE);
			mZoomInButton.setVisibility(ImageButton.VISIBLE);
			mZoomOutButton.setVisibility(ImageButton.VISIBLE);
			mLayoutScale.setVisibility(ImageButton.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mGlobalSettingsButton.setVisibility(View.VISIBLE);
			mLayoutZoomArea.setVisibility(View.VISIBLE);
			mLayoutGridArea.setBackgroundColor(getResources().getColor(
					R.color.full_transparent));
			mLayoutGridArea.setClickable(false);
			mLayoutProgressBarArea.setBackgroundColor(getResources().getColor(
					R.color.full_transparent));
			mLayoutProgressBarArea.setClickable(false);
			mTouchTileText.setVisibility(View.INVISIBLE);
			// The route edit bar is shown only when no editing view is already open.
			if(!mEditingviewOpen){
			if(RouteManager.get().isEditing()){
				mLayoutEditRoute.setVisibility(View.VISIBLE);
			}
			}
			
			mMbDowloaded.setVisibility(View.INVISIBLE);
			mMbDowloaded.setText("SELECTED "
							+ Utility.spannableStringForUnits(
									String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
			mFreeSpace.setVisibility(View.INVISIBLE); // use this to show freespace
			mMemory.setVisibility(View.INVISIBLE);
			mTileSizeField.setVisibility(View.GONE);
			mButtonStartDownload.setVisibility(View.INVISIBLE);
			mButtonCancelDownload.setVisibility(View.INVISIBLE);
			mButtonGrid.setVisibility(View.VISIBLE);
			mGrid_ll.setVisibility(View.VISIBLE);
			setButtonGrid();
			mButtonStartDownload.clearAnimation();
			if ( mGPSStatus == 2){
				m_ll_rotdir.setVisibility(View.VISIBLE);
			}
			if (mGPSReceiver.isRegistered()){
				mGPSInfoText.setVisibility(View.VISIBLE);
				if(RouteManager.get() != null && !RouteManager.get().isEditing() || TutorialManager.get() == null
						|| !TutorialManager.get().isActive()){
					mLayoutGPSInfo.setVisibility(View.VISIBLE);
				}
				mImageGPSInfo.setVisibility(View.VISIBLE);
				showGPSStatusInfo();
			}
			if(FriendsManager.get().getIsActive()){
				refreshLiveSharingData();
			}
			if(RouteManager.get()!=null){
				if(RouteManager.get().isEditing()){
						setViewsStartEditRoute();
					
				}
			}
			// Pairs with lockOrientation in setViewsEnterGrid.
			UIUtility.unlockOrientation(getActivity());
			mLayoutClickMask.setVisibility(View.INVISIBLE);
			// With the hide-buttons setting on, the buttons are hidden again 10 s after leaving
			// the grid.
			if (mPrefs.getBoolean("settings_hidebuttons", false)){
				mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000L);
			}			
		}
		
		/**
		 * Forces the orientation provider on or off and then refreshes the compass at once,
		 * without waiting for the next reading.
		 */
		private void enableCompass(boolean enable) {

			if (enable) {
				mOrientationProvider.forceOrientationData(true);
			} else {
				mOrientationProvider.forceOrientationData(false);
			}
			refreshCompassView(-1.0f, 0);
		}
  
		private int mBackgroundStatus;
		private String mGeoInfo;
		/**
		 * For backMap, 0 turns satellite off. 1 turns it on only when the map type is not
		 * "Raster". Any other value leaves the satellite state unchanged.
		 */
		private void switchBackground(Context context) {
	
			Log.i("MAPINTERFACE", "Start set Background");
			mBackgroundStatus = mPrefs.getInt("backMap", 0);
			if (mBackgroundStatus==0){
				mMapView.setMapSatelliteActive(false);
			} else if (mBackgroundStatus==1) {
				if (!MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
					mMapView.setMapSatelliteActive(true);
				}
			}
			setTransparencySliderVisibility();
		}
		

		/**
		 * The slider is hidden only when satellite, the sl3DIsOn layer and optional rasters are
		 * all off. If two or more are on, the label reads "overlays". If only one is on, the label
		 * names that layer.
		 */
		private void setTransparencySliderVisibility(){
			mBackgroundStatus = mPrefs.getInt("backMap", 0);
			boolean strlines = mPrefs.getBoolean("sl3DIsOn" , false);
			boolean openchart = mPrefs.getBoolean("gec.map.optionalrasters" , false);
			if (mBackgroundStatus != 1 && !strlines && !openchart){
				mSatLayout.setVisibility(View.GONE);
			} else {
				mSatLayout.setVisibility(View.VISIBLE);
				if (strlines && openchart){
					mSatText.setText(R.string.overlays);
				} else if (mBackgroundStatus==1&&strlines){
					mSatText.setText(R.string.overlays);
				} else if (mBackgroundStatus==1&&openchart){
					mSatText.setText(R.string.overlays);
				} else if (mBackgroundStatus==1){
					mSatText.setText(R.string.satellite);
				} else if (strlines){
					mSatText.setText(R.string.strikelines);
				} else if (openchart){
					mSatText.setText(R.string.paper_charts);
				}
			}	
		}
		private GPSServiceReceiver mGPSReceiver;
		private int mGPSStatus;
		private TCManager mTCManager;		
		private AC2Manager mACManager;		
		private WGManager mWGManager;		
		private int mNumOfTilesToUpdate;
		private FriendsManager mFriendsManager;
		

		public void poisSearchInfo(final Intent ifin){
			
			// Missing extras default to -1 for type and ID and to null for the name.
			int poiType = ifin.getIntExtra("Gec_Message_PoisType",-1);
			long poiID = ifin.getLongExtra("Gec_Message_PoisID",-1);
			String poiName = ifin.getStringExtra("Gec_Message_PoisName");
			myGeoPoint poiPos = null;
			myMarker poiMarker = null;
			
			myMapView map= mMapView;
			// The first pass (counter 0) closes open info windows and centers the map. Later
			// passes only look for the marker. A first pass never sets poiMarker, so every search
			// schedules at least one retry.
			if (infoLooperCounter == 0){
			if (myInfoWindow.getOpenedInfoWindowsOn(map).size()>0){
				myInfoWindow.closeAllInfoWindowsOn(map);
				}
			}
			// Each type reads its data from a different manager. An unlisted type leaves both
			// poiPos and poiMarker null and just retries until the limit.
			if(poiType == 4) {
				if (infoLooperCounter != 0) {
					poiMarker = mACManager.getACMarker(poiID);
				} else {
				AC2MarkerData acData = AC2MarkerData.getACMarkerData(poiID);
				poiPos = acData.getPosition();
				}
			} else if (poiType == 5){
				if (infoLooperCounter != 0) {
					poiMarker = mWGManager.getWGMarker(poiID);
				} else{
				WGMarkerData wgData = WGDatabaseHelper.get(getActivity()).getWGMarkerData(poiID);
				poiPos = new myGeoPoint(wgData.getDisplayLat(), wgData.getDisplayLon());
				}
			} else if (poiType == 7){
				if (infoLooperCounter != 0) {
					poiMarker = mTCManager.getTCMArker(poiID);
				}else{
				TCStationData station = mTCManager.findTCStationDataByID(poiID);
				poiPos = new myGeoPoint(station.getDisplayLat(), station.getDisplayLon());
				}
			} else if (poiType == 13){
				if (infoLooperCounter != 0) {
					poiMarker = mAISManager.getAISMarker((int) poiID);
				}else{
				poiPos = mAISManager.getTarget((int) poiID).getPosition();
				}
			} else if (poiType == 24){
				if (infoLooperCounter != 0) {
					poiMarker = Sail250TallShipsManager.get().getTallShipMarkerByMMSI((int) poiID);
				}else{
				poiPos = Sail250TallShipsManager.get().getTallShipByMMSI((int) poiID).getPosition();
				}
			} else if (poiType == 69){
				if (infoLooperCounter != 0) {
					poiMarker = mFriendsManager.getFriendMarker(poiName);
				}else{
				poiPos = mFriendsManager.getFriend(poiName).getPosition();
				}
			}
					
			if (infoLooperCounter == 0){
				if (poiPos!=null){
					if (myGeometryMath.areValidCoordinates(poiPos.getLatitude(), poiPos.getLongitude())) {
						// Zooms in to level 14 if the map is farther out, but never zooms out a
						// closer view.
						if (mMapView.getMapZoomLevel() < 14){
							mMapView.setMapCenterAndZoom(poiPos, 14.0, true);
						} else {
							mMapView.setMapCenter(poiPos, true);
						}
					}
				}
			}
			
			// Retry until the marker is on the map, giving up after 6 attempts
			if (poiMarker!= null || infoLooperCounter >= 6){
				if(poiMarker!= null){
					if (myGeometryMath.areValidCoordinates(poiMarker.getPosition().getLatitude(), poiMarker.getPosition().getLongitude())) {
						poiMarker.showInfoWindow();
					}
				}
				infoLooperCounter = 0;
				// Drops any retry still queued, so a finished search cannot reopen a window later.
				mPoisSearchHandler.removeCallbacksAndMessages(null);
			} else {
				infoLooperCounter++;
				// Each retry runs 500 ms later and looks up the marker again, so a search waits at
				// most about 3 s (6 × 500 ms) for the marker to appear before giving up.
				mPoisSearchHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						poisSearchInfo(ifin);
					}
				}, 500);
			}
		}

		/**
		 * One counter serves every search. It goes back to 0 only when a search shows its window
		 * or gives up, and a search started while retries are pending begins at that count.
		 */
		private int infoLooperCounter;
		private Handler mPoisSearchHandler;
		private MapObjectsListHelper mMapObjectListHelper;
		
		public  void geoSearchInfo(myGeoPoint point){
			myMapView map= mMapView;
			
			if (myInfoWindow.getOpenedInfoWindowsOn(map).size()>0){
				myInfoWindow.closeAllInfoWindowsOn(map);
			}
			// An empty mGeoInfo means there is nothing to show. It is cleared after use, so each
			// geo text opens at most one window.
			if (!mGeoInfo.equals("")){
				if (mMapView.getMapZoomLevel() < 14){
					mMapView.setMapZoom(14.0, true);
				}
				mMapObjectListHelper = MapObjectsListHelper.get(getActivity(), mMapView);
				mMapObjectListHelper.createObjectList(point, mMapView);
				MapObject ob = new MapObject(mGeoInfo,"", mGeoInfo, point,0.0);
				mGeoInfo = "";
				NoObjectInfoWindow noobjectinfo = new NoObjectInfoWindow (R.layout.quick_info_noobject, map);
				noobjectinfo.open(ob, point, 0, 0);
			}
		}

		public void geoSearchInfo(MapObject object) {
			myMapView map= mMapView;
			if (myInfoWindow.getOpenedInfoWindowsOn(map).size()>0){
				myInfoWindow.closeAllInfoWindowsOn(map);
			}
			if (object.isLocalCGData()) {
				mMapView.zoomToFeatures(LocalDataManager.getInstanceByObjectType(object).getFeaturesForObject(object));
				// Waits 500 ms for the zoom to settle, then simulates a tap at the new center so
				// that the object's info opens there.
				mPoisSearchHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						mMapViewListener.handleSingleTap(mMapView.getMapCenter());
					}
				}, 500);
			}
			
		}

		@Override
		public void onOrientationChanged(float azimuth, final int headingType) {
			
			// Make it final, so that it can be accessed from within new Runnable
			final float finalAzimuth = azimuth;
			
			// Handle UI refresh requests from dedicated ui thread
			Log.i("MapFragmentClass", "Received orientation " + finalAzimuth + " of type " + (headingType==0 ? "TRUE" : "MAGNETIC" ));
			
			
			// Orientation readings can arrive off the main thread, and the compass view may only
			// be touched on the UI thread.
			getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					refreshCompassView(finalAzimuth, headingType);
				}
			});
		}   	

}
