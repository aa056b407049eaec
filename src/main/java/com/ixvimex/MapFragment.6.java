package com.ixvimex;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.smartrouting.EditingRouteActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.MapTileGEC;
import com.ixvimex.tileprovider.TileToDownload;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.widget.VerticalTextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer, ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {

	private ProgressBar mProgressBar;
	private TextView mMbDowloaded;
	private TextView mFreeSpace;
	private TextView mTileSizeField;
	private TextView mMemory;
	private LinearLayout mLayoutEditRoute;
	
	private Button mButtonStartDownload;
	private Button mButtonCancelDownload;
	private myMapView mMapView;
	
	private ImageButton mSearchButton;
	private ImageButton mCenterGPSButton;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private ImageButton mCameraButton;
	private ImageButton mTrackRecordingButton;
	private ImageButton mButtonGrid;
	private ImageButton mGlobalSettingsButton;
	private FrameLayout mLayoutClickMask;

	private TextView mTouchTileText;
	private ImageButton mEditingRouteView;
	private VerticalTextView mScaleText;
	private LinearLayout mLayoutGPSInfo;

	/**
	 * Static, so the count is shared by every instance of this fragment.
	 */
	private static int mNumberOfSelectedTiles;
	private List<GECTile> mListGrideTile;
	private boolean mGridIsShown;
	private boolean mIsCalculating;
	private SharedPreferences mPrefs;
	private LinearLayout mSettings_ll;
	LinearLayout ll_buttons_right;
	ImageButton mWeather_ib;

	private InAppManager mInAppManager;

	private Set<String> mListOfDownloadeTiles;
	private boolean mUpdateAllOn;
	private boolean mDataUserOpen;

	private TabHost tb_editOptions;
	private LinearLayout ll_editiOptions;

	private LinearLayout mLSinfo_ll;
	private String mGeoInfo;
	private boolean mTilesDownloadCanceled;


	private final Handler mTimerHandler;
	private boolean destroyed;
	private int downloadMonitoring;
	private final Runnable timerRunnable;

	@Override
	public void onTrimMemory(int level) {
		Log.d("MapFragmentClass", "LowMemoryTest Reached trim memory " + level);
		switch (level) {
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_CRITICAL:
				Log.d("MapFragmentClass", "LowMemoryTest Reached trim memory "+ level);
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered for trim-memory callbacks and unregistered again in onDetach.
		context.registerComponentCallbacks(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		requireContext().unregisterComponentCallbacks(this);
	}

	private void clickOnGridButton() {
		if(myMapView.size < 1024) {
			getActivity().finish();
		}
		checkTrialPeriodRequired();
		// Entering the grid needs a network. A count of tiles downloaded in the background is
		// reported once and then reset, so the message is not repeated.
		if (!mGridIsShown) {
			if(NetworkStatusReceiver.isNetworkAvailable()) {
				if (TileToDownload.numberOfTilesDownloadedInBackground() > 0) {
					sendMsgUpdatedInBackGround(TileToDownload.numberOfTilesDownloadedInBackground());
					TileToDownload.resetTilesDownloadedInBackground();
					setButtonGrid();
				}
				mGridIsShown = !mGridIsShown;
				setViewsEnterGrid();
				// Zooms out to 6 before the grid is built, so the grid covers the bounding box at
				// that zoom.
				mMapView.setMapZoom(6.0, true);
				showGrid(mGridIsShown);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.network_alert_message)
						.setTitle(R.string.network_alert_title)
						.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {


					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}

		} else {
			mGridIsShown = !mGridIsShown;
			setViewsExitGrid();
			showGrid(false);

		}
	}

	/**
	 * Disables every edit tab while a calculation runs and enables them again afterwards. The tabs
	 * come from tb_editOptions, not from the argument.
	 */
	private void setEnableEditTabHost(TabHost currentTabHost) {
		if(mIsCalculating) {
			for (int i = 0; i < tb_editOptions.getTabWidget().getChildCount(); i++) {
                tb_editOptions.getTabWidget().getChildAt(i).setClickable(false);
				tb_editOptions.getTabWidget().getChildAt(i).setEnabled(false);
			}
		} else {
			for (int i = 0; i < tb_editOptions.getTabWidget().getChildCount(); i++) {
                tb_editOptions.getTabWidget().getChildAt(i).setClickable(true);
				tb_editOptions.getTabWidget().getChildAt(i).setEnabled(true);
			}

		}
	}

	private void sendMsgUpdatedInBackGround(int tot) {
		// The dialog appears until the user picks "never show again", which stores false under
		// map_updated_message.
		if (mPrefs.getBoolean("map_updated_message", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(String.format(getString(R.string.updated_inbck_alert_message), String.valueOf(tot)))
					.setTitle(R.string.automatic_updates)
					.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button
				}
			});
			builder.setNegativeButton(R.string.nevershowagain, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mPrefs.edit().putBoolean("map_updated_message", false).apply();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void setAccessibilityDescrptionButtons() {
		mScaleText.setTransitionName(getString(R.string.tutorial_scale));
		mScaleText.setContentDescription(getString(R.string.distance));
		mSearchButton.setTransitionName(getString(R.string.tutorial_searchbutton));
		mSearchButton.setContentDescription(getString(R.string.search));
		mCameraButton.setTransitionName(getString(R.string.tutorial_camera_description));
		mCameraButton.setContentDescription(getString(R.string.tutorial_camera_title));
		mGlobalSettingsButton.setTransitionName(getString(R.string.tutorial_settingsbutton_description));
		mGlobalSettingsButton.setContentDescription(getString(R.string.tutorial_settingsbutton_title));
		mButtonGrid.setTransitionName(getString(R.string.tutorial_open_grid));
		mButtonGrid.setContentDescription(getString(R.string.tutorial_grid_title));
		mTrackRecordingButton.setTransitionName(getString(R.string.tutorial_trackbutton_descprition));
		mTrackRecordingButton.setContentDescription(getString(R.string.tutorial_track_title));
		mCenterGPSButton.setTransitionName(getString(R.string.tutorial_gpsbutton_description));
		mCenterGPSButton.setContentDescription(getString(R.string.tutorial_gps_title));
		mZoomOutButton.setTransitionName(getString(R.string.tutorial_zoomout_button_description));
		mZoomOutButton.setContentDescription(getString(R.string.tutorial_zoomout_button_title));
		mZoomInButton.setTransitionName(getString(R.string.tutorial_zoomin_button_description));
		mZoomInButton.setContentDescription(getString(R.string.tutorial_zoomin_button_title));
		mWeather_ib.setTransitionName(getString(R.string.tutorial_weather_descprition));
		mWeather_ib.setContentDescription(getString(R.string.tutorial_weather_title));
	}

	/**
	 * The top-right pixel gives the largest x and smallest y, and the bottom-left pixel gives the
	 * smallest x and largest y, hence the loop bounds. Several tiles can map to the same vector
	 * tile filename, and the set keeps each name once.
	 */
	private Set<String> setOfTilesInView() {
		myMapTile maxTile = myMapTile.latlongToTile(mMapView.fromPixels(mMapView.getWidth(), 0), VECTORTILEZOOMLEVEL);
		myMapTile minTile = myMapTile.latlongToTile(mMapView.fromPixels(0, mMapView.getHeight()), VECTORTILEZOOMLEVEL);

		Set<String> tiles = new HashSet<>(50);
		for ( int x = minTile.getX(); x <= maxTile.getX(); x++) {
			for ( int y = maxTile.getY(); y <= minTile.getY(); y++) {
				tiles.add(MapTileGEC.tileToVectorTile(new myMapTile(VECTORTILEZOOMLEVEL, x, y)).toFilename());
			}
		}
		return tiles;
	}


	/**
	 * Returns true only at zoom 10 or more, when nothing is downloaded at all or none of the
	 * visible tiles is downloaded. An empty visible set returns false.
	 */
	private boolean noTilesInView() {
		if (mMapView.getMapZoomLevel() >= 10) {
			if (mListOfDownloadeTiles == null) {
				// The downloaded-tile list is loaded once and cached for later calls.
				mListOfDownloadeTiles = GECTileManager.loadListOfDownloadedTiles();
			}
			if (mListOfDownloadeTiles == null || mListOfDownloadeTiles.size() == 0) {
				return true;
			} else {
				Set<String> tilesTobeDownloaded = setOfTilesInView();
				if (tilesTobeDownloaded != null && tilesTobeDownloaded.size() > 0) {
					// retainAll changes the fresh set only, never the cached list.
					tilesTobeDownloaded.retainAll(mListOfDownloadeTiles);
					return tilesTobeDownloaded.size() == 0;
				} else {
					return false;
				}
			}
		}else{
			return false;
		}
	}


	/**
	 * Showing rebuilds the grid for the current bounds and recounts the selection. Start is
	 * disabled when nothing is selected unless update-all is on.
	 */
	private void showGrid(boolean show) {
		if (show && mMapView != null && mMapView.isReady()) {
			GECTileManager.get(mMapView).createGridTilesInRect(mMapView.getBoundingBox());
			mNumberOfSelectedTiles = 0;
			for (GECTile temp : GECTileManager.get(mMapView).getAllGridTiles()) {
				if (temp.isSelected()) {
					mNumberOfSelectedTiles++;
				}
			}
			if (mNumberOfSelectedTiles == 0 && !mUpdateAllOn) {
				setViewsDisableStartDownload();
			}
		} else {
			// While a download job exists, the grid tiles are kept in mListGrideTile before the
			// grid is removed.
			if(TileToDownload.getJobExecuter() != null){
				mListGrideTile = GECTileManager.get(mMapView).getAllGridTiles();
				GECTileManager.get(mMapView).deleteAllGridTiles();
			} else {
				GECTileManager.get(mMapView).deleteAllGridTiles();
			}
		}
	}






	private void autoDownloadAllTilesToBeUpdated() {
		Log.d("TILE2.0","autoDownloadAllTilesToBeUpdated");
		ArrayList<GECTile> tilesToDownload = new ArrayList<>();
		tilesToDownload.addAll(GECTileManager.getListOfTilesToUpdate());
		mNumberOfSelectedTiles = tilesToDownload.size();

		Log.d("TILE2.0", "autoDownloadAllTilesToBeUpdated " + mNumberOfSelectedTiles);

		// Requires 1024 units of free space per tile, so 500 tiles need 512,000 in the units
		// returned by getAvailableInternalMemorySize. The long literal keeps the product from
		// overflowing int.
		if(Utility.getAvailableInternalMemorySize() < (tilesToDownload.size()*1024L)){
			ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(myProcess);
			// The warning dialog is shown only while the app is foreground or visible, because
			// this can run with no UI showing.
			boolean isInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					|| myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
			if(isInForeground) {
				new AlertDialog.Builder(getActivity()).setTitle("ATTENTION")
						.setMessage(R.string.downloading_not_enough_space)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		} else {
			mTimerHandler.postDelayed(timerRunnable,3000);
			startDownload(tilesToDownload, false );
		}

	}
	

	private void autoDownloadSail250Areas() {
		// Runs only when the user preference is on and the server allows Sail250. An empty area
		// list does nothing.
		if(mPrefs.getBoolean("Sail250Enabled", false) && GECServer.get() != null && GECServer.get().isSail250Enableble()){
			Log.d("TILE2.0","autoDownloadSail250");
			ArrayList<GECTile> sail250SelectedTile = new ArrayList<>();
			sail250SelectedTile.addAll(GECTileManager.getListOfSail250Tiles());
			mNumberOfSelectedTiles = sail250SelectedTile.size();
			if (mNumberOfSelectedTiles > 0){
				Log.d("TILE2.0", "autoDownloadSail250 " + mNumberOfSelectedTiles);
				// Sail250 areas budget 200 times the per-tile space of normal updates: 10 tiles
				// need 10 × 1024 × 200 = 2,048,000.
				if(Utility.getAvailableInternalMemorySize() < (sail250SelectedTile.size()*1024L*200)) {
					try {
						ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
						ActivityManager.getMyMemoryState(myProcess);
						boolean isInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
								|| myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
						if(isInForeground) {
							new AlertDialog.Builder(getActivity()).setTitle("ATTENTION")
									.setMessage(R.string.downloading_not_enough_space)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
						}
					} catch (Exception excRival) {
						throw new RuntimeException(excRival);
					}
				} else {
					mTimerHandler.postDelayed(timerRunnable,3000);
					startDownload(sail250SelectedTile, true );
				}
			}
		}
	}

	/**
	 * Queues the tile and, if a cancel or teardown happened meanwhile, stops that queued tile at
	 * once. Only the cancel flag is returned, so a teardown alone does not break the caller's loop
	 * here; the loop's own check before the next tile stops it.
	 */
	private boolean launchDownloadAndCheckAbort(MapTileGEC gecTile, boolean force) {
		TileToDownload.startDownload(gecTile, force);
		if (mTilesDownloadCanceled || destroyed) {
			TileToDownload tile2download = TileToDownload.containsTile(gecTile);
			if (tile2download != null) {
				tile2download.stopDownload();
			}
		}
		return mTilesDownloadCanceled;
	}

	/**
	 * Tiles flagged to be cancelled are deleted locally rather than downloaded. The rest are
	 * queued on a worker thread so the UI thread is not blocked.
	 */
	private void startDownload(  final ArrayList<GECTile> listOfTilesToDownload , final boolean force) {
		final ArrayList<GECTile> selectedToDownload = new ArrayList<>();

		GECTileManager.deleteFilesNotInTListForTiles(listOfTilesToDownload);
		for(GECTile temp: listOfTilesToDownload){
			if (temp.isTobeCanceled()) {
				GECTileManager.get(mMapView).deleteDownloadedTile(temp.getMapTile());
			} else {
				selectedToDownload.add(temp);
			}
		}

		// For each tile the queue order is overlay, shading, SL3D extra raster, then the extra or
		// base tile. A cancel returned by any step breaks out and skips all remaining tiles.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Forced runs start monitoring and post the timer 2.5 s later, sooner than the 3 s
				// posted by the auto-download callers.
				if(force) {
					downloadMonitoring = 1;
					mTimerHandler.postDelayed(timerRunnable,2500);
				}
				for(GECTile temp: selectedToDownload){
                    if (!mTilesDownloadCanceled && !destroyed) {
						if (HAS_OVERLAY.equals("True")) {
							if (TilesDatabaseHelper.getDatabase().tileHasOverlay(temp.getMapTile())) {
								if (TilesDatabaseHelper.getDatabase().tileHasMandatoryOverlay(temp.getMapTile())) {
									if(launchDownloadAndCheckAbort(MapTileGEC.tileOverlay(temp.getMapTile()), force)) break;
								} else {
									if(launchDownloadAndCheckAbort(MapTileGEC.tileOptionalOverlay(temp.getMapTile()), force)) break;
								}
							}
						}
						if (HAS_SHADING.equals("True")) {
							if(launchDownloadAndCheckAbort(MapTileGEC.tileShading(temp.getMapTile()), force)) break;
						}
						if (((GECServer.get() != null) && (GECServer.get().listOfActiveInAppsContains("SL3D")))) {
							String listInApps = TilesDatabaseHelper.getDatabase().tileInApps(temp.getMapTile());
							Boolean hassl3d = false;
							if (listInApps != null && listInApps.length() > 1) {
								hassl3d = GECServer.get().listOfActiveInAppsContainsSl3dAmong(listInApps);
							}
							if (hassl3d) {
								if (TilesDatabaseHelper.getDatabase().tileHasExtraRasterToBeUpdated(temp.getMapTile(), "SL3D")) {
									if(launchDownloadAndCheckAbort(MapTileGEC.tileExtraRaster(temp.getMapTile()), force)) break;
								}
							}
						}
						if (HAS_EXTRA.equals("True")) {
							String listOfExtraNames = TilesDatabaseHelper.getDatabase().tileExtraInApps(temp.getMapTile());
							// Purchased extra types win over server-enabled ones, and only the
							// first type of the list is fetched. The plain tile follows an extra
							// only for raster maps, but is always fetched when no extra type
							// applies.
							if (listOfExtraNames.length() > 0) {
								ArrayList<String> enabledTypePurchased = mInAppManager.listOfPurchasedExtraTypes(listOfExtraNames);
								mInAppManager.keepExtraEnabledDownload(enabledTypePurchased);
								if (enabledTypePurchased.size() > 0) {
									if(launchDownloadAndCheckAbort(MapTileGEC.tileExtra(temp.getMapTile(), enabledTypePurchased.get(0)), force)) {
										break;
									} else {
										if (APPMAPSTYPE.equals("Raster")) {
											if(launchDownloadAndCheckAbort(temp.getMapTile(), force)) break;
										}
									}
								} else {
									ArrayList<String> enabledType = GECServer.get().listOfEnabledExtraTypes(listOfExtraNames);
									mInAppManager.keepExtraEnabledDownload(enabledType);
									if (enabledType.size() > 0) {
										if(launchDownloadAndCheckAbort(MapTileGEC.tileExtra(temp.getMapTile(), enabledType.get(0)), force)) {
											break;
										} else {
											if (APPMAPSTYPE.equals("Raster")) {
												if(launchDownloadAndCheckAbort(temp.getMapTile(), force)) break;
											}
										}
									} else {
										if(launchDownloadAndCheckAbort(temp.getMapTile(), force)) break;
									}
								}
							} else {
								if(launchDownloadAndCheckAbort(temp.getMapTile(), force)) break;
							}
						} else {
							if(launchDownloadAndCheckAbort(temp.getMapTile(), force)) break;
						}
					}
					else {
						break;
					}
				}
			}
		}).start();
	}

	private void setViewsStartDownload() {
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.VISIBLE);
		mButtonStartDownload.setVisibility(View.INVISIBLE);
		mButtonStartDownload.clearAnimation();
		mButtonCancelDownload.setVisibility(View.VISIBLE);
		mTouchTileText.setText(" ");
		mMbDowloaded.setVisibility(View.VISIBLE);
		mMbDowloaded.setText("SELECTED "+Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles) + " TILES",getContext()));
		mFreeSpace.setVisibility(View.VISIBLE);
		mMemory.setVisibility(View.VISIBLE);
		mMemory.setText(Utility.formatMemorySize(Utility.getAvailableInternalMemorySize()));
		mTileSizeField.setVisibility(View.GONE);
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		// Width in dp: 1080 px at density 2.625 is about 411 dp. Below 800 dp the tile text and
		// settings panel are hidden to save room.
		int screenWidthDp = (int) (dm.widthPixels / dm.density);
		if(screenWidthDp < 800) {
			mTouchTileText.setVisibility(View.GONE);
			mSettings_ll.setVisibility(View.GONE);
		} else {
			mTouchTileText.setVisibility(View.VISIBLE);
		}
		mLayoutClickMask.setVisibility(View.VISIBLE);
	}



	private void updateTabStyles(TabHost currentTabHost) {
        for (int i = 0; i < currentTabHost.getTabWidget().getTabCount(); i++) {
			View tab = currentTabHost.getTabWidget().getChildAt(i);
			TextView tv = tab.findViewById(android.R.id.title);

			if (tab.isSelected()) {
				// The selected tab's background depends on whether tab 0 or another tab is
				// current. Unselected tabs always use the same style.
				if (currentTabHost.getCurrentTab()==0) {
					tab.setBackground(getContext().getDrawable(R.drawable.smartrouting_selected));
					tv.setTextColor(Color.WHITE);
				} else {
					tab.setBackground(getContext().getDrawable(R.drawable.manualedit_selected));
					tv.setTextColor(Color.WHITE);
				}
			} else {
				tab.setBackground(getContext().getDrawable(R.drawable.smartrouting_unselected));
				tv.setTextColor(getResources().getColor(R.color.blu_gec, null));
			}

			tv.setTypeface(getContext().getResources().getFont(R.font.montserrat_extra_bold));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}
	}

	public void setViewsStartEditRoute(){
		mEditingRouteView.setVisibility(View.VISIBLE);
		mLayoutEditRoute.setVisibility(View.GONE);
		ll_buttons_right.setVisibility(View.GONE);
		((MapActivity)getActivity()).startMyActivity(getActivity(), EditingRouteActivity.class,
				EditingRouteFragment.class, false, null, true);
		mLSinfo_ll.setVisibility(View.GONE);
		mLayoutGPSInfo.setVisibility(View.GONE);
		if(SmartRoutingManager.get() != null && SmartRoutingManager.get().isEnabled()){
			ll_editiOptions.setVisibility(View.VISIBLE);
		} else {
			ll_editiOptions.setVisibility(View.GONE);
		}
		mDataUserOpen = false;
		closeMenuSettings();
		setEditModeTab();
        disableCompassView();
	}

	public void setViewsStopEditRoute(){
		// Removes whatever fragment sits in the left container before restoring the normal map
		// controls.
		Fragment fr = (getActivity().getSupportFragmentManager()).findFragmentById(R.id.leftContainer);
		if (fr != null) {
			(getActivity().getSupportFragmentManager()).beginTransaction().remove(fr).commit();
		}
		mEditingRouteView.setVisibility(View.GONE);
		closeEditSmartRoutingView();
		ll_buttons_right.setVisibility(View.VISIBLE);
		if (FriendsManager.get().getIsActive()) {
			mLSinfo_ll.setVisibility(View.VISIBLE);
		}
		mLayoutGPSInfo.setVisibility(View.VISIBLE);
		ll_editiOptions.setVisibility(View.GONE);
		List<myInfoWindow> openedInfo = myInfoWindow.getOpenedInfoWindowsOn(mMapView);
		// Open info windows are closed only when no geo info text is held.
		if(openedInfo.size()>0 && mGeoInfo.equals("")){
			myInfoWindow.closeAllInfoWindowsOn(mMapView);
		}
		mLayoutEditRoute.setVisibility(View.GONE);
        refreshCompassView(-1, 0);
	}

	/**
	 * Recurses through nested groups and sets the enabled state on leaf views only; the groups
	 * themselves keep theirs.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg){
		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup){
				disableEnableControls(enable, (ViewGroup)child);
			} else{
				child.setEnabled(enable);
			}
		}
	}
}
