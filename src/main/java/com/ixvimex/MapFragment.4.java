package com.ixvimex;
import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.icu.util.LocaleData;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapListener;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.NMEA.AISTargetListActivity;
import com.ixvimex.NMEA.AISTargetListFragment;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.NMEA.DataElem;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.csb.CsbNoaaManager;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.data.Track;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.onBoarding.OnBoardingActivity;
import com.ixvimex.onBoarding.OnBoardingManager;
import com.ixvimex.sail250.Sail250DatabaseHelper;
import com.ixvimex.sail250.Sail250OnBoardingActivity;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.smartrouting.BlackAndWhiteCreator;
import com.ixvimex.smartrouting.EditingRouteActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.CircleProgressView;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECBundleHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.TelegramManager;
import com.ixvimex.support.UIUtility;
import com.ixvimex.support.UiThreadHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.TileToDownload;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGManager;
import com.ixvimex.widget.VerticalTextView;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main map screen. It wires the map view's callbacks, the overlay widgets and all button handlers,
 * and receives orientation, permission, memory and touch callbacks.
 */
public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer, ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2,
		TouchEventListener {

	// fixed compass vertical pos
	private static int mCompassVerticalPosition = 180;
	public static boolean mEditingviewOpen;
	private static Location mLastLocation;
	private static myGeoPoint mMapCenterPoint;
	private static int mNumberOfSelectedTiles;
	public static int sMapWidthOnScreen;
	private FrameLayout fm_calculating;
	private FrameLayout fm_touchListner;
	LinearLayout ll_buttons_right;
	private LinearLayout ll_editiOptions;
	private TextView mAARemoteMessage_tv;
	private AC2Manager mACManager;
	private TextView mAISCpa_tv;
	private FrameLayout mAISData_fl;
	private AISManager mAISManager;
	private TextView mAISTcpa_tv;
	private AnchorAlarmManager mAnchorAlarmManager;
	private TextView mAnchorDistance;
	private ImageView mAnchorRemoteMessage_iv;
	private LinearLayout mAnchorRemoteMessage_ll;
	private TextView mAnchorSpeed;
	private TextView mAnchorStatus;
	private int mBackgroundStatus;
	private Button mButtonCancelDownload;
	private ImageButton mButtonGrid;
	private ImageButton mButtonScale;
	private Button mButtonStartDownload;
	private ImageButton mCameraButton;
	private LinearLayout mCamera_ll;
	private ImageButton mCenterGPSButton;
	// anchor alarm calculate widget
	private CircleProgressView mCircleProgressView;
	private int mColorButtonsResID;
	private TextView mCompassAngle_tv;
	private FrameLayout mCompassData_fl;
	private int mCompassResId;
	private TextView mCompassTitle_tv;
	private int mDepthAlarmCounter;
	private boolean mDepthAlarmDone;
	private FrameLayout mDepthData_fl;
	private TextView mDepth_tv;
	private DistanceTool mDistanceTool;
	private LinearLayout mDownloadedMapField;
	private ImageButton mEditingRouteView;
	private TextView mFreeSpace;
	private FriendsManager mFriendsManager;
	LinearLayout mGPSDataLabels_ll;
	TextView mGPSDataMMLabel_tv;
	private TextView mGPSInfoAltitude;
	private TextView mGPSInfoBearing;
	private TextView mGPSInfoSpeed;
	private TextView mGPSInfoText;
	private int mGPSStatus;
	private ImageButton mGlobalSettingsButton;
	private LinearLayout mGrid_ll;
	private ImageView mImageGPSInfo;
	// Importing data widget
	private LinearLayout mImportLayout;
	private TextView mImportMessage;
	private TextView mImportTitle;
	private InAppManager mInAppManager;
	private ImageView mLSinfoActive_iv;
	private TextView mLSinfoAll_tv;
	private ImageView mLSinfoBearing_iv;
	private TextView mLSinfoDistance_tv;
	private ImageView mLSinfoFavorite_iv;
	private TextView mLSinfoFavorite_tv;
	private LinearLayout mLSinfo_ll;
	private Float mLastMapX;
	private Float mLastMapY;
	private LinearLayout mLayoutAnchorInfo;
	private FrameLayout mLayoutClickMask;
	private LinearLayout mLayoutEditRoute;
	private LinearLayout mLayoutGPSInfo;
	private LinearLayout mLayoutGridArea;
	private FrameLayout mLayoutMapView;
	private LinearLayout mLayoutNavRoute;
	private LinearLayout mLayoutProgressBarArea;
	private RelativeLayout mLayoutScale;
	private LinearLayout mLayoutZoomArea;
	private Button mListChartsButton;
	// Map objects list
	private MapObjectsListHelper mMapObjectListHelper;
	private myMapView mMapView;
	private myMapListener mMapViewListener;
	private MarkerManager mMarkerManager;
	private TextView mMbDowloaded;
	private TextView mMemory;
	private Button mPendingChats_bt;
	private SharedPreferences mPrefs;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarCalcultingPath;
	private ProgressBar mProgressTrack;
	int mRotationMode;
	private RouteManager mRouteManager;
	private TextView mSOGtitle;
	ImageButton mSail250_ib;
	LinearLayout mSail250_ll;
	private SeekBar mSatBar;
	private LinearLayout mSatLayout;
	private TextView mSatText;
	private VerticalTextView mScaleText;
	private ImageButton mSearchButton;
	private LinearLayout mSearch_ll;
	private LinearLayout mSettings_ll;
	private TCManager mTCManager;
	private TextView mTileSizeField;
	// Progress Bar for view action
	private ProgressBar mTimer;
	private View mTouch;
	private TextView mTouchTileText;
	protected Track mTrack;
	private TrackManager mTrackManager;
	private ImageButton mTrackRecordingButton;
	private WGManager mWGManager;
	WeatherManager mWeatherManager;
	private TextView mWindAngle_tv;
	private FrameLayout mWindData_fl;
	private TextView mWindSpee_tv;
	private TextView mWindType_tv;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	LinearLayout m_ll_rotdir;
	LinearLayout m_ll_trackData;

	@Override
	public void onViewCreated(View inflaterView, Bundle savedInstanceState){
		super.onViewCreated(inflaterView, savedInstanceState);
		Log.d("MapFragmentClass","ActivityCycle: On View Created");

		mTouch = inflaterView.findViewById(R.id.iv_touch_icon);
		fm_touchListner = (FrameLayout) inflaterView.findViewById(R.id.fm_touchListener);

		mSatLayout = (LinearLayout) inflaterView.findViewById(R.id.satLayout);
		mSatText = (TextView) inflaterView.findViewById(R.id.scritta_sat);

		mImportLayout = (LinearLayout) inflaterView.findViewById(R.id.importLayout);

		// Both values are null when nothing was stored.
		mCurrentPhotoPath = mPrefs.getString("currentPhotoPath",null);
		mCurrentPhotoName = mPrefs.getString("currentPhotoName",null);

		mCircleProgressView = new CircleProgressView(getContext());
		mCircleProgressView.setLayoutParams(new FrameLayout.LayoutParams(PictureUtility.dp2px(getContext(), circleSize), PictureUtility.dp2px(getContext(), circleSize)));
		mCircleProgressView.setVisibility(View.INVISIBLE);
		fm_calculating = (FrameLayout) inflaterView.findViewById(R.id.calculating_fl);
		fm_calculating.setClickable(false);
		TextView m_tv_abortCalc = (TextView)  inflaterView.findViewById(R.id.tv_abortCalc);
		m_tv_abortCalc.setOnClickListener(view12 -> SmartRoutingManager.get().cancelCalculation());

		// setOnClickListener makes the overlay clickable again despite the setClickable(false)
		// above. The empty handler consumes taps, so they do not reach the map underneath while
		// the calculation overlay is shown.
		fm_calculating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		mTimer = (ProgressBar) inflaterView.findViewById(R.id.progressBar_timer);
		mProgressBarCalcultingPath = (ProgressBar) inflaterView.findViewById(R.id.pb_progressbarCalclatingPath);
		tv_progressCalc = (TextView) inflaterView.findViewById(R.id.tv_progress);

		m_ll_rotdir = (LinearLayout) inflaterView.findViewById(R.id.ll_rotdir);
		m_tv_rotgps = (TextView) inflaterView.findViewById(R.id.tv_rotgps);
		m_tv_rotcompass = (TextView) inflaterView.findViewById(R.id.tv_rotcompass);

		m_tv_rotgps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRotationMode = 1;
				m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview));
				m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected));
				m_tv_rotcompass.setTextColor(getResources().getColor(R.color.background_help));
				m_tv_rotgps.setTextColor(getResources().getColor(R.color.white));
				refreshCompassView(-1,0);
				refreshGPSStatus();
			}
		});
		m_tv_rotcompass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mRotationMode = 0;
				m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview));
				m_tv_rotgps.setTextColor(getResources().getColor(R.color.background_help));
				m_tv_rotcompass.setTextColor(getResources().getColor(R.color.white));
				m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected));
				refreshCompassView(-1,0);
				refreshGPSStatus();
			}
		});
		// Called for its side effect of creating the connection server before its data checks
		// further down.
		ConnectionServer.get(getActivity());

		// 1000 is the "never set" default. The first run picks a unit from the locale and stores
		// its ordinal, so later runs skip this. Below Android P, and outside TerraMap, nothing is
		// stored, so the check repeats on every creation.
		if (mPrefs.getInt("distUnit", 1000) == 1000) {

			String language = Locale.getDefault().getLanguage();
			if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if (Utility.getMeasurementSystemUsed() == LocaleData.MeasurementSystem.US) {
						mPrefs.edit().putInt("distUnit", Utility.lenghtUnitEnum.lenghtUnitNm.ordinal()).apply();
						Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitNm);
					}
					else {
						mPrefs.edit().putInt("distUnit", Utility.lenghtUnitEnum.lenghtUnitKm.ordinal()).apply();
						Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitKm);

					}
				}
			}
			else {
				if (language == "en") {
					mPrefs.edit().putInt("distUnit", Utility.lenghtUnitEnum.lenghtUnitMi.ordinal()).apply();
					Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitMi);


				} else {
					mPrefs.edit().putInt("distUnit", Utility.lenghtUnitEnum.lenghtUnitKm.ordinal()).apply();
					Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitKm);
				}
			}
		}

		// Same "never set" default as distUnit. sendUnitChangedEvent tells listeners the depth
		// unit now has a value.
		if (mPrefs.getInt("depthUnit", 1000) == 1000) {
			if (Locale.getDefault().getLanguage() == "en") {
				mPrefs.edit().putInt("depthUnit", Utility.depthUnitEnum.depthUnitFeet.ordinal()).apply();
				Utility.setDepthUnit(Utility.depthUnitEnum.depthUnitFeet);
				Utility.sendUnitChangedEvent();

			} else {
				mPrefs.edit().putInt("depthUnit", Utility.depthUnitEnum.depthUnitMeters.ordinal()).apply();
				Utility.setDepthUnit(Utility.depthUnitEnum.depthUnitMeters);
				Utility.sendUnitChangedEvent();
			}
		}

		// The keep-screen-on flag is only added here and never cleared.
		if (mPrefs.getBoolean("screen_timeout", false)) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		final FrameLayout llTotal = (FrameLayout) inflaterView.findViewById(R.id.fm_mapview);
		ViewTreeObserver viewTreeObserver = llTotal.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			// Runs after the first layout pass, when widths and screen positions are real. It
			// removes itself at the end, so this block executes once per view creation.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Any parse failure leaves 0, 0, 3. Zoom is parsed last, so if lat or lon
					// fails it is never reached and keeps 3. If zoom itself fails it also stays 3.
					int lat = 0;
					int lon = 0;
					int zoom = 3;
					try {
						String app_lat =  getResources().getString(getResources().getIdentifier("app_center_lat","string", getActivity().getPackageName()));
						lat = Integer.parseInt(app_lat);
						lon = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_center_lon","string",getActivity().getPackageName())));
						zoom = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_zoom","string",getActivity().getPackageName())));
					}
					catch (NumberFormatException nfe) {
						lat = 0;
						lon = 0;
					}
					Log.d("MapFragmentClass", "SETTING center and zoom: " + mPrefs.getInt("centerLat", lat) + "  " + mPrefs.getInt("centerLon", lon) + "  " + mPrefs.getInt("zoomLevel", zoom));

					// Saved centerLat/centerLon are E6 integers written in onRegionDidChange. The
					// resource defaults go through the same int constructor, so they are read as
					// the same units.
					myGeoPoint newCenter = new myGeoPoint(mPrefs.getInt("centerLat", lat), mPrefs.getInt("centerLon", lon));
					int zoomLevel = mPrefs.getInt("zoomLevel", zoom);
					int pitch = mPrefs.getInt("pitch",0);
					float rot = mPrefs.getFloat("rotAngle",0);
					mMapView.setMapParameters(newCenter, zoomLevel, pitch,rot,false);

					int location[] = new int[2];
					// mCameraButton is only assigned further down in onViewCreated. This still
					// works because the listener fires after layout, which happens after
					// onViewCreated returns.
					mCameraButton.getLocationOnScreen(location);
					mCompassVerticalPosition = location[1] + 80;

					mMapWidthOnScreen = llTotal.getWidth();
					Log.d("MapFragmentClass","Map width = " + mMapWidthOnScreen);

					if (mMapWidthOnScreen != 0) {
						if (m_ll_tideSimulation != null) {
							// Tide simulation panel width is the map width minus 140dp, clamped to
							// 220dp..1000dp. At density 1, a 400px map gives 260px. A 300px map
							// gives 160px, which is below 230 (min + 10), so the width becomes
							// 220px and the time text drops to 16dip.
							int minSize = dp2px(getContext(),220);
							int maxSize = dp2px(getContext(),1000);
							int curSize;
							curSize = mMapWidthOnScreen-dp2px(getContext(),140);
							if (curSize < minSize+10) {
								m_tv_tidesim_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
								curSize = minSize;
							}
							else {
								if (curSize>maxSize) {
									curSize = maxSize;
								}
							}
							m_ll_tideSimulation.getLayoutParams().width = curSize;
						}
					}

					// Static copy of the measured width for code that has no reference to this
					// fragment. It is 0 until the first layout.
					sMapWidthOnScreen = mMapWidthOnScreen;
					llTotal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Attached only now, after layout, so its position can depend on measured
					// views.
					attachCircleProgressView();

				}
			});
		}


		mLayoutMapView = (FrameLayout) inflaterView.findViewById(R.id.fm_mapview);
		mBackgroundStatus = 0;

		mCameraButton = (ImageButton) inflaterView.findViewById(R.id.camera_button);
		// controllo se l'hardware ha la camera
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			mCameraButton.setVisibility(View.INVISIBLE);

		// Map callbacks run against mMapView; onMapReady creates the managers that the other
		// callbacks use.
		mMapViewListener = new myMapListener() {

			@Override
			public void onRegionDidChange() {


				// All region-change work runs while holding the mMapView monitor.
				synchronized (mMapView) {
					SharedPreferences.Editor editor = mPrefs.edit();

					// The grid opens by itself only once (mGridAutoShown), never on the first
					// region change, and only when no tiles are in view. It is not shown for
					// bundle builds or while the anchor alarm runs as slave.
					if (!firstZoom && !mGridIsShown && noTilesInView() && !GECBundleHelper.getInstance().IsBundle() && !mGridAutoShown
							&& AnchorAlarmManager.get().anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
						mGridIsShown = true;
						mGridAutoShown = true;
						setViewsEnterGrid();
					}
					firstZoom = false;
					showGrid(mGridIsShown);

					myIGeoPoint center = mMapView.getMapCenter();
					// Persisted on every region change so the next view creation restores this
					// camera through setMapParameters.
					editor.putInt("zoomLevel", mMapView.getMapZoomLevel());
					editor.putInt("pitch",mMapView.getMapPitch());
					editor.putFloat("rotAngle",mMapView.getMapDirection());
					editor.putInt("centerLat", center.getLatitudeE6());
					editor.putInt("centerLon", center.getLongitudeE6());
					editor.apply();


					// refresh marker
					mMarkerManager.refreshAllMarkers(mMapView.getMapZoom());

					drawAllACMarkers();
					drawAllWGMarkers();
					drawAllAISMarker();
					drawAllFriendsMarkers(false);
					drawAllSail250TallShipMarkers(true);


					if (HAS_TIDES.equals("True") && mTCManager!=null) {
						drawAllTCMarker();
					}

					Log.i("MapFragmentClass", "faccio zoom");
				}
			}

			@Override
			public void onRegionIsChanging() {
				// Open info windows are repositioned on every camera move.
				if ((myInfoWindow.getOpenedInfoWindowsOn(mMapView)).size() > 0) {
					myInfoWindow.refreshInfoWindows(mMapView);
					Log.i("No_CHILDVIEWS", String.format("%d", mMapView.getChildCount()));
				}

				// Kept current on every move so other screens see the latest map center.
				mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
				Log.v("MapFragmentClass", "center map: " + mMapCenterPoint.getLatitude() + " " + mMapCenterPoint.getLongitude());

				updateScaleValue();
				setZoomButtons();


			}

			@Override
			public boolean handleLongPress(myGeoPoint p) {

				// Open info windows are closed first, and this consumes the press.
				if ((myInfoWindow.getOpenedInfoWindowsOn(mMapView)).size() > 0) {
					myInfoWindow.closeAllInfoWindowsOn(mMapView);
					return true;
				}
				// Hit radius around the touch point is 4 below VECTORTILEZOOMLEVEL and 10 at or
				// above it.
				float radius = 4.0f;
				if (mMapView.getMapZoomLevel() < VECTORTILEZOOMLEVEL) {
					radius = 4.0f;
				} else {
					radius = 10.0f;
				}
				// check longpress on lines for separating routes
				if (mRouteManager.isEditing()) {
					// Long press only acts on route objects while a route is being edited; every
					// other case still returns true. Only the first annotation hit is considered.
					ArrayList<MapObject> resultsL = mMapView.queryMapAnnotationAt(p, radius);

					if (resultsL != null && resultsL.size() > 0) {
						MapObject anntappedL = resultsL.get(0);

						String title = String.valueOf(anntappedL.object_id);
						// check if it is a route line
						if (anntappedL != null && anntappedL.type == MapObject.MapObjectType.RouteLineObject) {
							if (RouteManager.get().isEditing()) {

								final String clickedRouteL = anntappedL.name;
								LatLng point = new LatLng(p.getLatitude(), p.getLongitude());
								PointF pointf = mMapView.getMapBoxMap().getProjection().toScreenLocation(point);
								// The projection gives a position inside the map view.
								// mLastMapX/mLastMapY are added to place the tooltip on the root
								// view.
								float screenPosX = pointf.x + mLastMapX;
								float screenPosY = pointf.y + mLastMapY;
								UIUtility.showTooltipWithButton(getActivity(), mMapView.getRootView(), screenPosX, screenPosY, getString(R.string.split_route_title), getString(R.string.split_route_msg),
										new Runnable() {
											public void run() {
												// execute the action if the button is pressed
												mRouteManager.onRouteLineLongPressed(p, clickedRouteL);
											}
										});
								return true;
							}
						}
						// check if this is a route point
						else if (anntappedL != null && anntappedL.type == MapObject.MapObjectType.RoutePointObject ) {
							return mRouteManager.onRouteStopClicked(p, anntappedL.name);
						}
					}
				}
				return true;
			}

			@Override
			public boolean handleSingleTap(myGeoPoint p) {
				Log.d("MapFragmentClass","TESTTAP start  hadle single tap ");
				if (getActivity() == null)
					return true;
				if (myMapView.size < 1024) {
					getActivity().finish();
				}

				// buttons hidden: a tap only shows them again
				if (!mGridIsShown && mCenterGPSButton.getVisibility() != View.VISIBLE &&
						AnchorAlarmManager.get().anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
					unHideButtons();
					return true;
				}

				// clean tracks temp tappable layer
				mMapView.setHiglightedLocalData(null);

				float radius = 4.0f;
				if (mMapView.getMapZoomLevel() < VECTORTILEZOOMLEVEL) {
					radius = 4.0f;
				} else {
					radius = 10.0f;
				}
				// check if there are infowindows open
				if ((myInfoWindow.getOpenedInfoWindowsOn(mMapView)).size() > 0) {
					myInfoWindow.closeAllInfoWindowsOn(mMapView);
					Log.i("No_CHILDVIEWS", String.format("%d", mMapView.getChildCount()));
					return true;
				}

			    LatLng point = new LatLng(p.getLatitude(), p.getLongitude());
				PointF pointf = mMapView.getMapBoxMap().getProjection().toScreenLocation(point);
				RectF rectF2 = new RectF(pointf.x - radius, pointf.y - radius, pointf.x + radius, pointf.y + radius);
				// Rendered route features are queried in the same square as annotations.
				// Annotation hits take precedence; a feature is used only when no annotation was
				// hit, and then its "id" property becomes title2.
				List<Feature> features = mMapView.getMapBoxMap().queryRenderedFeatures(rectF2,"Layer_Routes_");
				ArrayList<MapObject> results;
				results = mMapView.queryMapAnnotationAt(p, radius);

				if ((results != null && results.size() > 0)||!features.isEmpty()) {
					MapObject anntapped2 = null;
					String title = null;
					String title2 = null;
					if ((results != null && results.size() > 0)) {
						anntapped2 = results.get(0);
						title = String.valueOf(anntapped2.object_id);
						title2 = anntapped2.name;
					}
					else {
						Feature f = features.get(0);
						if (f != null){
							title2 = f.getStringProperty("id");
						}
					}

					// check if it is a marker
					if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.GCMarker) {
						return mMarkerManager.OnMarkerClicked(title);
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.HeadingObject) {
						return false;
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.TileObject) {
						return GECTileManager.get().OnObjectClicked(anntapped2.name);
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.AnchorObject) {
						return AnchorAlarmManager.get().OnAnchorClicked(p, title);
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.TrackObject) {
						return mTrackManager.OnTrackClicked(p, title);
					}else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.TCObject) {
						return mTCManager.OnTideClicked(p, title);
					}
					else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.AISObject) {
						return mAISManager.onTargetClicked(p,title);
					}
					else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.FriendObject) {
						return mFriendsManager.onTargetClicked(p,anntapped2.name);
					}
					else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.Sail250TallShip && Sail250TallShipsManager.get()!=null) {
						return Sail250TallShipsManager.get().onTargetClicked(p,anntapped2.name);
					}

					else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.ACObject) {
						return mACManager.onTargetClicked(p,title);
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.WGObject) {
						return mWGManager.onTargetClicked(p,title);
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.RoutePointObject) {
						return mRouteManager.onRouteStopClicked(p,anntapped2.name );
					} else if (anntapped2 != null && anntapped2.type == MapObject.MapObjectType.RouteQualityPointObject) {
						return mRouteManager.onRouteQualityStopClicked(p,anntapped2.name );
					} else if ((anntapped2 != null && anntapped2.type == MapObject.MapObjectType.RouteLineObject) || ((title2 != null && title2.contains("route_feature_")))) {
						// Route features, or any route line outside editing, go to
						// onRouteLineClicked. A route line annotation during editing instead
						// offers to split the route.
						if (title2.contains("route_feature_") || !RouteManager.get().isEditing()) {
							return mRouteManager.onRouteLineClicked(p,title2);
						} else {
								final LatLng pointL = new LatLng(p.getLatitude(), p.getLongitude() );
								PointF pt = mMapView.getMapBoxMap().getProjection().toScreenLocation(pointL);
								float screenPosX = pt.x + mLastMapX;
								float screenPosY = pt.y + mLastMapY;
								final String clickedRoute = title2;
								UIUtility.showTooltipWithButton(getActivity(), mMapView.getRootView(), screenPosX, screenPosY, getString(R.string.split_route_title),getString(R.string.split_route_msg),
										new Runnable() {
											public void run() {
												// execute the action if the button is pressed
												mRouteManager.onRouteLineLongPressed(p,clickedRoute);
											}
										});
							return true;
							}
					}
					return false;
				}

				// deafault part

				mMapObjectListHelper = MapObjectsListHelper.get(getActivity(), mMapView);
				mMapObjectListHelper.createObjectList(p, mMapView);

				// set data for choice selection window
				if (mMapObjectListHelper.getMapObjectlist() != null) {
					myGeoPoint pos = null;
					if (mLastLocation != null)
						pos = new myGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());

					new GCMapInfoMarker(mMapView).show(p, pos);

				}
				return true;
			}

			@Override
			public void onMapReady() {

				mMapView.getMapCenter();

				// Uses the saved zoom, not the live one, to seed the threshold state. Levels 12
				// and up count as above.
				isCurrentlyAboveThreshold = mPrefs.getInt("zoomLevel",3) > 11;

				// Managers are created only once the map is ready. Handlers that use
				// mTrackManager, mMarkerManager or mRouteManager rely on this having run.
				mTrackManager = TrackManager.get(getActivity(),mMapView);
				// initialize manager and draw all tracks
				mTrackManager.drawAllTracks();
				mMarkerManager = MarkerManager.get(getActivity(), mMapView);
				// initialize manager and draw all markers
				mMarkerManager.drawAllMarkers();

				mRouteManager = RouteManager.get(getActivity(), mMapView, mLayoutEditRoute,mLayoutNavRoute);
				mRouteManager.drawAllRoutes();

				// The first call creates the manager with the map; later calls use get().
				SmartRoutingManager.get(getActivity(),mMapView);
				SmartRoutingManager.get().initialize(getActivity());
				if (SmartRoutingManager.get()!=null) {
					// Observed with the view lifecycle owner, so the observer is dropped when this
					// view is destroyed and recreated. While calculating, the click mask blocks
					// the map and orientation is locked.
					SmartRoutingManager.get().mIsCalculatingLiveData.observe(getViewLifecycleOwner(), isCalculating -> {
						if (isCalculating) {
							mIsCalculating = true;
							mLayoutClickMask.setVisibility(View.VISIBLE);
							// The calculating overlay is not shown over the edit window
							// (leftContainer visible). The mask and orientation lock still apply.
							if (getActivity() != null && getActivity().findViewById(R.id.leftContainer) != null && getActivity().findViewById(R.id.leftContainer).getVisibility() != View.VISIBLE) {
								fm_calculating.setVisibility(View.VISIBLE);
							} else {
								Log.d("MapFragmentClass", "DBGCRASH calculating not opened because edit window opened");
							}
							setEnableEditTabHost(tb_editOptions);
							lockOrientation();
						} else {
								mIsCalculating = false;
								mLayoutClickMask.setVisibility(View.INVISIBLE);
								setEnableEditTabHost(tb_editOptions);
								fm_calculating.setVisibility(View.GONE);
								// Orientation stays locked when smart routing is closing; only a
								// normal end of calculation unlocks it.
								if (SmartRoutingManager.get().isClosing()) {
									Log.d("MapFragmentClass", "DBGCRASH Not UnLocked SR Closing");
								} else {
									unlockOrientation();
								}
							}
					});
					// Each progress update may re-show the overlay, but it is forced back to GONE
					// whenever mIsCalculating is false. This way a late progress value cannot
					// leave it visible.
					SmartRoutingManager.get().mCalcPerc.observe(getViewLifecycleOwner(), progress -> {
						if (getActivity() != null && getActivity().findViewById(R.id.leftContainer) != null && getActivity().findViewById(R.id.leftContainer).getVisibility() != View.VISIBLE) {
							fm_calculating.setVisibility(View.VISIBLE);
						}
						if (!mIsCalculating) {
							fm_calculating.setVisibility(View.GONE);
						}
						SmartRoutingManager.get().updateProgressData(mProgressBarCalcultingPath,tv_progressCalc,progress);
					});
				}
				//Nav Manager
				NavManager.get(getActivity(), mMapView,mLayoutNavRoute);
				TelegramManager.get(getContext());

				mAnchorAlarmManager = AnchorAlarmManager.get(mMapView);
				mFriendsManager = FriendsManager.get(getActivity(),mMapView);
				mFriendsManager.Initialize();
				mDistanceTool = DistanceTool.get(getActivity(),mMapView);

				// Without a GPS service none of the managers get one, and the anchor alarm is not
				// resumed.
				if (mGPSService != null) {
					startGPSService();
					mMapView.setGPSService(mGPSService);
					mMapView.setShowsUserLocation(mPrefs.getBoolean("showLocation", false));

					if (mTrackManager != null) {
						mTrackManager.setGPSService(mGPSService);
					}
					if (NavManager.get() != null) {
						NavManager.get().setGPSService(mGPSService);
					}
					if (mFriendsManager != null) {
						mFriendsManager.setGPSService(mGPSService);
					}
					if (mAnchorAlarmManager != null) {
						mAnchorAlarmManager.setGPSService(mGPSService);
						// A saved active anchor alarm restarts only when its type is not
						// AnchorAlarmTypeNO.
						if (mAnchorAlarmManager.anchorActive() && mAnchorAlarmManager.alarmType()!= AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO)
							startAnchorAlarm();
					}
					if (CsbNoaaManager.get(mMapView) != null) {
						CsbNoaaManager.get(mMapView).setGPSService(mGPSService);
					}
				}

				// recording status: 0 stopped, 1 recording, 2 paused
				if (mTrackManager.mTrackRecordingStatus == 2)
					mTrackRecordingButton.setImageResource(R.drawable.pause);
				else if (mTrackManager.mTrackRecordingStatus == 1) {
					mTrackRecordingButton.setImageResource(R.drawable.icon_rec_on);
					mTrackRecordingButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
				}

				if (HAS_TIDES.equals("True")) {
					mTCManager = TCManager.get(getActivity(), mMapView);
					mTCManager.cleanTCMarkers();
					drawAllTCMarker();
				}
				//AIS Manager init
				mAISManager = AISManager.get(getActivity(), mMapView);
				if (mAISManager.isAISActive() && mAISManager.isAISAvailable()) {
					mAISData_fl.setVisibility(View.VISIBLE);
				}
				else
					mAISData_fl.setVisibility(View.GONE);


				// AIS markers are first drawn one second after map ready, and never for TerraMap.
				if (!APPTYPE.equalsIgnoreCase("TerraMap"))
					mDrawAISMarkerHandler.postDelayed(mDrawAISMarker,1000);

				mFriendsManager.cleanAllFriendsMarkers();
				drawAllFriendsMarkers(false);

				if (mFriendsManager.getIsActive()) {
					refreshLiveSharingData();
				}
				// initialize AC manager and draw all markers
				mACManager = AC2Manager.get(getActivity(), mMapView);
				mACManager.cleanAllACMarkers();
				drawAllACMarkers();
				// initialize WG manager and draw all markers
				mWGManager = WGManager.get(getActivity(), mMapView);
				mWGManager.cleanAllWGMarkers();
				drawAllWGMarkers();
				Sail250TallShipsManager.get(getContext(),mMapView);
				Sail250TallShipsManager.get().Initialize();

				if (Sail250TallShipsManager.get()!=null)
					drawAllSail250TallShipMarkers(true);

				GECTileManager.get(mMapView);
				Log.d("MapFragmentClass","Tile manager creato");
				mRouteManager.restoreRouteManagerStatus(getActivity(), mMapView,mLayoutEditRoute,mLayoutNavRoute);
				NavManager.get().restoreNavManagerStatus(getActivity(),mMapView,mLayoutNavRoute);

				GECServer.get().initialize(getActivity());
				GECAccountFolderManager.get().init(getActivity(), mMapView);
				GECAccountFolderManager.get().initWidgets(mImportLayout,mImportTitle,mImportMessage,mProgressTrack);

				mWeatherManager = WeatherManager.get(getActivity(),mMapView);
				mWeatherManager.initialize();

				refreshWeatherWidgets();

				mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
				Log.v("MapFragmentClass", "center map: " + mMapCenterPoint.getLatitude() + " " + mMapCenterPoint.getLongitude());

				checkActionOnSpecialIntents();
				GECTileManager.get().deleteDownlaodedTileNotPurchased();
				checkPFupdate();
				checkUSUpgrade();
				checkItalyUpgrade();

				// firstRun defaults to true, so onboarding starts unless the flag was stored as
				// false.
				if (mPrefs.getBoolean("firstRun", true)) {
					OnBoardingManager oBM = OnBoardingManager.get(getActivity());

					Intent oBIntent = new Intent(getActivity(),OnBoardingActivity.class);
					oBIntent.putExtra("MapFragment","com.ixvimex.MapFragment.caller");
					startActivity(oBIntent);
				}
				if (mPrefs.getBoolean("Tutorial_running",false) || mPrefs.getBoolean("Postopone_tutorial_later",false)) {
					TutorialManager tm = TutorialManager.get(getView(),getActivity(),mMapView);
					tm.restoreStatusSequence(getActivity(),mMapView,getView());
				}

				// At most one Sail250 screen starts, in this priority order: onboarding, then
				// off-boarding warning, then off-boarding. The two off-boarding screens need
				// Sail250 to have been enabled once.
				if (GECServer.get().isSail250Enableble() && mPrefs.getBoolean("Sail250ShowOnBoarding",true)) {
					Intent s250ONIntent = new Intent(getActivity(), Sail250OnBoardingActivity.class);
					s250ONIntent.putExtra("MapFragment","ONBOARD");
					startActivity(s250ONIntent);
				}
				else if (GECServer.get().isSail250OffBoardingWarningTime() && mPrefs.getBoolean("Sail250ShowOffBoardingWarn",true) && mPrefs.getBoolean("Sail250EnabledOnce",false)) {
					Intent s250OFFINTENT = new Intent(getActivity(), Sail250OnBoardingActivity.class);
					s250OFFINTENT.putExtra("MapFragment", "OFFWARN");
					startActivity(s250OFFINTENT);
				}
				else {
					if (GECServer.get().isSail250OffBoardingTime() && mPrefs.getBoolean("Sail250ShowOffBoarding",true) && mPrefs.getBoolean("Sail250EnabledOnce",false)) {
						Intent s250OFFINTENT = new Intent(getActivity(), Sail250OnBoardingActivity.class);
						s250OFFINTENT.putExtra("MapFragment", "OFFBOARD");
						startActivity(s250OFFINTENT);
					}

				}

				// Tile database synchronisation waits 5000 ms after map ready.
				UiThreadHelper.runOnUiThreadDelay(new Runnable() {
					@Override
					public void run() {
						BlackAndWhiteCreator.get().synchronizeTilesDB(mMapView,true);
					}
				}, 5000);
				autoDownloadSail250Areas();
			}

			@Override
			public void onUserTrackingModeChange(int gpsStatus, int rotationMode) {
				// -1 in either argument means "no change" for that value. The GPS view is
				// refreshed only if something actually changed.
				boolean changed = false;
				if (gpsStatus != -1 && gpsStatus != mGPSStatus) {
					mGPSStatus = gpsStatus;
					changed = true;
				}
				if (rotationMode != -1 && rotationMode != mRotationMode) {
					mRotationMode = rotationMode;
					changed = true;
				}
				if (changed) {
					refreshGPSStatus();
				}
			}
		};

		// Zoom is bounded to 3..19; 3 is also the default saved zoom read above.
		mMapView.setMaxZoomLevel(19);
		mMapView.setMinZoomLevel(3);

		mButtonScale = (ImageButton)inflaterView.findViewById(R.id.imageButtonScale);
		mLayoutZoomArea = (LinearLayout) inflaterView.findViewById(R.id.linear_layout_zoom);
		mLayoutGridArea = (LinearLayout) inflaterView.findViewById(R.id.linear_layout_fondo);
		mLayoutProgressBarArea = (LinearLayout) inflaterView.findViewById(R.id.linear_layout_progressbar);

		mButtonGrid = (ImageButton)inflaterView.findViewById(R.id.buttonGrid);
		mLayoutScale = (RelativeLayout) inflaterView.findViewById(R.id.layout_scale);
		mScaleText = (VerticalTextView) inflaterView.findViewById(R.id.scritta_scale);
		mProgressBar = (ProgressBar) inflaterView.findViewById(R.id.progressBar1);

		mProgressTrack = (ProgressBar) inflaterView.findViewById(R.id.progressBarImpTrack);

		mProgressBar.setVisibility(View.INVISIBLE);
		mFreeSpace = (TextView) inflaterView.findViewById(R.id.tv_free_space);
		mFreeSpace.setVisibility(View.INVISIBLE);

		mMemory = (TextView) inflaterView.findViewById(R.id.tv_memory_value);
		mMemory.setText(Utility.formatMemorySize(Utility.getAvailableInternalMemorySize()));
		mMemory.setVisibility(View.INVISIBLE);
		mTileSizeField = (TextView) inflaterView.findViewById(R.id.tv_tiles_downloaded);
		String tilesSize = Utility.formatMemorySize(GECTileManager.calculateTilesSize());
		mTileSizeField.setText("Downloaded: " + Utility.spannableStringForUnits(tilesSize, getContext()));
		mTileSizeField.setVisibility(View.GONE);
		mDownloadedMapField = (LinearLayout) inflaterView.findViewById(R.id.ll_download_field);
		mMbDowloaded = (TextView) inflaterView.findViewById(R.id.tile_downloaded);
		mMbDowloaded.setVisibility(View.INVISIBLE);
		mTouchTileText = (TextView) inflaterView.findViewById(R.id.scritta_tocca_zona);
		mTouchTileText.setVisibility(View.INVISIBLE);

		mButtonStartDownload = (Button) inflaterView.findViewById(R.id.inizia_download);
		mButtonStartDownload.setVisibility(View.INVISIBLE);
		mButtonCancelDownload = (Button) inflaterView.findViewById(R.id.annulla_download);
		mButtonCancelDownload.setVisibility(View.INVISIBLE);

		mCenterGPSButton = (ImageButton) inflaterView.findViewById(R.id.Center_imageButton);

		nWifiDot = (ImageButton) inflaterView.findViewById(R.id.wifi_dot);

		mTrackRecordingButton = (ImageButton) inflaterView.findViewById(R.id.imageButtonTrackRecording);

		mBackgroundStatus = 0;
		// mMapView must already exist here; the listener is attached after it joins the layout.
		mLayoutMapView.addView(mMapView);

		mMapView.setMapListener(mMapViewListener);
		// Before the first layout pass the container bounds are all 0. The real size comes from
		// the normal layout that follows.
		mMapView.layout(mLayoutMapView.getLeft(), mLayoutMapView.getTop(), mLayoutMapView.getRight(), mLayoutMapView.getBottom());

		switchBackground(getActivity());

		mSearchButton = (ImageButton) inflaterView.findViewById(R.id.Search_imageButton);
		mSearch_ll = (LinearLayout) inflaterView.findViewById(R.id.ll_search);

		mGrid_ll = (LinearLayout) inflaterView.findViewById(R.id.grid_ll);
		mCamera_ll = (LinearLayout) inflaterView.findViewById(R.id.camera_ll);
		mSettings_ll  = (LinearLayout) inflaterView.findViewById(R.id.settings_ll);

		mZoomInButton  = (ImageButton) inflaterView.findViewById(R.id.zoom_in_imagebutton);
		mZoomOutButton  = (ImageButton) inflaterView.findViewById(R.id.zoom_out_imagebutton);
		mGlobalSettingsButton  = (ImageButton) inflaterView.findViewById(R.id.global_settings_imagebutton);
		mEditingRouteView  = (ImageButton) inflaterView.findViewById(R.id.bt_editingRouteView);
		mSatBar = (SeekBar) inflaterView.findViewById(R.id.satBar);
		// satOverview defaults to 102. Overlay transparency is max minus progress, so a full bar
		// gives transparency 0.
		mSatBar.setProgress(mPrefs.getInt("satOverview",102));
		if  (APPTYPE.equalsIgnoreCase("TerraMap")) {
		} else {
		}
		mSatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				mPrefs.edit().putInt("satOverview", mSatBar.getProgress()).apply();
				mMapView.setMapSatelliteTransparency(mSatBar.getMax() - mSatBar.getProgress());
				mMapView.setMapsl3dTransparency(mSatBar.getMax() - mSatBar.getProgress());
				mMapView.setRasterOptionalTransparency(mSatBar.getMax() - mSatBar.getProgress());

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the satellite layer is set here; onProgressChanged has already updated all
				// three layers.
				mPrefs.edit().putInt("satOverview", mSatBar.getProgress()).apply();
				mMapView.setMapSatelliteTransparency(mSatBar.getMax() - mSatBar.getProgress());
			}
		});

		mListChartsButton = (Button) inflaterView.findViewById(R.id.list_charts_button);

		mGPSInfoText = (TextView) inflaterView.findViewById(R.id.textGPSInfo);
		mSOGtitle = (TextView) inflaterView.findViewById(R.id.tv_sog_label);

		mLayoutGPSInfo = (LinearLayout) inflaterView.findViewById(R.id.ll_gps_track_info);

		ll_editiOptions = (LinearLayout) inflaterView.findViewById(R.id.ll_editOptions);
		mGPSDataLabels_ll = (LinearLayout) inflaterView.findViewById(R.id.ll_gps_data_labels);
		ll_buttons_right = (LinearLayout) inflaterView.findViewById(R.id.ll_button_right);
		if (APPTYPE.equalsIgnoreCase("TerraMap")) {
			mGPSDataLabels_ll.setVisibility(View.GONE);
		}
		mGPSDataMMLabel_tv = (TextView) inflaterView.findViewById(R.id.tv_mm_label);
		mLayoutGPSInfo.setVisibility(View.GONE);
		mImageGPSInfo = (ImageView) inflaterView.findViewById(R.id.imageView_gps_info);
		mGPSInfoSpeed = (TextView) inflaterView.findViewById(R.id.textGPSSpeed);
		mGPSInfoBearing = (TextView) inflaterView.findViewById(R.id.textGPSBearing);
		mGPSInfoAltitude = (TextView) inflaterView.findViewById(R.id.textGPSAltitude);

		mLSinfo_ll = (LinearLayout) inflaterView.findViewById(R.id.ll_ls_info);
		if  (APPTYPE.equalsIgnoreCase("TerraMap")) {
			mLSinfo_ll.getBackground().setColorFilter(getResources().getColor(mColorButtonsResID, null), PorterDuff.Mode.SRC_IN);
		}
		mLSinfoActive_iv  = (ImageView) inflaterView.findViewById(R.id.iv_ls_infoactive);
		mLSinfoActive_iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mLSinfoAll_tv  = (TextView) inflaterView.findViewById(R.id.tv_ls_infoallactive);
		mLSinfoFavorite_iv  = (ImageView) inflaterView.findViewById(R.id.iv_ls_infofavorite);
		mLSinfoFavorite_iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mLSinfoFavorite_tv  = (TextView) inflaterView.findViewById(R.id.tv_ls_infofavorite);
		mLSinfoBearing_iv  = (ImageView) inflaterView.findViewById(R.id.iv_ls_infobearing);
		mLSinfoBearing_iv.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mLSinfoDistance_tv  = (TextView) inflaterView.findViewById(R.id.tv_ls_infodistance);

		mPendingChats_bt = (Button) inflaterView.findViewById(R.id.bt_nbchatpending);
		mLSinfo_ll.setVisibility(View.GONE);

		m_ll_trackData = (LinearLayout) inflaterView.findViewById(R.id.ll_track_data);
		m_tv_trackDistance = (TextView) inflaterView.findViewById(R.id.tv_trackDist);
		m_tv_trackAvgSpeed = (TextView) inflaterView.findViewById(R.id.tv_trackAvgSpeed);
		m_tv_trackTotalTime = (TextView) inflaterView.findViewById(R.id.tv_trackTime);


		tb_editOptions = (TabHost) inflaterView.findViewById(R.id.editOptionsTab);
		tb_editOptions.setup();
		TabHost.TabSpec spec1 = tb_editOptions.newTabSpec("Smart");
		spec1.setContent(R.id.Smart);
		spec1.setIndicator(getString(R.string.auto));
		tb_editOptions.addTab(spec1);

		TabHost.TabSpec spec3 = tb_editOptions.newTabSpec("Manual");
		spec3.setContent(R.id.Manual);
		spec3.setIndicator(getString(R.string.manual));
		tb_editOptions.addTab(spec3);
		// mRouteManager is created in onMapReady, so on a fresh creation it is null here and the
		// edit options start GONE. They become VISIBLE only when an earlier manager exists in auto
		// editing mode.
		if (mPrefs.getBoolean("routemanager_enable",true) && mRouteManager!=null && mRouteManager.isEditingModeAuto() ) {
			ll_editiOptions.setVisibility(View.VISIBLE);
		}
		else
			ll_editiOptions.setVisibility(View.GONE);


		tb_editOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		tb_editOptions.setFocusable(false);
		tb_editOptions.setClickable(true);
		tb_editOptions.setEnabled(true);
		// Tab styles are refreshed on every change. ignoreTabChange lets code switch tabs without
		// making RouteManager toggle its edit mode.
		tb_editOptions.setOnTabChangedListener(tabId->{
			updateTabStyles(tb_editOptions);
			if (ignoreTabChange) return;
			RouteManager.get().switchEditMode();
		});
		updateTabStyles(tb_editOptions);

		mLayoutGPSInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mTrackManager.getCurrentTrack() != null)
					mTrackManager.ShowTrackInfoById(mTrackManager.getCurrentTrack().getId(), null, false);
			}
		});

		mAnchorStatus = (TextView) inflaterView.findViewById(R.id.alarmDistanceStatus);
		mAnchorDistance = (TextView) inflaterView.findViewById(R.id.DistanceValue);
		mAnchorSpeed = (TextView) inflaterView.findViewById(R.id.alarmSpeedValue);
		mImportTitle = (TextView) inflaterView.findViewById(R.id.importTitle);
		mImportMessage = (TextView) inflaterView.findViewById(R.id.importMessage);
		if(APPTYPE.equals("AquaMap"))
			mGPSInfoAltitude.setVisibility(View.INVISIBLE);

		initTCwidget(inflaterView);

		checkACupdate();
		checkWGupdate();
		checkUSCGupdate();

		Sail250DatabaseHelper dh = Sail250DatabaseHelper.get(getContext());

		// Sail250 updates start immediately on view creation.
		mUpdateSail250Handler.post(mUpdateSail250Runnable);

		mLayoutClickMask = (FrameLayout) inflaterView.findViewById(R.id.fm_clickmask);
		mLayoutEditRoute = (LinearLayout) inflaterView.findViewById(R.id.route_edit_info);
		mLayoutEditRoute.setVisibility(View.GONE);

		// check device size
		if (getSizeName(getActivity())>2) {
			mLayoutNavRoute = (LinearLayout) inflaterView.findViewById(R.id.ll_route_nav);
		}
		else {
			mLayoutNavRoute = (LinearLayout) inflaterView.findViewById(R.id.ll_route_nav_small);
		}
		mLayoutNavRoute.setVisibility(View.GONE);


		mLayoutAnchorInfo = (LinearLayout) inflaterView.findViewById(R.id.anchor_alarm_info);
		mLayoutAnchorInfo.setVisibility(View.INVISIBLE);

		mAnchorRemoteMessage_ll = (LinearLayout) inflaterView.findViewById(R.id.ll_aa_remotemessage);
		mAnchorRemoteMessage_ll.setVisibility(View.INVISIBLE);
		mAARemoteMessage_tv = (TextView) inflaterView.findViewById(R.id.tv_aa_remotemessage);

		// The remote anchor message animation loops forever with a 2-second cycle.
		mAnchorMessageAnim.setRepeatCount(ValueAnimator.INFINITE);
		mAnchorMessageAnim.setDuration(2000);

		mAnchorRemoteMessage_iv = (ImageView) inflaterView.findViewById(R.id.iv_aa_remotemessage);
		Drawable d = AppCompatResources.getDrawable(getContext(), R.drawable.anchor);
		// Wrapped before tinting so DrawableCompat.setTint takes effect on all API levels.
		d = DrawableCompat.wrap(d);
		DrawableCompat.setTint(d, Color.WHITE);
		mAnchorRemoteMessage_iv.setImageDrawable(d);




		mLayoutAnchorInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("MapFragmentClass","Test tap called Anchor settings");
				startAnchorSettings();
			}
		});
		mAnchorRemoteMessage_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("MapFragmentClass","Test tap called Anchor settings");
				startAnchorSettings();
			}
		});

		mWindData_fl = (FrameLayout) inflaterView.findViewById(R.id.fl_wind_data);
		mDepthData_fl = (FrameLayout) inflaterView.findViewById(R.id.fl_depth_data);

		mWindData_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWiFiSettings();
			}
		});
		mDepthData_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWiFiSettings();
			}
		});



		mDepthAlarmCounter = 0;
		mDepthAlarmDone = false;
		// Wind and depth widgets appear only when Wi-Fi connections are on and data of that type
		// is arriving.
		if (mPrefs.getBoolean("wifiConnectionsOn", false)) {
			if (ConnectionServer.get(getActivity()) .isReceivingDataForType(DataElem.DataType.Depth_Data))
				mDepthData_fl.setVisibility(View.VISIBLE);
			else
				mDepthData_fl.setVisibility(View.GONE);

			if (ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Wind_Data))
				mWindData_fl.setVisibility(View.VISIBLE);
			else
				mWindData_fl.setVisibility(View.GONE);
		}
		else {
			mDepthData_fl.setVisibility(View.GONE);
			mWindData_fl.setVisibility(View.GONE);
		}

		mWindType_tv = (TextView) inflaterView.findViewById(R.id.tv_wind_type);
		mWindAngle_tv = (TextView) inflaterView.findViewById(R.id.tv_wind_angle);
		mWindSpee_tv = (TextView) inflaterView.findViewById(R.id.tv_wind_speed);
		mDepth_tv = (TextView) inflaterView.findViewById(R.id.tv_depth);

		mAISData_fl = (FrameLayout) inflaterView.findViewById(R.id.fl_ais_data);
		mAISData_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MapActivity) getActivity()).startMyActivity(getActivity(),AISTargetListActivity.class,
						AISTargetListFragment.class,false,null,false);
			}
		});
		mAISCpa_tv = (TextView) inflaterView.findViewById(R.id.tv_ais_cpa_fullview);
		mAISTcpa_tv = (TextView) inflaterView.findViewById(R.id.tv_ais_tcpa_fullview);

		mCompassData_fl = (FrameLayout) inflaterView.findViewById(R.id.fl_compass_data);
		// On size classes below 3, the compass panel is pushed 150dp down and the AIS panel 220dp,
		// so AIS sits below the compass.
		if(getSizeName(getActivity()) < 3)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mCompassData_fl.getLayoutParams();

			if (lp != null) {
				lp.topMargin = dp2px(getActivity(),150);
				mCompassData_fl.setLayoutParams(lp);
			}

			ViewGroup.MarginLayoutParams laisp = (ViewGroup.MarginLayoutParams)mAISData_fl.getLayoutParams();

			if (laisp != null) {
				laisp.topMargin = dp2px(getActivity(),220);
				mAISData_fl.setLayoutParams(laisp);
			}
		}

		mCompassData_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWiFiSettings();
			}
		});
		mCompassAngle_tv = (TextView) inflaterView.findViewById(R.id.tv_compass_angle);
		mCompassTitle_tv = (TextView) inflaterView.findViewById(R.id.tv_compass_title_fullview);
		mCompassResId = getResources().getIdentifier("compass_2","drawable",getActivity().getPackageName());


		if (mPrefs.getBoolean("settings_hidebuttons", false)) {
			// With hide-buttons enabled, buttons are hidden 10 seconds after creation.
			mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000);

		}
		Context baseContext = getActivity();
		baseContext.getResources().getDisplayMetrics();
		Log.i("MapFragmentClass"," OnActivityCreated");
		refreshCompassView(-1,0);
		setHasOptionsMenu(false);

		// Bundle builds hide the grid button and its row.
		if(GECBundleHelper.getInstance().IsBundle()){
			mButtonGrid.setVisibility(View.INVISIBLE);
			mGrid_ll.setVisibility(View.INVISIBLE);
		}
		else{
			setButtonGrid();
		}

		mLayoutScale.setOnClickListener(new OnClickListener() {
			@Override

			public void onClick(View view) {
				boolean isEnable = mDistanceTool.isEnabled();
				if (isEnable)
				{
					mScaleText.setTextColor (getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate","color",getActivity().getPackageName()),null));
				}
				else
				{
					mScaleText.setTextColor (getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate","color",getActivity().getPackageName()),null));
				}

				mDistanceTool.switchStatus();
			}
		});

		mButtonGrid.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Opening the grid ends a running tutorial.
				mPrefs.edit().putBoolean("Tutorial_running",false).apply();
				clickOnGridButton();
			}

		});


		mGrid_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mPrefs.edit().putBoolean("Tutorial_running",false).apply();
				clickOnGridButton();
			}
		});

		mButtonStartDownload.setOnClickListener(new OnClickListener() {
			public void onClick(View b) {

				boolean downloadFinished = false;
				ArrayList<GECTile> tilesArray = new ArrayList<GECTile>();

				// all tiles for update are in case of update all
				if (mUpdateAllOn) {
					// ask to TileManager to get map to download
					tilesArray.addAll(GECTileManager.getListOfTilesToUpdate());

				}
				else {
					// all tiles form grid
					for (GECTile tile : GECTileManager.get(mMapView).getAllGridTiles()) {
						if (tile.isSelected())
							tilesArray.add(tile);
						// downloadFinished is overwritten on every pass, so it ends as
						// isTobeCanceled() of the last grid tile visited, selected or not. In
						// update-all mode it stays false.
						downloadFinished = tile.isTobeCanceled();
					}
					mNumberOfSelectedTiles = tilesArray.size();
				}

				// An empty selection returns to the grid view without starting anything.
				if (tilesArray.isEmpty()) {
					setViewsEnterGrid();
					return;
				}
				else {
					// 100 MB of free space required per tile
					if (Utility.getAvailableInternalMemorySize() < tilesArray.size() * 1024L * 1024 * 100) {

						new AlertDialog.Builder(getActivity())
								.setTitle("ATTENTION")
								.setMessage(R.string.downloading_not_enough_space)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
						return;
					}
				}

				// If the flag says finished, the grid is closed before startDownload; otherwise
				// the download views are shown.
				if (downloadFinished) {
					setViewsExitGrid();
					showGrid(false);
				}
				else {
					setViewsStartDownload();
				}

				startDownload(tilesArray, true);
			}


		});

		mButtonCancelDownload.setOnClickListener(new OnClickListener() {
			public void onClick(View b) {
				// Cancel only acts while downloads are running. It then recounts the selected grid
				// tiles for the label; otherwise it just clears the cancel flag.
				if (TileToDownload.listOfTilesInDownload().size() > 0) {
					mTilesDownloadCanceled = true;

					Log.v("MapFragmentClass", "cancel download");
					TileToDownload.stopAllDownloads(false);
					ArrayList<GECTile> tilesArray = new ArrayList<GECTile>();
					for (GECTile tile : GECTileManager.get(mMapView).getAllGridTiles()) {
						if (tile.isSelected())
							tilesArray.add(tile);
					}
					mNumberOfSelectedTiles = tilesArray.size();
					mMbDowloaded.setText("SELECTED " + Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
				}
				else {
					Log.v("MapFragmentClass", "not yet started");
					mTilesDownloadCanceled = false;
				}
			}
		});

		mTrackRecordingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {


				// recording status detection

				if (myMapView.size < 1024) {
					getActivity().finish();
				}

				// On API 33+ the notification permission is checked first, then fine location.
				// Each missing permission triggers a request and returns, so recording starts on a
				// later tap.
				int result = PackageManager.PERMISSION_DENIED;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					result = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS);
					if (result != PackageManager.PERMISSION_GRANTED) {
						requestServicePermission();
						return;
					}
				}

				result = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
				if (result != PackageManager.PERMISSION_GRANTED) {
					requestGPSPermission();
					return;
				}

				// starting track recording
				if (mTrackManager.mTrackRecordingStatus == 0) {
					Log.v("MapFragmentClass", "start animation");
					mTrackRecordingButton.setImageResource(R.drawable.icon_rec_on);
					mTrackRecordingButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

					// start track
					mTrack = mTrackManager.startTrack();
					// Recording turns on the user location display regardless of the showLocation
					// preference.
					mMapView.setShowsUserLocation(true);
					Log.i("MapFragmentClass", "Track recording enabled");

				}
				// handling recording
				else if (mTrackManager.mTrackRecordingStatus == 1) {
					// pause recording

					LinearLayout contactView = (LinearLayout) getActivity().findViewById(R.id.bottone_record_layout);
					final FragmentManager fm = getActivity().getFragmentManager();
					final FragmentTransaction ft = fm.beginTransaction();
					android.app.DialogFragment dialogfrag = DialogPopup.newInstanceRecPopup(14, contactView.getLeft(), contactView.getTop());
					((DialogPopup) dialogfrag).setDialogReturnListener(new DialogPopup.dialogReturnListener() {
						@Override
						public void returnValue(int value) {
							// pause selected
							if (value == 14) {
								mTrackRecordingButton.setImageResource(R.drawable.pause);
								mTrackRecordingButton.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

								mTrackManager.pauseTrack();
							}

							if (value == 15) {
								mTrackRecordingButton.setImageResource(R.drawable.icon_rec_off);
								mTrackRecordingButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

								mTrackManager.saveTrack();
							}
							if (value == 16) {
								// create alert dialog
								AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
								ad.setMessage(R.string.elimina_traccia_sure).setTitle(R.string.elimina_traccia).setIcon(R.drawable.icon);
								// Set the action buttons
								ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// User clicked OK button
										mTrackManager.deleteCurrentTrack();
										mTrackRecordingButton.setImageResource(R.drawable.icon_rec_off);
									}

								});
								// Create and show the alert dialog
								AlertDialog dialog = ad.create();
								dialog.show();

							}
						}
					});
					dialogfrag.show(ft, "popup");
				} else {
					// resume recording
					mTrackRecordingButton.setImageResource(R.drawable.icon_rec_on);
					mTrackRecordingButton.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
					mTrackManager.resumeTrack();
				}


			}
		});




		mCenterGPSButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (myMapView.size < 1024) {
					getActivity().finish();
				}

				if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestGPSPermission();
					return;
				}
				// cycle GPS status: 0 -> 1, 1 -> 2, otherwise back to 1
				if (mGPSStatus == 0) {
					mGPSStatus = 1;
					// The location manager is initialised only on the 0 to 1 transition.
					initLocationManager();

				} else if (mGPSStatus == 1) {
					mGPSStatus = 2;
				} else {
					mGPSStatus = 1;
				}
				refreshGPSStatus();
			}
		});



		mSearchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
				// Search and settings panels are exclusive: opening one resets the other's
				// highlight and flag.
				if (mSettingOpen) {
					mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
					mGlobalSettingsButton.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
					mSettingOpen = false;
				}
				if (!mDataUserOpen) {
					mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));
					mSearchButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
					((MapActivity) getActivity()).startMyActivity(getActivity(), UserDataListActivity.class,
							UserDataListFragment.class, false, null, false);
					mDataUserOpen = true;
				} else {
					mDataUserOpen = false;
					mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
					mSearchButton.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
					closeMenuSettings();
				}
			}
		});



		mSearch_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
				((MapActivity) getActivity()).startMyActivity(getActivity(), UserDataListActivity.class,
						UserDataListFragment.class, false, null, false);
			}
		});



		mListChartsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tryInAppPurchaseInView();
			}
		});

		mZoomInButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (myMapView.size < 1024) {
					getActivity().finish();
				}

				mMapView.zoomIn();
			}
		});

		mZoomOutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {


				if (myMapView.size < 1024) {
					getActivity().finish();
				}
				mMapView.zoomOut();
			}
		});

		mGlobalSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mirrors the search button: clears the search highlight before toggling settings.
				if (mDataUserOpen) {
					mDataUserOpen = false;
					mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
					mSearchButton.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
				}
				if (!mSettingOpen) {
					mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));
					mGlobalSettingsButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
					((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class,
							GlobalSettingsFragment.class, false, null, false);
					mSettingOpen = true;
				} else {
					mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
					mGlobalSettingsButton.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
					mSettingOpen = false;
					closeMenuSettings();
				}
			}
		});


		mEditingRouteView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// mEditingviewOpen is static, so its open state is shared across fragment
				// instances.
				if (!mEditingviewOpen) {
					((MapActivity) getActivity()).startMyActivity(getActivity(), EditingRouteActivity.class,
							EditingRouteFragment.class, false, null, true);
					mEditingviewOpen = true;
				} else {
					if (mEditingviewOpen == true) {
						mEditingviewOpen = false;
						closeEditSmartRoutingView();
					}
				}
			}
		});


		mSettings_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class,
						GlobalSettingsFragment.class, false, null, false);
			}
		});

		mCameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View clickedView) {
				boolean hasCamera, hasSystemFeature;
				int permission_camera, permission_files;
				// Both a camera count above 0 and the camera system feature are required.
				hasCamera = Camera.getNumberOfCameras() != 0;
				hasSystemFeature = baseContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

				if (!hasCamera || !hasSystemFeature) {
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
					ad.setMessage(R.string.nocameraondevice).setTitle(R.string.attenzione).setIcon(R.drawable.icon);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog dialog = ad.create();
					dialog.show();
					return;
				}

				permission_camera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
				permission_files = PackageManager.PERMISSION_GRANTED;
				// Storage write permission is checked only up to API 29; above that only the
				// camera permission is checked.
				if (Build.VERSION.SDK_INT <= 29)
					permission_files = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permission_camera == PackageManager.PERMISSION_GRANTED && permission_files == PackageManager.PERMISSION_GRANTED) {
					dispatchTakePictureIntent();
				} else {
					requestCameraPermission();
				}
				Log.i("MapFragmentClass", "Pressed Camera button");

			}
		});

		mCamera_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View clickedView) {
				boolean hasCamera, hasSystemFeature;
				int permission_camera,permission_files;
				hasCamera = Camera.getNumberOfCameras() != 0;
				hasSystemFeature = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

				if (!hasCamera || !hasSystemFeature){
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
					ad.setMessage("This device doesn't have a camera").setTitle(R.string.attenzione).setIcon(R.drawable.icon);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog dialog = ad.create();
					dialog.show();
					return;
				}

				permission_camera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
				permission_files = PackageManager.PERMISSION_GRANTED;
				// Same checks as the camera button above.
				if (Build.VERSION.SDK_INT <= 29)
					permission_files = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if  ((permission_camera == PackageManager.PERMISSION_GRANTED) && (permission_files == PackageManager.PERMISSION_GRANTED)) {
					dispatchTakePictureIntent();
				} else {
					requestCameraPermission();
				}
				Log.i("MapFragmentClass", "Pressed Camera button");
			}
		});


		// The weather widget is set up before the Sail250 views.
		initWeatherWidget(inflaterView);

		mSail250_ib  = (ImageButton) inflaterView.findViewById(R.id.sail250_ib);
		mSail250_ll = (LinearLayout) inflaterView.findViewById(R.id.sail250_ll);

		refreshSail250Widgets();

		mSail250_ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips Sail250Display, which defaults to false, before switchSail250Action reads
				// it.
				boolean enabled = mPrefs.getBoolean("Sail250Display",false);
				mPrefs.edit().putBoolean("Sail250Display",!enabled).apply();
				switchSail250Action("CG_ENABLE_DISPLAY");
			}
		});

		// Disabling click mask
		mLayoutClickMask.setVisibility(View.INVISIBLE);

		setVisibleButtons();
		// Billing starts only when ISINAPP or INAPP_PRO is the string "True".
		if (ISINAPP.equals("True") || INAPP_PRO.equals("True")) {
			mInAppManager = InAppManager.get();
			mInAppManager.StartBillingClient();
		}

		checkTrialPeriodRequired();


		// Downloads still running when the view is recreated restart the progress timer after one
		// second.
		if (TileToDownload.listOfTilesInDownload().size() > 0){
			mTimerHandler.postDelayed(timerRunnable, 1000);
		}
		if (TileToDownload.numberOfTilesDownloadedInBackground() > 0) {
			Log.d("TILE2.0", "numberOfTilesDownloadedInBackground :" + TileToDownload.numberOfTilesDownloadedInBackground());
		}

		setAccessibilityDescrptionButtons();
	}

}
