package com.ixvimex;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.icu.util.LocaleData;
import android.location.Location;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.CGLocal.CGDatabaseHelper;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myInfoWindow;
import com.ixvimex.GCInterface.myMapListener;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.NMEA.AISTarget;
import com.ixvimex.NMEA.AISTargetListActivity;
import com.ixvimex.NMEA.AISTargetListFragment;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.NMEA.DataElem;
import com.ixvimex.NMEA.WiFiSettingsActivity;
import com.ixvimex.NMEA.WiFiSettingsFragment;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.anchoralarm.ShowAnchorAlertDialog;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.csb.CsbNoaaManager;
import com.ixvimex.data.GCMapInfoMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductActivity;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendMessage;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.onBoarding.OnBoardingActivity;
import com.ixvimex.onBoarding.OnBoardingManager;
import com.ixvimex.sail250.Sail250DatabaseHelper;
import com.ixvimex.sail250.Sail250OnBoardingActivity;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.sail250.Sail250TestWebActivity;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.smartrouting.BlackAndWhiteCreator;
import com.ixvimex.smartrouting.EditingRouteActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.smartrouting.SmartRoutingSettingsActivity;
import com.ixvimex.smartrouting.SmartRoutingSettingsFragment;
import com.ixvimex.support.AudioController;
import com.ixvimex.support.CircleProgressView;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECBundleHelper;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.AppsListDatabaseHelper;
import com.ixvimex.support.LakesMapsDatabaseHelper;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.support.OSMRoutesDatabaseHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.TelegramManager;
import com.ixvimex.support.UIUtility;
import com.ixvimex.support.UiThreadHelper;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.MapTileGEC;
import com.ixvimex.tileprovider.TileToDownload;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.tutorial.TutorialManager;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;
import com.ixvimex.wg.WGServerManager;
import com.ixvimex.widget.VerticalTextView;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Besides map touches and compass orientation, the fragment takes permission results and
 * ComponentCallbacks2 memory-trim and configuration callbacks from the system.
 *
 * The main map screen. It owns the map view and the data managers, binds the location service and
 * updates the map and its controls from app broadcasts, touch gestures and periodic timers.
 *
 * Map screen fragment. It takes compass readings as an orientation consumer, receives permission
 * results and touch events, and reacts to the app's local broadcast events through one shared
 * receiver.
 *
 * Main map screen. It wires the map view's callbacks, the overlay widgets and all button handlers,
 * and receives orientation, permission, memory and touch callbacks.
 *
 * Map screen. Forwards lifecycle calls to myMapView, keeps its own state in SharedPreferences
 * across pause and resume, and receives touch events from MapActivity only while resumed.
 *
 * Map screen fragment: GPS status panel, button visibility by screen size and orientation, and
 * support mail.
 *
 * Map screen fragment. Among other things it imports shared data (tracks, routes, markers
 * and itineraries) into the local database, shows the progress of imports and track
 * trimming, and keeps the scale readout up to date.
 *
 * Map screen fragment: it reacts to zoom changes, drives the GPS tracking button and rotation
 * selector, shows the download badge on the grid button, starts in-app purchase flows and asks for
 * GPS, notification and camera permissions. Most methods need the fragment attached, because they
 * call getActivity() or getResources().
 *
 * Permission results arrive here through ActivityCompat.OnRequestPermissionsResultCallback; the
 * request codes below tell the callers apart.
 *
 * Map screen fragment that owns the weather overlay widgets, the free-trial dialogs and the
 * tide/weather simulation controls. It gets its state from SharedPreferences and the
 * WeatherManager, GECServer and FriendsManager singletons.
 *
 * Map screen fragment that refreshes the depth, AIS and live sharing overlays and runs the
 * long-press progress circle over the map.
 */
public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
    ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {

    private static final String TAG = "MapFragmentClass";

    /**
     * The key is prefixed with the full class name so it cannot clash with other extras in the
     * same Intent or Bundle.
     */
    public static final String EXTRA_CALLER_ARG = "com.ixvimex.MapFragment.caller";
    private SharedPreferences mPrefs;
    /**
     * Static, so the count is shared by every MapFragment and keeps its value across fragment
     * recreation while the process lives. A new instance does not start from zero unless the field
     * is reset.
     */
    private static int mNumberOfSelectedTiles = 0;

    // Loader task ids
    static final int ACMARKER_LOADER_TASK = 0;
    /**
     * These loader ids must stay distinct from one another so each loader task can be told apart.
     */
    static final int TCSTATION_LOADER_TASK = 1;
    static final int WGMARKER_LOADER_TASK = 2;

    private TextView mSatText;
    private SeekBar mSatBar;
    private LinearLayout mSatLayout;

    /**
     * Static, like mTouchedPoint and mLastLocation. These outlive any single fragment instance, so
     * a recreated fragment sees the previous instance's values rather than null until they are
     * overwritten.
     */
    private static myGeoPoint mMapCenterPoint;
    private GECCompassOrientationProvider mOrientationProvider;

    /**
     * Static with a starting value of 180, so every instance shares the last position written.
     */
    private static int mCompassVerticalPosition = 180;
    private int mCompassResId;

    /**
     * Public static map width. mMapWidthOnScreen is a separate instance field, so writing one
     * never updates the other.
     */
    public static int sMapWidthOnScreen;
    private static myGeoPoint mTouchedPoint;
    private TextView mCompassTitle_tv;

    /**
     * Boxed Float, null until a value is stored, as is mLastMapY. Unboxing either while null
     * throws NullPointerException, so test for null before any arithmetic.
     */
    private Float mLastMapX;
    private Float mLastMapY;

    /** The MapView of the fragment */
    private myMapView mMapView;
    private ProgressBar mProgressBar;
    private RelativeLayout mLayoutScale;
    private VerticalTextView mScaleText;
    private ImageButton mSearchButton;
    private ImageButton mZoomInButton;
    private ImageButton mZoomOutButton;
    private TextView mGPSInfoBearing;
    private TextView mGPSInfoAltitude;
    private TextView mGPSInfoSpeed;
    private TextView mGPSInfoText;
    private FrameLayout fm_calculating;
    private FrameLayout fm_touchListner;
    private ImageButton mCenterGPSButton;
    private ImageButton nWifiDot;
    private LinearLayout mLayoutGPSInfo;
    private ImageView mImageGPSInfo;
    /**
     * Read from the "gpsStatus" preference, which defaults to 0 when the key has never been
     * written.
     */
    private int mGPSStatus;
    LinearLayout mGPSDataLabels_ll;
    TextView mGPSDataMMLabel_tv;
    private WGManager mWGManager;
    private TCManager mTCManager;
    private AC2Manager mACManager;
    private AnchorAlarmManager mAnchorAlarmManager;
    private ExternalDataManager mExternalDataManager;
    private LinearLayout ll_editiOptions;
    private TabHost tb_editOptions;
    private FrameLayout mWindData_fl; // frame of wind data
    private TextView mWindAngle_tv; // wind angle
    private TextView mWindType_tv; // wind name
    private TextView mWindSpee_tv; // wind velocity
    private TextView mAISCpa_tv; // AIS CPA data
    private TextView mAISTcpa_tv; // AIS TCPA data
    private FrameLayout mAISData_fl; // frame of AIS data
    private FrameLayout mDepthData_fl; // frame of depth data
    private TextView mDepth_tv; // depth
    private TextView	 mAnchorStatus;
    private TextView mAnchorDistance;
    private TextView mCompassAngle_tv;
    private FrameLayout mCompassData_fl; // frame of compass data
    private TextView mAnchorSpeed;
    private TextView mSOGtitle;
    private TrackManager mTrackManager;
    private ImageButton mEditingRouteView;
    private LinearLayout mLayoutGridArea;
    private LinearLayout mLayoutZoomArea;
    private ProgressBar mProgressBarCalcultingPath;
    private TextView tv_progressCalc;
    /**
     * Degrees times 1,000,000 held as an int, so 45.5° is stored as 45500000. The full ±180°
     * range, ±180000000, fits well inside int.
     */
    private int mAppDefaultLatE6;
    private int mAppDefaultLonE6;
    private int mAppDefaultZoom;
    private ImageButton mTrackRecordingButton;
    private LinearLayout mLayoutAnchorInfo;
    private LinearLayout mLayoutEditRoute;
    private LinearLayout mLayoutNavRoute;
    private SeekBar m_tidesim_bar;
    SeekBar.OnSeekBarChangeListener m_tidesim_bar_listener;
    private TextView m_tv_tidesim_time;
    private TextView m_tv_tidesim_date;
    private TextView m_tv_tidesim_hour;

    private ImageButton m_ib_tidesim_nextDay;
    private ImageButton m_ib_tidesim_previousDay;
    private ImageButton m_ib_tidesim_nextHour;
    private ImageButton m_ib_tidesim_previousHour;
    private DatePicker m_dp_tidesim_predictionDate;
    private TimePicker m_dp_tidesim_predictionHour;
    private LinearLayout m_ll_tidesim_nextDay;
    private LinearLayout m_ll_tidesim_previousDay;
    private LinearLayout m_ll_tidesim_nextHour;
    private LinearLayout m_ll_tidesim_previousHour;
    private TextView m_tv_tidesim_0h;
    private TextView m_tv_tidesim_42h;
    private ImageButton m_tidesim_cancel;
    private ImageButton mGlobalSettingsButton;
    private boolean mSettingOpen;
    private boolean mDataUserOpen;
    private Button mPendingChats_bt;
    private Button mListChartsButton;
    private TextView mTouchTileText;
    LinearLayout ll_buttons_right;
    /**
     * Milliseconds, unlike the tide simulation fields, which are in seconds.
     */
    private long mLastLocationMillis;
    private DatePicker.OnDateChangedListener m_dp_tidesim_predictionDate_listener;
    private TimePicker.OnTimeChangedListener m_dp_tidesim_predictionHour_listener;
    private boolean ignoreTabChange;
	/**
	 * Holds which side of the route redraw zoom threshold was seen last. onZoomChanged redraws
	 * routes only when this flips.
	 */
    private boolean isCurrentlyAboveThreshold;
    private int mColorButtonsResID;
    private int mBackgroundStatus;
    /**
     * Held in seconds, as is mTidesimEpochTimeSec. A millisecond value such as
     * System.currentTimeMillis() must be divided by 1000 first, so 90000 ms becomes 90.
     */
    private long mTidesimStartTimeSec;
    /**
     * Simulated tide time in epoch seconds, used only while "tc_simulation_on" is set.
     */
    private long mTidesimEpochTimeSec;
    private boolean mIsTideSimulation;
    private TextView m_tv_rotgps;
    private TextView m_tv_rotcompass;
    LinearLayout m_ll_rotdir;
    private boolean mIsGPSFix;
    private AISManager mAISManager;
    private Runnable progressRunnable;

    private MapObjectsListHelper mMapObjectListHelper;

    LinearLayout m_ll_trackData;
    TextView m_tv_trackDistance;
    TextView m_tv_trackAvgSpeed;
    TextView m_tv_trackTotalTime;
    private LinearLayout m_tidesim_toobar_fl;
    private TextView mMemory;
    private TextView mFreeSpace;
    private TextView mMbDowloaded;
    private LinearLayout m_ll_tideSimulation;
    private boolean mDepthAlarmDone;
    private int mDepthAlarmCounter;
    private boolean mBound;
    /**
     * These are the points the map zooms to after an import. They are rebuilt on every
     * storeImportedData call.
     */
    private ArrayList<myGeoPoint> KeyGeoList;

    private myMapListener mMapViewListener;
    private int mMapWidthOnScreen;
    private LinearLayout mSettings_ll;
    LinearLayout mWeather_ll;
    private LinearLayout mSearch_ll;
    private LinearLayout mGrid_ll;
    private LinearLayout mCamera_ll;
    private ImageButton mCameraButton;
    private ProgressBar mTimer;
    private View mTouch;
    private LinearLayout mImportLayout;
    /**
     * The preference key is spelled "Postopone_tutorial_later". Any code that reads or writes it
     * must use the same spelling.
     */
    private boolean mPostpone;

    private int mNumOfTilesToUpdate;
    private boolean mTilesDownloadCanceled;
    private ImageView mAnchorRemoteMessage_iv;
    private LinearLayout mAnchorRemoteMessage_ll;
    private ImageView mLSinfoActive_iv;
    private TextView mLSinfoAll_tv;
    private ImageView mLSinfoFavorite_iv;
    private TextView mLSinfoFavorite_tv;
    private ImageView mLSinfoBearing_iv;
    private TextView mLSinfoDistance_tv;
    protected Track mTrack;
    protected Track checkTrack;
    private Runnable sogVmgRunnable;
    private int downloadMonitoring;

    private Button mButtonStartDownload;
    private Button mButtonCancelDownload;
    private LinearLayout mDownloadedMapField;
    private UserDatabaseHelper.UserDataCursor mCursor;
    private TextView mTileSizeField;
    private FrameLayout mLayoutMapView;
    private FrameLayout mLayoutClickMask;
    private TextView mAARemoteMessage_tv;
    private LinearLayout mLayoutProgressBarArea;
    /**
     * Zoom level of the last full friends redraw. 0 means markers are cleared or not drawn yet.
     */
    private int mLastFriendsZoom;

    private ImageButton mButtonScale;
    private ImageButton mButtonGrid;
    private boolean mUpdateAllOn;
    ImageButton mSail250_ib;
    LinearLayout mSail250_ll;
    /**
     * Zoom level of the last full tall-ship redraw. 0 means markers are cleared or not drawn yet.
     */
    private int mLastSail250TallShipZoom;
	/**
	 * 0 selects compass heading, and only then is the compass enabled. Any other value uses the
	 * second tracking image. refreshGPSStatus forces it to 1 when heading is not available.
	 */
    int mRotationMode;
    private boolean isRunninganimation;
    private ProgressBar mProgressTrack;
    WeatherManager mWeatherManager;
    ProgressBar mWeatherOnProgress_pb;
    ImageButton mWeather_ib;
    FrameLayout mWeatherButton_fl;
    ImageButton mWeatherPlay_ib;
    ImageButton mWeatherClose_ib;
    LinearLayout mWeatherTypes_ll;
    private LinearLayout mCompassMapbox;
    TextView  mWeatherUnit_tv;
    LinearLayout mWeatherPlay_ll;
    FrameLayout mWeatherOpacity_fl;
    FrameLayout mWeatherLegend_fl;
    LinearLayout mWeatherTypeWinds_ll;
    LinearLayout mWeatherTypeCurrents_ll;
    LinearLayout mWeatherTypeWaves_ll;
    LinearLayout mWeatherTypeWindGust_ll;
    LinearLayout mWeatherTypeSalinity_ll;
    LinearLayout mWeatherTypeSSTemperature_ll;
    ImageButton mWeatherTypeWinds_ib;
    ImageButton mWeatherTypeCurrents_ib;
    ImageButton mWeatherTypeWaves_ib;
    ImageButton mWeatherTypeWindGust_ib;
    ImageButton mWeatherTypeSalinity_ib;
    ImageButton mWeatherTypeSSTemperature_ib;
    TextView mWeatherLabel1_tv;
    TextView mWeatherLabel2_tv;
    TextView mWeatherLabel3_tv;
    TextView mWeatherLabel4_tv;
    TextView mWeatherLabel5_tv;
    TextView mWeatherLabel6_tv;
    TextView mWeatherLabel7_tv;


    long startTime;
    long middleTime;
    long endTime;
    private LinearLayout mLSinfo_ll;
    Map<String, ArrayList> toImportData;
    private int markerToImport;
    private int tracksToImport;
    private int routeToImport;

    private int markerImported;
    private int tracksImported;
    private int routeImported;
    /**
     * Set when an import holds at least one object. It controls the progress layout and the
     * imported counters.
     */
    boolean bigArchive;
    boolean importInProgress;
    private TextView mImportTitle;
    private TextView mImportMessage;
    private boolean isAnimating;
    private ValueAnimator animator;
		/**
		 * One counter serves every search. It goes back to 0 only when a search shows its window
		 * or gives up, and a search started while retries are pending begins at that count.
		 */
    private int infoLooperCounter;
    /**
     * Written by the import thread and read by the progress poll.
     */
    int importedPercentage;
    /**
     * True while the anchor panel is shown but the anchor position is not yet known.
     */
    private boolean mWaitingAlarmPosition;

    /**
     * Request codes are REQUEST_GPS 0, REQUEST_CAMERA 1, REQUEST_GPS_BACKGROUND 2 and
     * REQUEST_SERVICE 3. Each must differ from every other code checked in the same result
     * callback, or a result lands in the wrong branch. REQUEST_IMAGE_CAPTURE is also 1, so it can
     * only share a callback with codes other than 1.
     */
    public static int REQUEST_CAMERA = 1;
    public static int REQUEST_SERVICE = 3;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * These request codes must stay distinct, since onRequestPermissionsResult branches on the
     * first match.
     */
    public static int REQUEST_GPS = 0;
    public static int REQUEST_GPS_BACKGROUND =  2;
    private boolean mGridAutoShown;

    /**
     * Public and static, so any class can change it and all MapFragment instances see one shared
     * value.
     *
     * Public and static so the broadcast receiver can close the smart-routing edit view when it is
     * open.
     */
    public static boolean mEditingviewOpen = false;
    private Boolean isFingerReleased = false;
    private Boolean isLongPress = false;
    private Set<String> mListOfDownloadeTiles = null;
    private ArrayList<String> mImportFilePaths = new ArrayList<>();

    private boolean mIsCalculating = false;
    private boolean firstZoom = true;
    private int lastZoomLevel = -1;
    /**
     * Where the nearest mile marker was last looked up; a new lookup waits until the position is
     * more than 30 m from here.
     */
    private Location mMM_LastLocation = null;
    private MileMarkerDatabaseHelper.MileMarkerInfo mLastMileMarker = null;
    private Thread mInternalTaskImport = null;
    /**
     * Bound to the main looper, so its posts run on the UI thread whichever thread schedules them.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * java.text.DateFormat instances are not thread-safe. mDflong, mDfshort and mDfmedium must
     * each be used from one thread at a time, or concurrent formatting can produce garbled text.
     *
     * Date and time formats use the default locale at the moment the fragment is created.
     */
    private DateFormat mDflong = DateFormat.getDateInstance(DateFormat.LONG);
    private DateFormat mDfshort = DateFormat.getTimeInstance(DateFormat.SHORT);
    private DateFormat mDfmedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
    Calendar mCalendar = Calendar.getInstance();
    /**
     * Fades from fully opaque to fully transparent.
     */
    final Animation mAnchorMessageAnim = new AlphaAnimation(1.0f, 0.0f);
    private String mCurrentPhotoPath = null;
    private String mCurrentPhotoName = null;
    private String mGeoInfo = "";
    private final Handler mTimerHandler = new Handler();
    private final Handler mStoringDataHandler = new Handler();

    private Handler mHideButtonsHandler = new Handler();
    private Handler mPoisSearchHandler = new Handler();
    /**
     * Posted 10000 ms after the hide-buttons option is switched on.
     */
    private Runnable mHideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            hideButtons();
        }
    };
    private LocationUpdatesService mGPSService = null;

    private List<GECTile> mListGrideTile = new LinkedList<GECTile>() {};
    /**
     * Defaults to true, so a fresh install counts as a first run until "Tutorial_running" is
     * stored as false.
     */
    private boolean mFirstRun = true;
    private boolean showVMG = true;
    private Handler sogVmgHandler = new Handler();
    private int circleSize = 120;


    /**
     * A Fragment needs a public no-argument constructor so the system can re-create it.
     */
    public MapFragment() {
    }

    /**
     * When the location service connects, it is handed to every manager and view that exists at
     * that moment. Each hand-off is skipped while its target is still null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("MapFragmentClass","JUST RECEIVED LOCATION SERVER BIDER CONNECTED");
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mGPSService = binder.getService();
            Log.i("MapFragmentClass","JUST GOT LOCATION SERVER ");
            if (mGPSService != null) {
                // The service is started before the managers receive it; the anchor alarm
                // restarted just below relies on it.
                startGPSService();
                if(mAnchorAlarmManager != null) {
                    mAnchorAlarmManager.setGPSService(mGPSService);
                    // The alarm restarts only when an anchor is set and an alarm type other than
                    // NO is chosen.
                    if(mAnchorAlarmManager.anchorActive())
                    {
                        if(mAnchorAlarmManager.alarmType() != AnchorAlarmManager.AnchorAlarmType.AnchorAlarmTypeNO)
                        {
                            startAnchorAlarm();
                        }
                    }
                }
                if(mTrackManager != null)
                {
                    mTrackManager.setGPSService(mGPSService);
                }
                if(mFriendsManager != null)
                {
                    mFriendsManager.setGPSService(mGPSService);
                }
                if(NavManager.get() != null)
                {
                    NavManager.get().setGPSService(mGPSService);
                }
                if(mMapView != null) {
                    mMapView.setGPSService(mGPSService);
                    // User location defaults to hidden and rotation mode defaults to 1 when these
                    // preferences were never stored.
                    mMapView.setShowsUserLocation(mPrefs.getBoolean("showLocation", false));
                    mMapView.setUserTrackingMode(mGPSStatus, mPrefs.getInt("RotationMode", 1));
                }
                if(CsbNoaaManager.get(mMapView) != null)
                {
                    CsbNoaaManager.get(mMapView).setGPSService(mGPSService);
                }
                // mBound becomes true only when the binder returned a non-null service.
                mBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this fragment's reference is cleared here. The managers keep the service they
            // received in onServiceConnected.
            mGPSService = null;
            mBound = false;
        }
    };

    /**
     * A press on empty map shows a progress ring at the finger. The ring's completion callback
     * starts a route or adds a point to it. A tap, scroll or fling hides and cancels the ring, so
     * only a press held until the animation ends reaches that callback.
     */
    private GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(this.getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event)  {
            // startTime is in nanoseconds. The logged durations divide by 1,000,000, so
            // 850,000,000 ns is logged as 850.0 ms.
            startTime = System.nanoTime();
            fm_touchListner.setVisibility(View.VISIBLE);

            // Ottieni la posizione della mappa rispetto allo schermo
            int[] mapViewPosition = new int[2];
            // Raw event coordinates are screen-absolute, while the projection needs map-local
            // ones. For example, a raw x of 540 with the map at screen x 120 gives a map x of 420.
            mMapView.getLocationOnScreen(mapViewPosition);

            float globalX = event.getRawX(); // Coordinate X nello schermo
            float globalY = event.getRawY();

            float mapX = globalX - mapViewPosition[0]; // Coordinate X relative alla mappa
            float mapY = globalY - mapViewPosition[1]; // Coordinate Y relative alla mappa

            int mapRight = mapViewPosition[0] + mMapView.getWidth();

            // Only the horizontal extent of the map is tested. A touch left or right of the map
            // does nothing, and the vertical position is not checked.
            if (globalX > mapViewPosition[0] && globalX < mapRight) {
                Log.v("MapFragmentClass","tocco su mappa ");
                final PointF coordinate = new PointF(mapX,mapY);
                if(mMapView != null && mMapView.getMapBoxMap()!= null){
                    LatLng objx = mMapView.getMapBoxMap().getProjection().fromScreenLocation(coordinate);
                    if (objx != null) {
                        myGeoPoint myGeoPoint = new myGeoPoint(objx.getLatitude(), objx.getLongitude());
                        ArrayList<MapObject> result = mMapView.queryMapAnnotationAt(myGeoPoint, 10.0f);
                        // An annotation under the finger takes precedence: no ring is shown and no
                        // route point is added. The hit radius of 10.0f is passed unchanged to
                        // queryMapAnnotationAt.
                        if(result != null && result.size() > 0) {
                            Log.v("MapFragmentClass", "trovato oggetto");
                        }else {
                        showProgressAt(mapX,mapY);
                        startProgressAnimation(
                                () -> {
                                    endTime = System.nanoTime();
                                    Log.v("MapFragmentClass","Risultato end: "+(endTime - startTime) / 1000000.0);
                                    if (RouteManager.get() != null) {
                                        // When no route is being edited, a new route starts only
                                        // if the map is ready and the tile under the point is
                                        // available for routing. During editing, the point is
                                        // appended through addPointToRouteAfterCheck.
                                        if (!RouteManager.get().isEditing()) {
                                            if (mMapView != null && mMapView.isReady()) {
                                                if (GECTileManager.get(mMapView).checkTileIsAvailableForRouting(getActivity(), myGeoPoint)) {
                                                    RouteManager.get().startEditing(myGeoPoint);
                                                }
                                            }
                                        } else {
                                            mRouteManager.addPointToRouteAfterCheck(myGeoPoint);
                                        }
                                    }
                                    // isLongPress is set by onLongPress. When it is set, the ring
                                    // is removed once its animation completes.
                                    if(isLongPress) {
                                        hideProgress();
                                        cancelProgressAnimation();
                                    }

                                }
                        );
                        middleTime = System.nanoTime();
                        Log.v("MapFragmentClass","Risultato middle: "+(middleTime - startTime) / 1000000.0);
                        }
                    }
                }
            }
            // Returning true claims the gesture, so the later scroll, fling and tap callbacks that
            // cancel the ring still arrive.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            Log.v("MapFragmentClass","fase showPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            hideProgress();

            Log.v("MapFragmentClass","fase singletapUp");
            cancelProgressAnimation();
            // Returning false leaves the tap unconsumed after the ring is cancelled.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            hideProgress();

            Log.v("MapFragmentClass","fase scroll");
            cancelProgressAnimation();
            return false;
        }

        // A long press only sets the flag. The route action comes from the ring's completion
        // callback in onDown.
        @Override
        public void onLongPress(MotionEvent event) {
            Log.v("MapFragmentClass","fase long_ "+event.getAction());
                isLongPress = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            hideProgress();

            Log.v("MapFragmentClass","fase fling");
            cancelProgressAnimation();
            return false;
        }
    });

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d("TILE2.0","timerRunnable : "+ TileToDownload.listOfTilesInDownload().size());
            Log.d("TILE2.0","TestjobService : "+ (TileToDownload.getJobExecuter() != null));
            Log.d("TILE2.0","downloadMonitoring : "+ downloadMonitoring);
            // The poll ends only when no tile is downloading and downloadMonitoring is zero. While
            // tiles remain in the list, downloadMonitoring is reset to zero below, so the loop
            // then stops as soon as the list empties.
            if (TileToDownload.listOfTilesInDownload().size() == 0 && downloadMonitoring == 0) {
                Log.d("TILE2.0","timerRunnable FINISH");

                // Pending copies of this runnable are dropped before returning, so no further tick
                // runs after the finish branch.
                mTimerHandler.removeCallbacks(this);
                // The loop is stopped first even for a destroyed fragment; past this point no view
                // is touched.
                if (destroyed) {
                    return;
                }
                mMapView.refreshDisplay();
                // After a cancel that leaves tiles still selected, the screen returns to the
                // ready-to-download state. Otherwise grid mode is left: the flag is flipped first,
                // then the views and the grid follow it.
                if(mTilesDownloadCanceled && mNumberOfSelectedTiles > 0){
                    mTilesDownloadCanceled = false;
                    setViewsEnableStartDownload();
                }else{
                    if(mGridIsShown){
                        mGridIsShown = !mGridIsShown;
                        setViewsExitGrid();
                        showGrid(mGridIsShown);
                    }
                }

            } else {
                if(TileToDownload.listOfTilesInDownload().size() > 0) {
                    downloadMonitoring = 0;
                }
                long toDownSize = 0;
                double totProgress = 0;
                long totSize = 0;
                // The loop runs over a clone, so tiles that finish and leave the shared list
                // during the loop do not disturb the iteration.
                for (TileToDownload tileD : (ArrayList<TileToDownload>)TileToDownload.listOfTilesInDownload().clone()) {
                    toDownSize += tileD.getTileSizeToDownload();
                    Log.d("TILE2.0","values d: "+ toDownSize);
                    totSize += tileD.getTileSize();
                    // Download progress weights each tile's fraction by its size, treating
                    // getPercentage as 0..1 because the result is multiplied by 100 below. For
                    // example, a 100 MB tile at 0.5 and a 300 MB tile at 0.1 give (50 + 30) / 400
                    // = 0.2, so the bar shows 20.
                    totProgress += tileD.getPercentage() * tileD.getTileSize();
                    Log.d("TILE2.0","timerRunnable Download values: "+ totProgress+" "+totSize);
                }
                toDownSize = Math.abs(toDownSize);
                int progress = (int)((totProgress / (double)totSize ) * 100.0);
                Log.d("TILE2.0","timerRunnable Download Progress: "+progress);
                mProgressBar.setProgress(progress);
                if(!mTilesDownloadCanceled) {
                    Log.d("TILE2.0","toDownSize: "+ toDownSize+" totSize: "+totSize);
                    // The "downloaded / total" text is shown only while the summed remaining size
                    // is below the summed total size.
                    if (toDownSize < totSize) {
                        mTouchTileText.setText(" ");
                        mFreeSpace.setVisibility(View.GONE);

                        mMemory.setText(Utility.spannableStringForUnits(String.format("%s / %s", Utility.formatMemorySize(toDownSize), Utility.formatMemorySize(totSize)), getContext()));
                        Utility.formatMemorySize(GECTileManager.calculateTilesSize());
                    }
                    // Above 80 percent the unzipping label replaces the size text set just above
                    // on the same tick.
                    if(progress > 80){
                        mMemory.setText(getText(R.string.unzipping));
                    }
                }

                // Reschedules itself every 1000 ms until the finish condition above holds.
                mTimerHandler.postDelayed(this, 1000);
            }
            // Runs on every tick, including the final one, so the grid button always reflects the
            // latest download state.
            setButtonGrid();
        }
    };

    Handler mDrawAISMarkerHandler = new Handler();
    int delay = 10 * 1000;
    private Runnable mDrawAISMarker = new Runnable() {
        @Override
        public void run() {

            // Pending copies are removed before reposting. An early trigger, such as the 10 ms
            // post on a highlight change, therefore restarts the 10 s cycle instead of adding a
            // second one.
            mDrawAISMarkerHandler.removeCallbacks(this);
            // While the map is not ready the redraw is skipped, but the loop keeps rescheduling.
            if(mMapView != null && mMapView.isReady()) {
                forceRedrawAllAISMarker();
            }

            mDrawAISMarkerHandler.postDelayed(this, delay);
        }
    };

    Handler mUpdateSail250Handler = new Handler();
    int delaySail250 = 20 * 1000;
    private Runnable mUpdateSail250Runnable = new Runnable() {
        @Override
        public void run() {
            // Same self-rescheduling pattern every 20 s. The loop keeps running while
            // "Sail250Enabled" is off, so turning it on takes effect at the next tick.
            mUpdateSail250Handler.removeCallbacks(this);
            if(mPrefs.getBoolean("Sail250Enabled",false)) {
                Sail250DatabaseHelper.get(getContext()).updateSail250(false);
            }
            mUpdateSail250Handler.postDelayed(this, delaySail250);
        }
    };

    /**
     * Routes app broadcasts by action name. An intent is ignored entirely while the context, the
     * intent or the map view is null.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if(context != null && intent != null && mMapView != null) {
                switch (intent.getAction()) {

                    case "Gec_Event_Track_Trim_started":
                        initImportLayoutForTrackTrim();
                        break;
                    case "Gec_Event_PrepareForTileDownloading":
                        // To prepare a tile download, an open route editor is closed, grid mode is
                        // entered and the map is centred on the point. The tile at
                        // VECTORTILEZOOMLEVEL is selected 500 ms later, after those steps.
                        myGeoPoint pointtodownload = (myGeoPoint) intent.getSerializableExtra("Gec_Message_TileDownlaod_Coordinates");

                        if (UserDataListFragment.mEditCallActivity && mEditingviewOpen) {
                            closeEditSmartRoutingView();
                        }

                        clickOnGridButton();

                        mMapView.setMapCenter(pointtodownload, false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                myMapTile point = myMapTile.latlongToTile(pointtodownload, MobileAppConstants.VECTORTILEZOOMLEVEL);
                                GECTileManager.get(mMapView).OnObjectClicked(point.getTileid());
                            }
                        }, 500);


                        break;

                    case "Gec_Event_ImportItinerary": {
                        String fullFilePathName = intent.getStringExtra("Gec_Message_ImportItineraryFullname");
                        String jsonString = intent.getStringExtra("Gec_Message_ImportJsonString");

                        // Itinerary parse or read failures are only printed, and the event is
                        // otherwise dropped.
                        try {
                            importItinerary(fullFilePathName,jsonString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "Gec_Event_ImportFile": {
                        String fullFilePathName = intent.getStringExtra("Gec_Message_ImportFileFullname");
                        String downloadFolder = intent.getStringExtra("Gec_Message_ImportFilePublicFolderUser");
                        String publicSourceFilePath = intent.getStringExtra("Gec_Message_ImportFilePublicSourceUrl");
                        GECAccountFolderManager.get(getActivity()).importDataFileFromUrl(fullFilePathName,downloadFolder,publicSourceFilePath,true);
                        break;
                    }
                    case "Gec_Event_Sail250Changed":
                        // TerraMap builds ignore Sail250 events.
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            // A null ADDRESS skips the display refresh. The "Sail250ShipsIconSize"
                            // address only redraws icons; any other address forces a redraw of all
                            // tall-ship markers.
                            if (intent.getStringExtra("ADDRESS") != null && !intent.getStringExtra("ADDRESS").contains("CGData Download")) {
                                mMapView.refreshSail250Display();
                            }
                            if (intent.getStringExtra("ADDRESS") != null && intent.getStringExtra("ADDRESS").equalsIgnoreCase("Sail250ShipsIconSize")) {
                                Sail250TallShipsManager.get().redrawAllTallshipIcons();
                            } else {
                                drawAllSail250TallShipMarkers(true);
                            }
                            refreshSail250Widgets();
                        }
                        break;
                    case "Tutorial_settings_gridchart_open":
                        clickOnGridButton();
                        break;
                    case "open_route_edit_view":
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), EditingRouteActivity.class, EditingRouteFragment.class, false, null,true);
                        break;
                    case "open_route_planner_serttings":
                        Bundle args = new Bundle();
                        args.putBoolean("com.ixvimex.EditFragment", true);
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), SmartRoutingSettingsActivity.class, SmartRoutingSettingsFragment.class, false, args,false);
                        break;
                    case "Gec_selected_tile_tutorial":
                        setViewsEnableStartDownload();
                        break;
                    case "Tutorial_settings_page_open":
                        ((MapActivity)getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, null,false);
                        break;
                    case "Gec_Event_SetUsaceFading":
                        mMapView.setMapUsaceFading(mPrefs.getBoolean("usaceFadingOn", false));
                        break;
                    case "Gec_Event_ExternalDataChanged":
                    case "Gec_Event_ExternalConnectionsChanged":
                        refreshExternalDataDisplay();
                        break;
                    case "Gec_boatHEIGHT_changed":
                       if(AC2Manager.get()!= null) {
                           AC2Manager.get().cleanAllACMarkers();
                           drawAllACMarkers();
                       }
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_EditViewOpen":
                        if(mEditingviewOpen){
                            mLayoutEditRoute.setVisibility(View.GONE);
                        }
                        break;
                    case "Gec_Event_EditViewClosed": {
                        Bundle extras = intent.getExtras();
                        // The edit layout is hidden when either "stop_edit" or "Tutorial" is true,
                        // and shown in every other case, including when there are no extras.
                        if(extras != null && (extras.getBoolean("stop_edit") || extras.getBoolean("Tutorial"))){
                            mLayoutEditRoute.setVisibility(View.GONE);
                        }else{
                            mLayoutEditRoute.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case "Gec_Event_ACSelectChanged":
                        if(mACManager != null) {
                            mACManager.cleanAllACMarkers();
                            drawAllACMarkers();
                        }
                        break;
                    case "Gec_Event_AISIconSizeChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mAISManager != null && mAISManager.isAISActive()) {
                            mAISManager.refreshAISMarkersIcons();
                        }
                        break;
                    case "gec_event_weather_settings_changed":
                        refreshWeatherWidgets();
                        break;
                    case "gec_event_weather_display_changed":
                        refreshWeatherWidgets();
                        mMapView.refreshWeatherDisplay();
                        break;
                    case "gec_event_weatherbuoys_display_changed":
                        mMapView.refreshBuoysWeatherOverlayDisplay();
                        break;
                    case "Gec_Event_POISSearch":
                        poisSearchInfo(intent);
                        break;
                    case "Gec_Event_LSOverlayChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName != null && buddyName.length() > 0) {
                                mFriendsManager.updateFriendMarker(buddyName, mMapView.getMapZoom());
                                refreshLiveSharingData();
                            }
                            else {
                                mFriendsManager.cleanAllFriendsMarkers();
                                drawAllFriendsMarkers(true);
                                refreshLiveSharingData();
                            }
                        }
                        break;
                    case "Gec_Event_LSInfoChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName == null || buddyName.length() == 0) {
                                refreshLiveSharingData();
                            }
                        }
                        break;
                    case "Gec_Event_LSSizeChanged":
                        if(mFriendsManager != null) {
                            mFriendsManager.redrawAllFriendsIcons();
                        }
                        break;
                    case "Gec_Event_USCGChanged":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !intent.getStringExtra("ADDRESS").contains("CGData Download")) {
                            mMapView.refreshUSCGDisplay();
                        }
                        break;
                    case "Gec_Event_TCEndLoading":
                        // Tide markers are refreshed at the stored simulation time, in epoch
                        // seconds, only while simulation is on.
                        if (mPrefs.getBoolean("tc_simulation_on", false) && mTCManager != null){
                            mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                        }
                        break;
                    case "Gec_Event_UnitChanged":
                        updateScaleValue();
                        if(MobileAppConstants.HAS_TIDES.equals("True") && mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();
                        }
                        mMapView.setMapContours(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("drawcont", true));
                        refreshWeatherWidgets();
                        break;
                    case "Gec_Event_AAStartAlarm":
                        if (mAnchorAlarmManager != null) {
                            startAnchorAlarm();
                        }
                        break;
                    case "Gec_Event_AAStatusChanged":
                    case "Gec_Event_AAInfoChanged":
                        refreshAnchorWindow();
                        break;
                    case "Gec_Event_RouteEditingMode":
                        String edittype = intent.getStringExtra("Gec_Message_RouteEditingAction");
                        // Any editing action other than the start message is handled as a stop.
                        if(edittype.equals("Gec_Message_StartRouteEditing")) {
                            setViewsStartEditRoute();
                        }else {
                            setViewsStopEditRoute();
                        }
                        break;
                    case "Gec_Event_UnitDepthChanged":
                        mMapView.setMapDepthUnit(Utility.getDepthUnit());
                        if(MobileAppConstants.HAS_TIDES.equals("True") && mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();
                            refreshWeatherWidgets();
                        }
                        // AC server settings and WG markers are refreshed only in AquaMap builds.
                        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                            if (mACManager != null) {
                                AC2ServerManager.get().refreshUserSettings();
                                AC2Manager.get().cleanAllACMarkers();
                                drawAllACMarkers();
                            }
                        }
                        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
                            if(mWGManager != null) {
                                mWGManager.cleanAllWGMarkers();
                                drawAllWGMarkers();
                                mMapView.invalidate();
                            }
                        }
                        if(WeatherManager.get() != null && WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWaves) {
                            WeatherManager.get().setLayerStyleForWaves();
                        }
                        break;
                    case "Gec_LocationIcon_changed":
                        if(mMapView != null) {
                            mMapView.refreshUserLocationIcons();
                        }
                        break;
                    case "Gec_Event_VocalAlarmDepth_changed":
                        refreshExternalDepthData();
                        break;
                    // The depth alarm always starts, then stops at once if the vocal alarm switch
                    // is off. "Gec_Audio_alarm" follows whether the alarm is left playing.
                    case "Gec_Red_depth_alarm":
                        AudioController.get(getContext()).playDepthAlarmVoice();
                        mPrefs.edit().putBoolean("Gec_Audio_alarm", true).apply();
                        if (!mPrefs.getBoolean("Gec_switch_vocalAlarm", false)) {
                            AudioController.get(getContext()).stop(AudioController.AvailableSounds.SoundDepthAlarm);
                            mPrefs.edit().putBoolean("Gec_Audio_alarm", false).apply();
                        }
                        break;
                    case "Gec_Event_SafetyChanged":
                        // The safety value defaults to 18.0 when never stored.
                        mMapView.setMapMtSafety(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getFloat("safety",18.0f));
                        break;
                    case "Gec_Event_PerspectiveViewChanged":
                        // The perspective mode defaults to 2 when never stored.
                        mMapView.setMapPerspective(mPrefs.getInt("perspectiveview_mode",2));
                        break;
                    case "Gec_Event_ExtraChanged":
                        mMapView.setMapItalyFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("extraIsOn", Boolean.FALSE));
                        mMapView.setMapSLHBFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("slhdIsOn", Boolean.FALSE));
                        mMapView.setMapSL3DFishingActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("sl3DIsOn", Boolean.FALSE));
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_UsaceChanged":
                        mMapView.setMapUsaceActive(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("usaceIsOn", Boolean.FALSE));
                        break;
                    case "Gec_Event_LandChanged":
                        String toPass;
                        // Land opacity defaults to "full" on TerraMap and "hidden" otherwise when
                        // "full" was never stored.
                        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            toPass = mPrefs.getString("full", "full");
                        }else {
                            toPass = mPrefs.getString("full", "hidden");
                        }
                        mMapView.setMapLandOpacity(toPass);
                        break;
                    case "Gec_Event_MapAppearanceChanged":
                        // Route and navigation state are saved before the map appearance is
                        // switched.
                        if(mRouteManager != null){
                            mRouteManager.saveRouteManagerStatus();
                        }
                        if(NavManager.get() != null){
                            NavManager.get().saveNavManagerStatus();
                        }
                        int mapType = mPrefs.getInt("map_appearance", 0);
                        mMapView.setMapAppearance(mapType);
                        break;
                    case "Gec_Event_MapAppearanceDepthColourChanged":
                        int depthType = mPrefs.getInt("gec.map.depthcolours", 0);
                        mMapView.setDepthColours(depthType);
                        break;
                    case "Gec_Event_ChangeMapIconsSize":
                        int iconSizeFactor = myMapView.mapIconZoomFactor();
                        mMapView.setIconZoom(iconSizeFactor);
                        break;
                    case "Gec_Event_ChangeMapTextSize":
                        int textSizeFactor = myMapView.mapTextZoomFactor();
                        mMapView.setTextZoom(textSizeFactor);
                        break;
                    case "Gec_Event_TCIconSizeChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mTCManager != null) {
                            mTCManager.refreshTCMarkersIcons();
                        }
                        break;
                    case "Gec_Event_TCChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mTCManager != null) {
                            mTCManager.cleanTCMarkers();
                            drawAllTCMarker();

                        }
                        break;
                    case "Gec_Event_WGSelectChanged":
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_WGChanged":
                        if(mWGManager != null) {
                            mWGManager.cleanAllWGMarkers();
                            drawAllWGMarkers();
                        }
                        break;
                    case "Gec_Event_AARemoteShouldStart":
                        // Becoming a slave is offered only when this device is neither master nor
                        // slave in the anchor alarm.
                        if(mAnchorAlarmManager.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster && mAnchorAlarmManager.anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                            askStartAnchorSlave();
                        }
                        break;
                    case "Gec_Event_ACChanged":
                        if(mACManager != null) {
                            mACManager.cleanAllACMarkers();
                            drawAllACMarkers();
                        }
                        break;
                    case "Gec_Event_AISSettingsChanged":
                        refreshExternalDataDisplay();
                        break;
                    case "Gec_Event_TCStartSimulation":
                        // The simulation flag is set before the simulation starts.
                        mIsTideSimulation = true;
                        startTCSimulation();
                        break;

                    case "Gec_Event_pf_userdatachanged":
                        // All three managers must exist; if any one is missing, nothing is
                        // redrawn.
                        if(mMapView != null && MarkerManager.get() != null && TrackManager.get() != null && RouteManager.get() != null) {
                            TrackManager.get().drawAllTracks();
                            RouteManager.get().drawAllRoutes();
                            MarkerManager.get().drawAllMarkers();
                        }
                        break;
                    case "Gec_Event_TileToDownload":
                        Log.d("TILES2.0", "Received message Tile download started or ended");
                        setButtonGrid();
                        break;

                    case "Gec_Event_MainViewResized":
                        checkMapWidthOnScreen();
                        break;

                    case "Gec_Event_ChangeDrawMarkerNames":
                        // Routes and markers are redrawn only when both managers exist. The
                        // lines-width case further down applies the same rule to tracks and
                        // routes.
                        if(mRouteManager != null && mMarkerManager != null) {
                            mRouteManager.drawAllRoutes();
                            mMarkerManager.drawAllMarkers();
                        }
                        break;

                    case "Gec_Event_ChangeLinesWidth":
                        if(mRouteManager != null && mTrackManager != null) {
                            mTrackManager.drawAllTracks();
                            mRouteManager.drawAllRoutes();
                        }
                        mMapView.invalidate();
                        break;
                    case "Gec_Event_SetBackgroundMap":
                        // The background is switched only when the stored choice differs from the
                        // current one, so repeated events do not reload it.
                        if(mPrefs.getInt("backMap", 0) != mBackgroundStatus) {
                            switchBackground(getActivity().getBaseContext());
                        }
                        break;
                    case "Gec_Event_LSStatusChanged":
                        if(mFriendsManager != null) {
                            String buddyName = intent.getStringExtra("Username");
                            if(buddyName != null && buddyName.length() > 0) {
                                mFriendsManager.updateFriendMarker(buddyName, mMapView.getMapZoom());
                                refreshLiveSharingData();
                            }
                            else {
                                mFriendsManager.cleanAllFriendsMarkers();
                                drawAllFriendsMarkers(true);
                                refreshLiveSharingData();
                            }
                        }
                        break;

                    case "Gec_Event_LoginStatusChanged":
                        mMapView.reloadSettings();
                        break;

                    case "Gec_Event_AISIconHighlightChanged":
                        Log.i("T&C", "EVENT TC CHANGED");
                        if(mAISManager != null && mAISManager.isAISActive()) {
                            // A 10 ms post runs the AIS redraw almost at once. Because the
                            // runnable removes pending copies, the periodic cycle restarts from
                            // this point.
                            mDrawAISMarkerHandler.postDelayed(mDrawAISMarker, 10);
                        }
                        break;
                    case "Gec_Event_highlight_osmroute_change":
                        String osmRouteID = intent.getStringExtra("extra_osmrouteid");
                        mMapView.setHiglhlightedOSMRoute(osmRouteID);
                        break;
                    case "cgobject_higlighted": {
                        MapObject highlightedObject = (MapObject) intent.getSerializableExtra("com.ixvimex.LNMInfo.mapObject");
                        if (highlightedObject != null) {
                            mMapView.setHiglightedLocalData(highlightedObject);
                        } else {
                            mMapView.setHiglightedLocalData(null);
                        }
                        break;
                    }
                    case "Gec_Event_ExtraSl3dChartsChanged":
                        // The layer is switched off and back on so it is rebuilt with the changed
                        // charts. The same pattern follows for SLHB and Italy fishing.
                        mMapView.setMapSL3DFishingActive(false);
                        mMapView.setMapSL3DFishingActive(true);
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_ExtraSlhbChanged":
                        mMapView.setMapSLHBFishingActive(false);
                        mMapView.setMapSLHBFishingActive(true);
                        break;
                    case "Gec_Event_ExtraItalyChanged":
                        mMapView.setMapItalyFishingActive(false);
                        mMapView.setMapItalyFishingActive(true);
                        break;
                    case "Gec_Event_RastersOptionalDrawing":
                        mMapView.setDrawRasters(mPrefs.getBoolean("gec.map.optionalrasters", false));
                        setTransparencySliderVisibility();
                        break;
                    case "Gec_Event_ELEVATIONChanged":
                        mMapView.setMapContours(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("drawcont", true));
                        break;
                    case "Gec_Event_SHADOWChanged":
                        mMapView.setDrawShadows(ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getBoolean("drawshad", true));
                        break;
                    case "Gec_Event_SetUsaceDate":
                        mMapView.setMapUsaceDateLimit(mPrefs.getInt("usacedate", 0));
                        break;
                    case "Gec_Event_ChangeMapUsePattern":
                        mMapView.setUseAreaPattern(myMapView.mapUseAreaPattern());
                        break;

                    case "Gec_Event_ChangeMarkerWidth":
                        if(mMarkerManager != null) {
                            mMarkerManager.redrawAllMarkersIcons();
                        }
                        break;

                    case "Gec_Event_ExternalDataHeadingTimeout":
                        disableCompassView();
                        break;

                    case "Gec_HideButtons_changed":
                        // With hiding enabled, the buttons hide after 10000 ms. With it disabled,
                        // they are shown again at once.
                        if (mPrefs.getBoolean("settings_hidebuttons", false)) {
                            mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000);
                        } else {
                            unHideButtons();
                        }
                        break;

                    case "Gec_Screen_Timeout":
                        changeScreenTimeoutFlag();
                        break;

                    case "Gec_Event_sw":
                        if (mPrefs.getBoolean("Gec_switch_vocalAlarm", false) == true){
                            AudioController.get(getContext()).createTextSpeakingAlarmDept();
                        }else {
                            AudioController.get(getContext()).stopDepth();
                        }
                        break;
                        
                    case "Gec_Event_TDBChanged":
                        Log.d("TILE2.0", "EVENT_TILESDB_CHANGED");
                        setButtonGrid();
                        // Automatic tile updates run only when no tiles are selected by hand and
                        // "map_update" is something other than its default "Never".
                        if(mNumberOfSelectedTiles == 0 && !getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getString("map_update", "Never").equals("Never"))
                        {
                            autoDownloadAllTilesToBeUpdated();
                        }

                        break;
                        
                    case "routemanager_enable_toogle":
                    case "routemanager_enable_toogle2":
                        if (SmartRoutingManager.get() != null && SmartRoutingManager.get().isEnabled() && mRouteManager != null && mRouteManager.isEditing()){
                            ll_editiOptions.setVisibility(View.VISIBLE);
                            setEditModeTab();
                        } else {
                            ll_editiOptions.setVisibility(View.GONE);
                        }
                        break;
                        
                    case "Gec_Event_SelectTile":
                        String message = intent.getStringExtra("Gec_Message_TileTapped");

                        // The first selection (count 0 to 1) enables the download controls before
                        // the count is raised. Three selections display "SELECTED 3 TILES".
                        if(message.equals("Gec_Message_TileSelected")) {
                            // Selecting a single tile turns off update-all mode.
                            if(mUpdateAllOn){
                                mUpdateAllOn = false;
                            }
                            if(mNumberOfSelectedTiles == 0){
                                setViewsEnableStartDownload();
                            }
                            mNumberOfSelectedTiles ++;

                            mMbDowloaded.setText("SELECTED "+Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles)+" TILES", getContext()));
                        }
                        if(message.equals("Gec_Message_TileUnselected")) {
                            // The count never drops below zero. Reaching zero disables the
                            // download controls.
                            if(mNumberOfSelectedTiles > 0) {
                                mNumberOfSelectedTiles--;
                                mMbDowloaded.setText("SELECTED " + Utility.spannableStringForUnits(String.valueOf(mNumberOfSelectedTiles) + " TILES", getContext()));
                            }
                            if(mNumberOfSelectedTiles == 0){
                                setViewsDisableStartDownload();
                            }

                        }
                         if(message.equals("Gec_Message_TilePurchase")) {
                            tryInAppPurchase();
                        }
                        if(message.equals("Gec_Message_TileLogin")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(R.string.login_for_tile)
                                    .setTitle(R.string.account)
                                    .setIcon(R.drawable.gec_share);
                            builder.setPositiveButton(R.string.gec_account_login, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Grid mode is left before the login settings screen opens.
                                    if(mGridIsShown){
                                        mGridIsShown = !mGridIsShown;
                                        setViewsExitGrid();
                                        showGrid(mGridIsShown);
                                    }

                                    Bundle args = new Bundle();
                                    args.putString("ForceAction", "ForceSettingsLogin");
                                    ((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, args,false);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        break;

                    case "Gec_Event_ExternalConnectionsRestartGPS":
                        // GPS restarts only when its status is 0 and fine location is granted. The
                        // status is set to 1 after the location manager is initialised.
                        if(mGPSStatus == 0 && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                            initLocationManager();
                            mGPSStatus = 1;
                            refreshGPSStatus();
                        }
                        break;

                    case "Gec_Event_InAppCanceled":
                        String alarmType =  intent.getStringExtra("Gec_Event_AAAlarmType");
                        afterCancelInApp(alarmType);
                        break;

                    case "Gec_Event_ProlimitsExceeded":
                        // Pro purchase takes precedence. The lite purchase, with its limit
                        // message, is offered only when pro in-app is not enabled.
                        if (MobileAppConstants.INAPP_PRO.equals("True")) {
                            tryProPurchase();
                        } else if (MobileAppConstants.IS_LITE_APP.equals("True")) {
                            String limitMessage = intent.getStringExtra("Gec_Message_proLimitExceeded");
                            tryLitePurchase(limitMessage);
                        }
                        break;

                    case "Gec_Event_Sail250Download":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            mMapView.resetSail250Display();
                            autoDownloadSail250Areas();
                        }
                        break;
                    case "Gec_Event_ResetTiles":
                        TileToDownload.stopAllDownloads(true);
                        mMapView.refreshDisplay();
                        break;

                    case "Gec_Event_USCGDownload":
                        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                            mMapView.resetUSCGDisplay();
                        }
                        break;
                    case "Gec_Event_PurchaseEnd":
                        // Rebuilds grid mode while leaving the flag where it was. For example,
                        // starting from true: the flag goes to false, the views exit, the grid is
                        // hidden, the views re-enter, the flag goes back to true, and
                        // showGrid(true) redraws it.
                        mGridIsShown = !mGridIsShown;
						setViewsExitGrid();
						showGrid(false);
						setViewsEnterGrid();
                        mGridIsShown = !mGridIsShown;
						showGrid(mGridIsShown);
                        break;
                    case "Gec_Event_RestorePurchases":
                        String message_settings =  intent.getStringExtra("Gec_Message_PurchasesRestored");

                        // The grid is rebuilt only when the restore reported changed products. Any
                        // other restore result leaves it untouched.
                        if(message_settings.equals("Gec_Message_RestoreChandedProducts")){
                            mGridIsShown = !mGridIsShown;
                            setViewsExitGrid();
                            showGrid(false);
                            setViewsEnterGrid();
                            mGridIsShown = !mGridIsShown;
                            showGrid(mGridIsShown);
                        }

                        break;
                    case "Gec_Event_ActiveInAppsChanged":
                        if (mMapView != null) {
                            mMapView.refreshHiddenAreaForPurchases();
                        }
                        break;
                    case "gec_event_endedweatherdata":
                        stopWeatherLoadingProgress();
                        break;
                    case "gec_event_startedweatherdata":
                            startWeatherLoadingProgress();
                       break;

                    case "Gec_Event_Sail250OnBoardingClosed":
                       // Without fine-location permission it is requested first. Otherwise the
                       // location manager starts directly.
                       if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestGPSPermission();

                        }else {
                            initLocationManager();
                        }
                        break;

                    case "Gec_Event_Mainmenuclosed":
                        mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                        mGlobalSettingsButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
                        mSettingOpen = false;

                        mDataUserOpen = false;
                        mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                        mSearchButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);

                        // After the menu closes with coordinates, index 0 is latitude and index 1
                        // is longitude. After a 1000 ms delay the object list at that point is
                        // built, and an info marker is shown if the list is non-null.
                        if (intent.getDoubleArrayExtra("Coordinate") != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    // Azioni da eseguire dopo il ritardo
                                    double[] coordinatems = intent.getDoubleArrayExtra("Coordinate");
                                    double latitude = coordinatems[0];
                                    double longitude = coordinatems[1];

                                    myGeoPoint geoPoint = new myGeoPoint(latitude, longitude);

                                    mMapObjectListHelper = MapObjectsListHelper.get(getActivity(), mMapView);
                                    mMapObjectListHelper.createObjectList(geoPoint,mMapView);

                                    GCMapInfoMarker mapInfoMarker = new GCMapInfoMarker(mMapView);

                                    if (mMapObjectListHelper.getMapObjectlist() != null) {
                                        mapInfoMarker.show(geoPoint, geoPoint);
                                    }
                                }
                            }, 1000);

                        }
                        break;

                    case "Gec_Event_Mainmenuopened":
                        // Each "menu opened" event toggles the settings state. A second event
                        // while settings are open closes the menu instead.
                        if(mDataUserOpen){
                            mDataUserOpen = false;
                            mSearchButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                        }
                        if(!mSettingOpen){
                            mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));
                            mGlobalSettingsButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
                            mSettingOpen = true;
                        }else {
                            mGlobalSettingsButton.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
                            mSettingOpen = false;
                            closeMenuSettings();
                        }
                        break;

                    case "OnBoarding_Start":
                        mPrefs.edit().putString("Tutorial_status_sequence", "Tutorial_status_onboarding").apply();
                    // The stored onboarding sequence is restored only when the orientation
                    // tutorial does not take over.
                    if (!TutorialManager.get(getView(),getActivity(),mMapView).orientationScreenTutorial(getActivity())) {


                        TutorialManager.get().restoreStatusSequence(getActivity(),mMapView,getView());
                    }
                    break;

                    case "Tutorial_start_from_help":
                        mPrefs.edit().putString("Tutorial_status_sequence", "Tutorial_start").apply();
                        mPrefs.edit().putBoolean("Tutorial_running", true).apply();
                        TutorialManager.get(getView(),getActivity(),mMapView);
                        break;

                    case "Tutorial_long_press":
                        // The tutorial ring is placed at the centre of the whole display from
                        // system metrics, not the map view. For example, 1080 x 2340 gives (540,
                        // 1170). The empty completion callback means the animation triggers no
                        // route action, and the projected position is not used.
                        if (intent.getStringExtra("Tutorial_event_animation").contains("start")) {
                            getResources();
                            DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
                            int screenWidth = displaymetrics.widthPixels;
                            int screenHeight = displaymetrics.heightPixels;
                            int centerX = screenWidth / 2;
                            int centerY = screenHeight / 2;
                            final PointF coordinate = new PointF(centerX, centerY);
                            mMapView.getMapBoxMap().getProjection().fromScreenLocation(coordinate);

                            showProgressAt(coordinate.x, coordinate.y);
                            startProgressAnimation(
                                    () -> {
                                    }
                            );

                        }else if(intent.getStringExtra("Tutorial_event_animation").contains("close")){
                            hideProgress();
                            cancelProgressAnimation();

                        }

                        break;

                    case "Gec_Event_ExternalConnectionsSettingsChanged":
                        // Connections are stopped when the Wi-Fi option is off. Turning it on
                        // starts nothing here.
                        if (!mPrefs.getBoolean("wifiConnectionsOn", false)) {
                            stopExternalDataConnections();
                        }
                        break;

                    case "Gec_Action_UsaceDownload":
                        downloadUSACE();
                        break;

                    case "Gec_Event_GeoSearch" :
                        MapObject resultObj = (MapObject) intent.getSerializableExtra("Gec_Message_GeoInfo_MapObject");
                        // A map object in the result takes precedence. Otherwise the map is
                        // centred on the given coordinates and the info is shown there.
                        if (resultObj != null) {
                            geoSearchInfo(resultObj);
                        } else {
                            mGeoInfo = intent.getStringExtra("Gec_Message_GeoInfo");
                            myGeoPoint geoPoint = (myGeoPoint) intent.getSerializableExtra("Gec_Message_GeoInfo_Coordinates");
                            mMapView.setMapCenter(geoPoint,false);
                            geoSearchInfo(geoPoint);
                        }
                        break;

                    case "smartrouting_low_memory_warning" :
                        if (SmartRoutingManager.get() != null && SmartRoutingManager.get().getIsCalculating() != null) {
                            // The calculation is cancelled and the dialog shown only while routing
                            // is running and the activity is neither finishing nor destroyed,
                            // since a dialog needs a live activity window.
                            if (SmartRoutingManager.get().getIsCalculating() && !(getActivity().isFinishing() || getActivity().isDestroyed())) {
                                SmartRoutingManager.get().cancelCalculation();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getContext().getString(R.string.sr_outofmemorymsg))
                                        .setTitle(getContext().getString(R.string.sr_outofmemorytitle));

                                builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                        break;

                    case "Gec_Event_SendEmailSupport":
                        String to = intent.getStringExtra("Gec_Message_RequestSendMail");

                        sendEmail(to);
                        break;
                }
            }
        }
    };

    /**
     * Takes no arguments. All state comes from resources, preferences and broadcasts in onCreate.
     */
    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three values are parsed inside one try block. If lat and lon parse but zoom is "x",
        // all three are reset to 0, 0 and 3. Only NumberFormatException is caught here.
        try {
            mAppDefaultLatE6 = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_center_lat", "string", getActivity().getPackageName())));
            mAppDefaultLonE6 = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_center_lon", "string", getActivity().getPackageName())));
            mAppDefaultZoom = Integer.parseInt(getResources().getString(getResources().getIdentifier("app_zoom", "string", getActivity().getPackageName())));
        } catch(NumberFormatException e){
            mAppDefaultLatE6 = 0;
            mAppDefaultLonE6 = 0;
            mAppDefaultZoom = 3;
        }
        // The same receiver is registered once per action.
        // LocalBroadcastManager.unregisterReceiver with this receiver removes every one of these
        // registrations at once. Delivery goes only to receivers in this process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ResetTiles"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraItalyChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraSlhbChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExtraSl3dChartsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LoginStatusChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TDBChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TileToDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UsaceChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SafetyChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Action_UsaceDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_USCGDownload"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_USCGChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Download"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250Changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SelectTile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UnitChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_UnitDepthChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetBackgroundMap"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetMapStyle"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetUsaceFading"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SetUsaceDate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SendEmailSupport"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ImportFile"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RouteEditingMode"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ImportItinerary"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeLinesWidth"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMarkerWidth"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapIconsSize"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapTextSize"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_GeoSearch"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_POISSearch"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Screen_Timeout"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_HideButtons_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ELEVATIONChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_SHADOWChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LandChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeDrawMarkerNames")); // icons names
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MainViewResized"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_VocalAlarmDepth_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("OnBoarding_Closed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Sail250OnBoardingClosed"));

        // The pro-limit event is registered only when one of these build flags is the string
        // "True". The comparison is case-sensitive.
        if (INAPP_PRO.equals("True") || (IS_LITE_APP.equals("True")))
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ProlimitsExceeded"));

        // Based on the Flavor
        if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
            // These events are skipped when APPTYPE equals "TerraMap", ignoring case. In that
            // flavour, the AIS, external-connection and weather start/end actions are never
            // delivered to this fragment.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ACChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ACSelectChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_WGChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_WGSelectChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCIconSizeChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISIconSizeChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISIconHighlightChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCStartSimulation"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TCEndLoading"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStatusChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAInfoChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStartAlarm"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AAStopAlarm"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AARemoteShouldStart"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalDataChanged"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalDataHeadingTimeout"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsSettingsChanged"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_AISSettingsChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ExternalConnectionsRestartGPS"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ChangeMapUsePattern"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_startedweatherdata"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_endedweatherdata"));


            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("cgobject_higlighted"));

        }

        Log.i("DEBUG IMPORT", "Entered mapFragment onCreate");
        // The events from here on are registered for every flavour.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PurchaseEnd"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RestorePurchases"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_HVSettingsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_InAppCanceled"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MapAppearanceChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MapAppearanceDepthColourChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RastersOptionalDrawing"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PerspectiveViewChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSInfoChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSStatusChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSOverlayChanged")); // light sectors
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_LSSizeChanged")); // light sectors

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_highlight_osmroute_change"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weather_display_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weather_settings_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("gec_event_weatherbuoys_display_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_LocationIcon_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Track_Trim_started"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_sw"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Red_depth_alarm"));

        /// main menu status changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Mainmenuclosed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Mainmenuopened"));

        /// TUTORIAL
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_settings_page_open"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_settings_gridchart_open"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_start_from_help"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_selected_tile_tutorial"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("OnBoarding_Start"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_pf_userdatachanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ActiveInAppsChanged"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditViewClosed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditViewOpen"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_boatHEIGHT_changed"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("routemanager_enable_toogle"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("routemanager_enable_toogle2"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("open_route_planner_serttings"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_PrepareForTileDownloading"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Tutorial_long_press"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("open_route_edit_view"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("smartrouting_low_memory_warning"));


        /**
         *  Processing Intent sent to launch application
         */
        this.checkImportRequired(getActivity().getIntent());

        /**
         * Init resources we keep til we close app
         */
        this.mGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location newLocation) {
                MapFragment.this.mLastLocationMillis = SystemClock.elapsedRealtime(); // for checking delays on received location
                // This field is static, so the newest fix is visible to every instance.
                // mLastLocationMillis stays per-instance.
                MapFragment.mLastLocation = newLocation;
                MapFragment.this.showGPSStatusInfo();
                // pass the new GPS position to the AISManager
                if( !MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
                    // The position reaches the AIS manager only when the manager exists and
                    // reports itself active. Otherwise the fix is just stored.
                    if (MapFragment.this.mAISManager != null) {
                        if (MapFragment.this.mAISManager.isAISActive()) {
                            MapFragment.this.mAISManager.setNewGPSPosition(MapFragment.mLastLocation);
                        }
                    }
                }
            }
        };

        // The same file name must be used wherever these preference keys are read or written.
        this.mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // restore the last map center from the preferences
        MapFragment.mMapCenterPoint = new myGeoPoint(this.mPrefs.getInt("centerLat", 0),
                this.mPrefs.getInt("centerLon", 0));

        // disable USCG in the database when the usace in-app is not active
        if(!GECServer.get().listOfActiveInAppsContains("usace")){
            // get() may return null, in which case the USCG flag is left unchanged. This step runs
            // only when the "usace" in-app is absent from the active list.
            if (CGDatabaseHelper.get() != null)
                CGDatabaseHelper.get().setUSCGEnabled(false);
        }
        // getIdentifier returns 0 when no "text_color" color exists in this package. Callers then
        // receive resource ID 0.
        this.mColorButtonsResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
        // Orientation updates are delivered to this fragment as soon as the provider starts,
        // before the map view exists.
        mOrientationProvider = new GECCompassOrientationProvider(getContext());
        mOrientationProvider.startOrientationProvider(this,false);
        // The map view is created in code, and the saved state is forwarded to its own onCreate.
        mMapView = new myMapView(getActivity());
        mMapView.onCreate(savedInstanceState);
        // Read preferences
        this.mGPSStatus = this.mPrefs.getInt("gpsStatus", 0);
        // Defaults to 1 when no rotation mode has been saved.
        this.mRotationMode = this.mPrefs.getInt("RotationMode", 1);


        // Stored under "Tutorial_running", which defaults to true. See mFirstRun.
        this.mFirstRun = this.mPrefs.getBoolean("Tutorial_running",true);
        this.mPostpone = this.mPrefs.getBoolean("Postopone_tutorial_later", false);


        FriendMessage.pushNotificationReset();

        // default credentials for authenticated connections
        Authenticator.setDefault(new Authenticator() {
            // Authenticator.setDefault is process-wide. This replaces any earlier default, and
            // every java.net connection in the app that asks for credentials receives these
            // values. The host, scheme and realm of the request are not checked.
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
            }
        });

        // Location setup happens here only for the device model "T71", compared ignoring case.
        // With the fine-location permission already granted it starts at once. Otherwise a request
        // is made, and its result arrives through OnRequestPermissionsResultCallback.
        if (Build.MODEL.equalsIgnoreCase("T71")) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocationManager();
            } else {
                requestGPSPermission();
            }
            Log.d("MapFragmentClass", "T71 : On Create");
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fullview, container, false);
    }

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
				// the tiles list (which fetches itself when absent) and the data files of the asset folder; an absent data file stays unopened
				File assetDir = new File(MobileAppConstants.mobileAssetDir);
				TilesDatabaseHelper.initializeDatabase(getActivity(), assetDir);
				if (new File(assetDir, "AppsList.GEC").exists()) AppsListDatabaseHelper.initializeDatabase(getActivity(), assetDir);
				if (new File(assetDir, "LakesList.sqlite").exists()) LakesMapsDatabaseHelper.initializeDatabase(getActivity(), assetDir);
				if (new File(assetDir, "mmrivers.sqlite").exists()) MileMarkerDatabaseHelper.initializeDatabase(getActivity(), assetDir);
				if (new File(assetDir, "osmroutes.sqlite").exists()) OSMRoutesDatabaseHelper.initializeDatabase(getActivity(), assetDir);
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
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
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
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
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

    /**
     * Static, so the last fix outlives a recreated fragment. While it is null, a new photo marker
     * goes to the saved map centre instead.
     */
    private static Location mLastLocation = null;
    private DistanceTool mDistanceTool = null;
    private boolean destroyed = false;

    private FriendsManager mFriendsManager = null;
    private GPSServiceReceiver mGPSReceiver = null;
    private CircleProgressView mCircleProgressView = null;
    private RouteManager mRouteManager = null;
    private MarkerManager mMarkerManager = null;


    private InAppManager mInAppManager = null;

    private void switchSail250Action(String address) {
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process get it.
        Intent intent = new Intent("Gec_Event_Sail250Changed");
        intent.putExtra("ADDRESS", address);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void refreshSail250Widgets() {
        // The row is shown only outside TerraMap, when the server allows it and the Sail250Enabled
        // preference is on.
        if (!APPTYPE.equalsIgnoreCase("TerraMap") && GECServer.get().isSail250Enableble() && mPrefs.getBoolean("Sail250Enabled", false)) {
            mSail250_ll.setVisibility(View.VISIBLE);
        } else
            mSail250_ll.setVisibility(View.GONE);

        if (mPrefs.getBoolean("Sail250Display", false)) {
            // The backgrounds are looked up by name. getIdentifier returns 0 if the name is
            // missing, and setBackgroundResource(0) then removes the background.
            mSail250_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
            mSail250_ib.setImageResource(R.drawable.sail4th250_cc);
        } else {
            mSail250_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));
            mSail250_ib.setImageResource(R.drawable.sail4th250);
        }
    }

    private void attachCircleProgressView() {
        // Uses the map's parent, or map_container if the map is not attached. If neither exists it
        // returns without attaching. Both are cast to FrameLayout.
        FrameLayout parentView = (FrameLayout) mMapView.getParent();
        if (parentView == null) {
            parentView = (FrameLayout) getView().findViewById(R.id.map_container);
            if (parentView == null) {
                return;
            }
        }
        // A view can have only one parent. It is detached from any other parent first, because
        // addView on a view that still has a parent throws IllegalStateException.
        if (mCircleProgressView.getParent() != parentView) {

            if (mCircleProgressView.getParent() != null) {
                ((ViewGroup) mCircleProgressView.getParent()).removeView(mCircleProgressView);
            }
            parentView.addView(mCircleProgressView);
        }
    }


    private void checkACupdate() {
        Log.i("MapFragmentClass", String.format("now: : %d, latupdate : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("ac_time", 0)));

        if (!mPrefs.getString("Never", "Never").equals("Never")) {
            // Times are whole seconds since the epoch, and 86400 is one day. With ac_time
            // 1,000,000,000 and now 1,000,100,000, the gap of 100,000 is over 86,400, so an update
            // may start.
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("ac_time", 0) > 86400) {
                // "WiFi" needs Wi-Fi and "Always" accepts any network. Any other value does
                // nothing. The run starts only when completed() is true, and otherwise this call
                // is skipped.
                if (mPrefs.getString("Never", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (AC2ServerManager.get().completed()) {
                        AC2ServerManager.get().AsyncStartActiveCaptain();
                    }
                } else if (mPrefs.getString("Never", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (AC2ServerManager.get().completed()) {
                        AC2ServerManager.get().AsyncStartActiveCaptain();
                    }
                }
            }
        }
    }

    private void checkWGupdate() {
        Log.i("MapFragmentClass", String.format("now: : %d, latupdateWG : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("wg_time", 0)));

        if (!mPrefs.getString("wg_update", "Never").equals("Never")) {
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("wg_time", 0) > 86400) {
                // Same rules as the ActiveCaptain check, but keyed on wg_update and wg_time.
                if (mPrefs.getString("wg_update", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (WGServerManager.get().completed()) {
                        WGServerManager.get().updateWaterwayGuide();
                    }
                } else if (mPrefs.getString("wg_update", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (WGServerManager.get().completed()) {
                        WGServerManager.get().updateWaterwayGuide();
                    }
                }
            }
        }
    }

    private void checkUSCGupdate() {
        // Called with a context before the no-argument get() below is used. The calls further down
        // check get(context) for null before they use the no-argument form.
        CGDatabaseHelper.get(this.getContext());

        Log.i("MapFragmentClass", String.format("now: : %d, latupdate : %d", (Calendar.getInstance().getTime().getTime()) / 1000, mPrefs.getLong("USCGdbDate", 0)));

        // Needs both an update mode other than "Never" and USCGEnabled set to true.
        if (!mPrefs.getString("USCGUpdate", "Never").equals("Never") && mPrefs.getBoolean("USCGEnabled", false)) {
            long now = (Calendar.getInstance().getTime().getTime()) / 1000;
            // check once a day
            if (now - mPrefs.getLong("ac_time", 0) > 86400) {
                if (mPrefs.getString("USCGUpdate", "Never").equals("WiFi") && NetworkStatusReceiver.isWifiAvailable(getContext())) {
                    if (CGDatabaseHelper.get(this.getContext()) != null) {
                        CGDatabaseHelper.get().updateUSCGLNM(false); //not forced
                    }
                } else if (mPrefs.getString("USCGUpdate", "Never").equals("Always") && NetworkStatusReceiver.isNetworkAvailable()) {
                    if (CGDatabaseHelper.get(this.getContext()) != null) {
                        CGDatabaseHelper.get().updateUSCGLNM(false); //not forced
                    }
                }
            }
        }
    }

    /**
     * Needs both the folder manager and a logged-in server session. Otherwise it returns without
     * checking files.
     */
    private void checkPFupdate() {
        if (GECAccountFolderManager.get() == null)
            return;
        if (GECServer.get() == null || !GECServer.get().isUserLoggedIn())
            return;

        GECAccountFolderManager.get(getActivity()).checkAndUpdateAllFiles(false);
    }

    private void checkUSUpgrade() {
        // 0: mai chiesto di aggiornare
        // 1: prima volta gia' fatto (da richiedere di nuovo dopo un giorno)
        // 2: mai piu' richiesto
        final SharedPreferences prefs = mPrefs;
        // Any status other than 0 or 1, including 2, stops the prompt for good.
        int status = prefs.getInt("gec_usupgrade_warning", 0);
        if (status != 0 && status != 1) {
            return;
        }

        if (status == 1) {
            long lastdone = prefs.getLong("gec_usupgrade_warning_lasttime", 0);
            // After "maybe later" the prompt stays hidden while 86,400 seconds or fewer have
            // passed. If lasttime is 1,000,000,000, it is still hidden at 1,000,086,400 and shows
            // again one second later.
            if ((Calendar.getInstance().getTime().getTime()) / 1000 - lastdone <= (24 * 60 * 60)) {
                return;
            }
        }

        // Shown only when the in-app manager is ready, the full US set is not active, and a
        // smaller US product is owned. A null result from thereIsASmallUSPurchased means no
        // dialog.
        if ((InAppManager.get() != null) && InAppManager.get().isInAppManagerReady() && GECServer.get() != null && !GECServer.get().listOfActiveInAppsContains("WorldViewer,US_Canada")) {
            final InAppManager.productInfo us = InAppManager.get().thereIsASmallUSPurchased();
            if (us != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String msg = String.format(getString(R.string.suggestupgradetous1), us.getCommercialName());
                builder.setMessage(msg)
                        .setTitle(R.string.upgradetoustitle)
                        .setIcon(R.drawable.icon);
                // The upgrade and dismiss paths write no status, so the prompt can appear again on
                // the next call.
                builder.setPositiveButton(R.string.upgrade_to, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryUpgradeToUS(us);
                    }
                });
                builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 1 and the time in seconds are written together. That arms the
                        // one-day wait checked above.
                        mPrefs.edit().putInt("gec_usupgrade_warning", 1).apply();
                        mPrefs.edit().putLong("gec_usupgrade_warning_lasttime", (Calendar.getInstance().getTime().getTime()) / 1000).apply();
                    }
                });

                builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 2 makes every later call return at the first check.
                        mPrefs.edit().putInt("gec_usupgrade_warning", 2).apply();
                    }
                });
                builder.create().show();
            }
        }
    }

    private void checkItalyUpgrade() {
        // 0: mai chiesto di aggiornare
        // 1: prima volta gia' fatto (da richiedere di nuovo dopo un giorno)
        // 2: mai piu' richiesto
        final SharedPreferences prefs = mPrefs;
        // Same three-state prompt as the US one, with its own preference keys, so the two never
        // affect each other.
        int status = prefs.getInt("gec_italyupgrade_warning", 0);
        if (status != 0 && status != 1) {
            return;
        }

        if (status == 1) {
            long lastdone = prefs.getLong("gec_italyupgrade_warning_lasttime", 0);
            if ((Calendar.getInstance().getTime().getTime()) / 1000 - lastdone <= (24 * 60 * 60)) {
                return;
            }
        }

        if ((InAppManager.get() != null) && InAppManager.get().isInAppManagerReady() && GECServer.get() != null && !GECServer.get().listOfActiveInAppsContains("Italy,Pescaitalyall")) {
            final InAppManager.productInfo us = InAppManager.get().thereIsASmallItalyPurchased();
            if (us != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String msg = String.format(getString(R.string.suggestupgradetoit1), us.getCommercialName());
                builder.setMessage(msg)
                        .setTitle(R.string.upgradetoittitle)
                        .setIcon(R.drawable.icon);
                builder.setPositiveButton(R.string.upgrade_to, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryUpgradeToItaly(us);
                    }
                });
                builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putInt("gec_italyupgrade_warning", 1).apply();
                        mPrefs.edit().putLong("gec_italyupgrade_warning_lasttime", (Calendar.getInstance().getTime().getTime()) / 1000).apply();
                    }
                });

                builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putInt("gec_italyupgrade_warning", 2).apply();
                    }
                });
                builder.create().show();
            }
        }
    }

    private void tryUpgradeToUS(InAppManager.productInfo upgradeProduct) {
        // A comma-separated product list passed both to tryPurchase and to the selection screen,
        // ending with the owned product's name.
        String purchaseList = "Worldviewer,us_canada," + upgradeProduct.getAbsoluteNameNo12();
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            // When online but the manager is not ready, nothing happens and no message is shown.
            if (mInAppManager.isInAppManagerReady()) {
                mInAppManager.tryPurchase(purchaseList);
                Intent intent = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
                intent.putExtra("com.ixvimex.iabbilling.products_list_string", purchaseList);
                intent.putExtra("com.ixvimex.iabbilling.subscriptiononly_flag", true);
                mMapView.getContext().startActivity(intent);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    private void tryUpgradeToItaly(InAppManager.productInfo upgradeProduct) {
        String purchaseList = "Italy,PI.Pescaitalyall," + upgradeProduct.getAbsoluteNameNo12();
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            if (mInAppManager.isInAppManagerReady()) {
                mInAppManager.tryPurchase(purchaseList);
                Intent intent = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
                intent.putExtra("com.ixvimex.iabbilling.products_list_string", purchaseList);
                intent.putExtra("com.ixvimex.iabbilling.subscriptiononly_flag", true);
                mMapView.getContext().startActivity(intent);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Utility.createImageFile();
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                mCurrentPhotoName = photoFile.getName();
            } catch (IOException ex) {
                android.util.Log.i("MapFragmentClass", "Problems occurred during creatImageFile");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared in the manifest.
                // Otherwise getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // lock orientantion to all device
                UIUtility.lockOrientation(getActivity());
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            }
        }
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the captured file so it appears in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }


    /**
     * Copies userdata.sqlite into dirMarkersImages, overwriting any file already there. If the
     * source does not exist it does nothing.
     */
    private void copyDatabase() {
        String dbname;
        dbname = "userdata.sqlite";

        File oldPath = getActivity().getDatabasePath(dbname);
        File oldpath_1 = new File(ApplicationContextProvider.getContext().getFilesDir(), "harmonics-dwf-20141224-free.tcd");
        Log.i("DATABASE TEST", "The path is : " + oldPath.getAbsolutePath());
        {
            String firstFile = oldPath.getAbsolutePath();
            String secondFile = oldpath_1.getAbsolutePath();
            String newPath = dirMarkersImages;
            // Root  directory
            newPath += "/" + dbname;

            File src = new File(firstFile);
            File dst = new File(newPath);

            if (src.exists()) {
                try {
                    FileChannel inChannel = new FileInputStream(src).getChannel();
                    FileChannel outChannel = new FileOutputStream(dst).getChannel();
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("MapFragmentClass", "Error While copying database file form mediaplayer to local");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the photo is copied into the marker images folder and scanned. A marker is
        // placed, then the path and name are cleared so the same photo is not handled twice.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == getActivity().RESULT_OK) {
                Utility.copyImageFile(mCurrentPhotoPath,
                        dirMarkersImages + "/" + mCurrentPhotoName);
                galleryAddPic();
                myGeoPoint markerPosition = null;
                // Without a fix the marker uses the saved centre, stored as integer degrees ×
                // 1,000,000. 45.5° is stored as 45,500,000.
                if (mLastLocation == null)
                    markerPosition = new myGeoPoint(mPrefs.getInt("centerLat", mAppDefaultLatE6),
                            mPrefs.getInt("centerLon", mAppDefaultLonE6));
                else {
                    markerPosition = new myGeoPoint(mLastLocation);
                }
                if (mMarkerManager != null)
                    mMarkerManager.addNewPhotoMarker(markerPosition, mCurrentPhotoName);
                mCurrentPhotoPath = null;
                mCurrentPhotoName = null;
                super.onActivityResult(requestCode, resultCode, data);
            }
            // unlockOrientantion
            UIUtility.unlockOrientation(getActivity());
        }
    }


    @Override
    public void onPause() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        ((MapActivity) getActivity()).setTouchEventListener(null);
        if (mMapView != null)
            editor.putBoolean("showLocation", mMapView.isShowingUserLocation());
        editor.putInt("gpsStatus", mGPSStatus);
        editor.putInt("RotationMode", mRotationMode);
        editor.putString("currentPhotoPath", mCurrentPhotoPath);
        editor.putString("currentPhotoName", mCurrentPhotoName);
        editor.apply();
        // stop compass sensor
        enableCompass(false);
        // When the activity is finishing, a postponed tutorial is re-armed: the postpone flag is
        // cleared and Tutorial_running is set.
        mPostpone = mPrefs.getBoolean("Postopone_tutorial_later", false);
        if (getActivity().isFinishing()) {
            if (mPostpone) {
                mPrefs.edit().putBoolean("Postopone_tutorial_later", false).apply();
                mPrefs.edit().putBoolean("Tutorial_running", true).apply();
            }
        }

        // stop measurement if is running
        if ((mDistanceTool != null) && (mDistanceTool.isEnabled())) {
            mDistanceTool.switchStatus();
            mScaleText.setTextColor(getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName()), null));
        }
        if (mRouteManager != null) {
            mRouteManager.saveRouteManagerStatus();
        }
        if (NavManager.get() != null) {
            NavManager.get().saveNavManagerStatus();
        }

        if (AnchorAlarmManager.get() != null) {
            refreshAnchorWindow();
        }

        if (TutorialManager.get() != null) {
            TutorialManager.get().saveStatusTutorial();
        }

        //Tide stop refresh
        if (m_ll_tideSimulation.getVisibility() == View.VISIBLE) {
            stopTCSimulation();
        }


        // super.onPause runs before the map view is paused.
        super.onPause();
        mMapView.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("MapFragmentClass", "ActivityCycle: On Start");
        // Tutorial_running defaults to true, so with no stored value the permission is not
        // requested. Location setup still runs on the else branch.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !mPrefs.getBoolean("Tutorial_running", true)) {
            requestGPSPermission();
        } else {
            initLocationManager();
        }
        mMapView.onStart();
        if (mFriendsManager != null) {
            mFriendsManager.handleForeground();
        }
        if (!APPTYPE.equalsIgnoreCase("TerraMap") && mMapView.isReady()) {
            mMapView.reloadBuoysWeatherOverlayDisplay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MapFragmentClass", "ActivityCycle: On Resume");
        mMapView.onResume();

        ((MapActivity) getActivity()).setTouchEventListener(this::onDispatchTouchEvent);

        // On T71 devices a missing permission forces the GPS status to 0. Otherwise location is
        // set up again if GPS was on. refreshGPSStatus runs below for every device anyway.
        if (Build.MODEL.equalsIgnoreCase("T71")) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mGPSStatus = 0;
            } else {
                if (mGPSStatus != 0)
                    initLocationManager();
                refreshGPSStatus();
            }
            Log.d("MapFragmentClass", "T71 : On Resume");
        }

        // Reset on every resume, so returning from another screen always leaves both flags false.
        mSettingOpen = false;
        mDataUserOpen = false;
        refreshGPSStatus();
        if (!GECBundleHelper.getInstance().IsBundle())
            setButtonGrid();
        ConnectionServer.get(getActivity()).restoreConnections();
    }


    @Override
    public void onStop() {
        Log.d("MapFragmentClass", "Test BG Entered OnStop");
        if (mGPSService != null) {
            mGPSService.stopGPSService("MapFragment", mGPSReceiver);
        }

        // mBound is cleared after unbinding so a second onStop does not unbind again.
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        if (mBound) {
            getActivity().unbindService(mServiceConnection);
            mBound = false;
        }

        super.onStop();
        mMapView.onStop();
        if (mFriendsManager != null) {
            mFriendsManager.handleBackground();
        }
    }

    @Override
    public void onDestroy() {
        // Set before the teardown below. Pending timer and Sail250 callbacks are removed before
        // mMapView is nulled, so they cannot run against a null map. Nothing may touch mMapView
        // after this method.
        destroyed = true;
        mTimerHandler.removeCallbacks(timerRunnable);
        mUpdateSail250Handler.removeCallbacks(mUpdateSail250Runnable);
        Log.i("MapFragmentClass", "Test BG OnDestroy : ");

        // The in-app cleanup runs only if either flag is the string "True".
        if (ISINAPP.equals("True") || INAPP_PRO.equals("True")) {
            InAppManager.get().setPurchasableProductsListener(null);
            mInAppManager.dismissIab();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        mMapView.onDestroy();
        mMapView = null;
        GECTileManager.reset();
        mOrientationProvider.stopOrientationProvider(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        Log.d("MapFragmentClass", "LowMemoryTest Reached low memory");
        super.onLowMemory();
    }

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

    /**
     * Builds a support mail from device, app and account details plus the map center, and lets the
     * user pick a mail client. Only three action strings change the mail; any other value sends
     * the generic one. Needs an attached activity, since getActivity() is dereferenced directly.
     */
    private void sendEmail(String action) {
        // Get account information
        String mailAccountStr = "GEC Account: " + GECServer.get().userGECAccountName();
        String versionOS = System.getProperty("os.version");
        String releaseOS = android.os.Build.VERSION.INCREMENTAL;
        String APIOS = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String deviceOS = android.os.Build.DEVICE;
        String modelDevice = android.os.Build.MODEL;
        String productK = android.os.Build.PRODUCT;
        String appVersion = " ";
        try {
            int appVOfCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            String appVerName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            appVersion = String.valueOf(appVOfCode + " - " + appVerName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version stays " ".
            e.printStackTrace();
        }

        // OS Version, OS Release version, Device type, Version
        mailAccountStr += "\nOS Version: " + versionOS + "(" + releaseOS + ")";
        mailAccountStr += "\n OS API Level: " + APIOS;
        mailAccountStr += "\n Device: " + deviceOS;
        mailAccountStr += "\n Model (and Product): " + modelDevice + " (" + productK + ")";

        String appName = getResources().getString(getResources().getIdentifier("app_name","string",getActivity().getPackageName()));
        String supportEmailAddress = getResources().getString(getResources().getIdentifier("support_mail_address","string",getActivity().getPackageName()));
        // String.format uses the default locale, so the six-decimal coordinates may use a comma as
        // the decimal separator.
        String emailText = String.format(getResources().getString(R.string.app_suppmail_content), appName, appVersion, mailAccountStr, String.format("%.6f", mMapView.getMapCenter().getLatitude()), String.format("%.6f", mMapView.getMapCenter().getLongitude()));

        if (action.equals("Gec_Message_SendMailExceededDevice")) {
            emailText += "\n" + getResources().getString(R.string.gec_account_device_exceeded);
            emailText += "\nUsername = " + GECServer.get().userGECAccountName() + "\n\n";
        }

        Intent emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailLauncher.setData(Uri.parse("mailto:" + supportEmailAddress));
        emailLauncher.putExtra(Intent.EXTRA_SUBJECT, "Mobile App Support");
        emailLauncher.putExtra(Intent.EXTRA_TEXT, emailText);
        emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
        emailLauncher.setType("text/plain");

        // Each special action builds a fresh intent, so subject, text, recipient and type are set
        // again; nothing from the generic intent carries over.
        if (action.equals("Gec_Message_SendMailConnectionLogSupport")) {
            // support mail with the connection log attached
            emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailLauncher.putExtra(Intent.EXTRA_SUBJECT, "Mobile App Support");
            emailLauncher.putExtra(Intent.EXTRA_TEXT, emailText);
            emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
            emailLauncher.setType("text/plain");

            ArrayList<Uri> attachments = new ArrayList<Uri>();
            String sharingTo = dirSHARING + "/ConnectionLog.txt";
            File f = new File(sharingTo);
            // The log is attached only if the file exists; otherwise the mail goes out without
            // EXTRA_STREAM.
            if (f.exists()) {
                // getUriForFile throws IllegalArgumentException when this authority has no
                // matching FileProvider or the file lies outside its configured paths.
                Uri u = FileProvider
                        .getUriForFile(
                                getActivity()
                                , getActivity()
                                        .getApplicationContext()
                                        .getPackageName() + ".com.ixvimex.mobileapp.provider"
                                , f);

                attachments.add(u);
                emailLauncher.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
        }

        // The cancellation mail goes to a different address and carries only its own body and the
        // account name, without device details or map position.
        if (action.equals("Gec_Message_SendMailCancelAccount")) {
            // account cancellation mail
            emailLauncher = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailLauncher.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cancel_gec_account_subject));

            String emailTextCancel = "\n" + getResources().getString(R.string.cancel_gec_account_body);
            emailTextCancel += "\nUsername = " + GECServer.get().userGECAccountName() + "\n\n";

            emailLauncher.putExtra(Intent.EXTRA_TEXT, emailTextCancel);
            emailLauncher.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(getResources().getIdentifier("gecinfo_mail_address","string",getActivity().getPackageName()))});
            emailLauncher.setType("text/plain");
        }

        // With no app to take the mail, a toast is shown instead.
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(emailLauncher, "Send email using..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only if the GPS receiver is registered. Otherwise it shows an alert whose OK
     * button just dismisses it, and returns false.
     */
    private boolean checkGPSProvider() {

        boolean gpsProviderEnabled = false;

        if (!mGPSReceiver.isRegistered()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.gps_alert_message)
                    .setTitle(R.string.gps_alert_title)
                    .setIcon(R.drawable.icon);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing.

                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            gpsProviderEnabled = true;
        }

        return gpsProviderEnabled;
    }

    /**
     * Refreshes the external-GPS dot, the GPS panel and the track row from mLastLocation,
     * mLastMileMarker and the track manager.
     */
    private void showGPSStatusInfo() {

        //Show/Hide the external info indicator according to the available external gps info
        if (ExternalDataManager.get(getContext()) != null && ExternalDataManager.get(getContext()).mGPSisAvailable)
                nWifiDot.setVisibility(View.VISIBLE);
        else
                nWifiDot.setVisibility(View.GONE);

        // The panel is hidden on small landscape screens, during tide simulation, with the grid
        // shown or while the tutorial runs. Otherwise it is shown only when RouteManager exists
        // and is not editing; while editing, its visibility is left as it was.
        if (smallScreenInLandcape() || m_ll_tideSimulation.getVisibility() == View.VISIBLE || mGridIsShown || (TutorialManager.get() != null && TutorialManager.get().isActive())) {
            mLayoutGPSInfo.setVisibility(View.GONE);
        }

        // show gps info unless a route is being edited
        else {
            if (RouteManager.get() != null && !RouteManager.get().isEditing()) {
                mLayoutGPSInfo.setVisibility(View.VISIBLE);
            }
        }

        // A fix counts as current only if the last location arrived less than 10 s ago on the
        // elapsedRealtime clock, so mLastLocationMillis must come from that same clock. An update
        // 12000 ms old shows the no-fix state.
        long lastFixDelta = SystemClock.elapsedRealtime() - mLastLocationMillis;
        boolean gpsFixyet = lastFixDelta < 10000L;

        mIsGPSFix = gpsFixyet;

        // With a current fix but no accuracy value, nothing below is touched, so the icon and
        // texts keep whatever the previous refresh set.
        if (mIsGPSFix && mLastLocation != null) {
            //looking for the nearest Mile Marker
            if (mMM_LastLocation == null || mMM_LastLocation.distanceTo(mLastLocation) > 30) {


                // Reached on the first fix, and again only after moving more than 30 m, since
                // distanceTo is in meters. mMM_LastLocation moves only when a marker is found, so
                // with none nearby the lookup runs on every refresh.
                if (MileMarkerDatabaseHelper.get() != null) {
                    mLastMileMarker = MileMarkerDatabaseHelper.get().nearestMileMarker(
                            new myGeoPoint(
                                    mLastLocation.getLatitude(),
                                    mLastLocation.getLongitude()));

                    if (mLastMileMarker != null)
                        mMM_LastLocation = mLastLocation;
                }

            }
            //If you have accuracy to put the icon according to the strength of the signal
            if (mLastLocation.hasAccuracy()) {
                Float gpsAccuracy = mLastLocation.getAccuracy();
                Log.d("MapFragmentClass", "GPSAccuracy : " + gpsAccuracy);

                //Set Status info to the denominated external gps
                if (mLastLocation.getProvider().contains("External"))
                        mGPSInfoText.setText(R.string.gps_external);
                else
                        mGPSInfoText.setText(R.string.gps_info);

                // Accuracy is a radius in meters, so larger is worse. Above 100 gives one bar,
                // above 55 two, above 25 three, above 10 four, and 10 or less five. Speed,
                // altitude and bearing are filled in only at 25 m or better, so 30 m shows three
                // bars and dashes.
                if (gpsAccuracy > 100) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_01);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 55) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_02);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 25) {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_03);
                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    mGPSDataMMLabel_tv.setVisibility(View.GONE);
                } else if (gpsAccuracy > 10) {

                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_04);

                    // The runnable is created and posted only when none exists, so repeated
                    // refreshes never queue a second copy. It reads mLastLocation and the
                    // preferences when it runs, not when it is created.
                    if (sogVmgRunnable == null) {
                        sogVmgRunnable = new Runnable() {

                            @Override
                            public void run() {

                                // The speed field alternates between VMG and SOG, reposting itself
                                // every 4000 ms, only while navigating with propulsion type "SAIL"
                                // (the default is "POWER"). Otherwise it writes SOG once, drops
                                // any pending post and clears sogVmgRunnable so a later refresh
                                // can start a new cycle.
                                if (NavManager.get() != null && NavManager.get().isNavigating() && mPrefs.getString("myboat_propulsiontype", "POWER").equals("SAIL")) {
                                    if (showVMG) {
                                        mSOGtitle.setText("VMG");
                                        Log.v("MapFragmentClass", "speed1: " + mLastLocation.getSpeed() + " vmg speed: " + NavManager.get().getVMG());
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedVMGString((float) NavManager.get().getVMG()), getContext()));

                                    } else {
                                        mSOGtitle.setText("SOG");
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));
                                    }
                                    showVMG = !showVMG;

                                    sogVmgHandler.postDelayed(this, 4000);
                                } else {
                                    mSOGtitle.setText("SOG");
                                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));


                                    sogVmgHandler.removeCallbacks(this);
                                    sogVmgRunnable = null;

                                }

                            }
                        };

                        sogVmgHandler.post(sogVmgRunnable);
                    }

                    mGPSInfoAltitude.setText(Utility.spannableStringForUnits(Utility.altString(mLastLocation.getAltitude()), getContext()));
                    if(mPrefs.getInt("gec_compass_type", 0) == 1) {
                        // Magnetic heading is the GPS bearing minus the declination correction,
                        // e.g. 90 − 10 = 80. It is used only when gec_compass_type is 1; the
                        // default 0 shows the true bearing.
                        double heading = mLastLocation.getBearing() - Utility.getMagneticDeclinationCorrection();
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(heading, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), getContext()));
                    } else {
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(mLastLocation.getBearing(), MobileAppConstants.MyHeadingUnits.TrueHeadingUnit), getContext()));
                    }
                    // AquaMap reuses the altitude field for the nearest mile marker value at one
                    // decimal (12.345 shows as "12.3"), overwriting the altitude written above.
                    // With no marker, both the field and its label are hidden.
                    if (APPTYPE.equalsIgnoreCase("AquaMap")) {

                        if (mLastMileMarker != null) {
                            mGPSInfoAltitude.setVisibility(View.VISIBLE);
                            mGPSDataMMLabel_tv.setVisibility(View.VISIBLE);

                            mGPSInfoAltitude.setText(String.format("%.1f", mLastMileMarker.getValue()));

                        } else {

                            mGPSInfoAltitude.setVisibility(View.GONE);
                            mGPSDataMMLabel_tv.setVisibility(View.GONE);

                        }
                    } else
                        mGPSInfoAltitude.setVisibility(View.VISIBLE);


                } else {
                    mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_05);
                    if (sogVmgRunnable == null) {
                        sogVmgRunnable = new Runnable() {

                            @Override
                            public void run() {

                                if (NavManager.get() != null && NavManager.get().isNavigating() && mPrefs.getString("myboat_propulsiontype", "POWER").equals("SAIL")) {
                                    if (showVMG) {
                                        mSOGtitle.setText("VMG");
                                        Log.v("MapFragmentClass", "speed2: " + mLastLocation.getSpeed() + " vmg speed: " + NavManager.get().getVMG());
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedVMGString((float) NavManager.get().getVMG()), getContext()));

                                    } else {
                                        mSOGtitle.setText("SOG");
                                        mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));
                                    }
                                    showVMG = !showVMG;

                                    sogVmgHandler.postDelayed(this, 4000);
                                } else {
                                    mSOGtitle.setText("SOG");
                                    mGPSInfoSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mLastLocation.getSpeed()), getContext()));

                                    sogVmgHandler.removeCallbacks(this);
                                    sogVmgRunnable = null;
                                }

                            }
                        };

                        sogVmgHandler.post(sogVmgRunnable);
                    }

                    mGPSInfoAltitude.setText(Utility.altString(mLastLocation.getAltitude()));
                    if(mPrefs.getInt("gec_compass_type", 0) == 1) {
                        double heading = mLastLocation.getBearing() - Utility.getMagneticDeclinationCorrection();
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(heading, MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit), getContext()));
                    } else {
                        mGPSInfoBearing.setText(Utility.spannableStringForUnits(Utility.directionString(mLastLocation.getBearing(), MobileAppConstants.MyHeadingUnits.TrueHeadingUnit), getContext()));
                    }
                    if (APPTYPE.equalsIgnoreCase("AquaMap")) {
                        if (mLastMileMarker != null) {
                            mGPSInfoAltitude.setVisibility(View.VISIBLE);
                            mGPSDataMMLabel_tv.setVisibility(View.VISIBLE);
                            mGPSInfoAltitude.setText(String.format("%.1f", mLastMileMarker.getValue()));

                        } else {
                            mGPSInfoAltitude.setVisibility(View.GONE);
                            mGPSDataMMLabel_tv.setVisibility(View.GONE);
                        }
                    } else
                        mGPSInfoAltitude.setVisibility(View.VISIBLE);
                }


            }

        } else {

            // No current fix gives one bar and dashes; AquaMap also hides the altitude/mile marker
            // field and its label.
            mImageGPSInfo.setImageResource(R.drawable.icon_gps_signal_01);
            mGPSInfoText.setText(R.string.gps_info);
            mGPSInfoSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
            mGPSInfoAltitude.setText(Utility.spannableStringForUnits("- - -", getContext()));
            mGPSInfoBearing.setText(Utility.spannableStringForUnits("- - -", getContext()));
            if (APPTYPE.equalsIgnoreCase("AquaMap")) {

                mGPSInfoAltitude.setVisibility(View.GONE);
                mGPSDataMMLabel_tv.setVisibility(View.GONE);
            }
        }

        // Update Track Information if Available:
        if (mTrackManager != null && mTrackManager.getCurrentTrack() != null){

            // Track figures come from the current track; without one the row is hidden and reset
            // to dashes.
            m_ll_trackData.setVisibility(View.VISIBLE);
            m_tv_trackDistance.setText(Utility.spannableStringForUnits(Utility.distanceString(mTrackManager.getCurrentTrack().getTotalDistance(), false), getContext()));
            m_tv_trackAvgSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mTrackManager.getCurrentTrack().getAverageSpeedTotal()), getContext()));
            m_tv_trackTotalTime.setText(Utility.spannableStringForTimeString(Utility.formatDurationMillis(mTrackManager.getCurrentTrack().getTotalTime()), getContext()));

        } else {
            m_ll_trackData.setVisibility(View.GONE);

            m_tv_trackDistance.setText(Utility.spannableStringForUnits("- - -", getContext()));
            m_tv_trackAvgSpeed.setText(Utility.spannableStringForUnits("- - -", getContext()));
            m_tv_trackTotalTime.setText(Utility.spannableStringForUnits("- - -", getContext()));
        }

    }

    /**
     * True only for small or normal screens in landscape; false while detached from an activity.
     */
    private boolean smallScreenInLandcape() {
        if (getActivity() != null) {
            int sizeName = MapFragment.getSizeName(getActivity());
            int orientation = getActivity().getResources().getConfiguration().orientation;
            // The size constants run from SMALL=1 to XLARGE=4, so below LARGE means SMALL or
            // NORMAL.
            if (sizeName < Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }

        }

        return false;
    }

    /**
     * Only hides controls, for small landscape screens or when the anchor alarm runs in slave
     * mode; it never makes them visible again. Needs an attached activity. INVISIBLE keeps each
     * view's space in the layout, GONE gives it up.
     */
    private void setVisibleButtons() {

        int sizeName = MapFragment.getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (smallScreenInLandcape() || (AnchorAlarmManager.get() != null && AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)) {
            mSearchButton.setVisibility(View.INVISIBLE);
            mSearch_ll.setVisibility(View.INVISIBLE);

            mGrid_ll.setVisibility(View.INVISIBLE);
            mSettings_ll.setVisibility(View.INVISIBLE);
            mCamera_ll.setVisibility(View.INVISIBLE);
            mTrackRecordingButton.setVisibility(View.INVISIBLE);
            mCameraButton.setVisibility(View.INVISIBLE);
            mZoomInButton.setVisibility(View.INVISIBLE);
            mZoomOutButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mGlobalSettingsButton.setVisibility(View.GONE);
            mLayoutZoomArea.setVisibility(View.INVISIBLE);
            mButtonStartDownload.setVisibility(View.INVISIBLE);
            mButtonStartDownload.clearAnimation();
            mButtonCancelDownload.setVisibility(View.INVISIBLE);
            mButtonGrid.setVisibility(View.INVISIBLE);

            mLayoutClickMask.setVisibility(View.INVISIBLE);
            mLSinfo_ll.setVisibility(View.GONE);

            mPendingChats_bt.setVisibility(View.GONE);

            mLayoutGPSInfo.setVisibility(View.GONE);
            if (mWeather_ll != null)
                mWeather_ll.setVisibility(View.GONE);
            if (mWeatherLegend_fl != null)
                mWeatherLegend_fl.setVisibility(View.GONE);

            refreshWeatherWidgets();
        }
    }

    /**
     * For small screen device, don't have enough space to show external data and measure modes, ect
     */
    private boolean spaceForExternalDataWindowOnDevice() {
        // Detached counts as no space. When attached, this is the negation of
        // smallScreenInLandcape.
        if (getActivity() == null) {
            return false;
        }
        int sizeName = MapFragment.getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (sizeName < Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return true;
    }

    //If the device is an ODROID return XLARGE size
    public static int getSizeName(Context context) {
        // A null context and the odroidm1 model both report XLARGE. Any size bucket other than
        // 1–3, including undefined (0), also maps to XLARGE, so such devices never count as small.
        if (context != null) {

            Log.d("MapFragmentClass", android.os.Build.MODEL);
            if (android.os.Build.MODEL.equalsIgnoreCase("odroidm1")) {
                return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }


            int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            switch (screenLayout) {
                case 1:
                    return Configuration.SCREENLAYOUT_SIZE_SMALL;
                case 2:
                    return Configuration.SCREENLAYOUT_SIZE_NORMAL;
                case 3:
                    return Configuration.SCREENLAYOUT_SIZE_LARGE;
                default:
                    return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            }

        } else
            return Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Update methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void drawAllACMarkers() {
        // TerraMap builds never draw the AC layer.
        if (mACManager == null ||  MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        boolean completedAC = AC2ServerManager.get().dataReady();
        int mapViewZoomLevel = mMapView.getMapZoomLevel();
        boolean showAC = mPrefs.getBoolean("ac_show",false);
        Log.d("MapFragmentClass","DrawACMarker completed "+completedAC);
        Log.d("MapFragmentClass","DrawACMarker todraw "+showAC);
        if(completedAC && showAC) {
            Log.i("MapFragmentClass","DrawACMarker zoomlevel : "+mapViewZoomLevel+ " Lat: "+mMapView.getMapCenter().getLatitude()+ " Lon: "+mMapView.getMapCenter().getLongitude());
        }
        // we have to draw the AC only if completed
        if(     completedAC &&
                mPrefs.getBoolean("ac_show",false) && mMapView.getMapZoomLevel() >= ACZOOMSTARTDISPLAY) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contained = mACManager.boundaryIsContained(mBoundingBox);
            Log.d("MapFragmentClass","DrawACMarker contained "+contained);
            // A reload happens when the view leaves the loaded area or nothing has been loaded
            // yet. Otherwise existing markers are only refreshed for the new zoom.
            if (!contained || mACManager.nothingLoaded()) {
                // The boundary is reset around the current center before the loader starts, so the
                // new query covers the view now shown rather than the previous area.
                mACManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(0);
                // initLoader with an ID that already exists reuses the old loader and its data, so
                // once it exists it must be restarted to query the new boundary. Each layer owns
                // its own ID (AC 0, TC 1, WG 2); if two layers shared one, a restart for one would
                // replace the other's loader.
                if (loader == null) {
                    supportManager.initLoader(0, null, mACManager.new AC2MarkerLoaderCallbacks());
                } else {
                    supportManager.restartLoader(0, null, mACManager.new AC2MarkerLoaderCallbacks());
                }
            } else {
                mACManager.refreshACMarkers(mMapView.getMapZoomLevel());
                Log.i("AC","AC Already drawn");
            }
        }
        else {
            // AC markers are only cleared if a boundary was loaded. WG markers below are cleared
            // unconditionally.
            if (mACManager.isBoundaryLoaded()) {
                mACManager.cleanAllACMarkers();
            }
        }

    }

    private void drawAllWGMarkers() {
        if (mWGManager == null ||  MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        boolean completedWG = WGServerManager.get().completed();
        int mapViewZoomLevel = mMapView.getMapZoomLevel();
        boolean showWG = mPrefs.getBoolean("wg_show",false);
        // we have to draw the wind only if completed
        if(completedWG && showWG) {
            Log.i("T&C","WG zoomlevel : "+mapViewZoomLevel+ " Lat: "+mMapView.getMapCenter().getLatitude()+ " Lon: "+mMapView.getMapCenter().getLongitude());
        }
        if(     completedWG &&
                mPrefs.getBoolean("wg_show",false) && mMapView.getMapZoomLevel() >= WGZOOMSTARTDISPLAY) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contains = mWGManager.boundaryIsContained(mBoundingBox);
            if (!contains) {
                mWGManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(2);
                if (loader == null) {
                    supportManager.initLoader(2, null, mWGManager.new WGMarkerLoaderCallbacks());
                } else {
                    supportManager.restartLoader(2, null, mWGManager.new WGMarkerLoaderCallbacks());
                }
            } else {
                mWGManager.refreshWGMarkers(mMapView.getMapZoomLevel());
                Log.i("AC","AC Already drawn");
            }
        }
        else {
            mWGManager.cleanAllWGMarkers();
        }

    }

    private void drawAllTCMarker() {
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            return;
        // Returns while a load is in progress, so a second restart of loader 1 cannot begin before
        // the current stations arrive.
        if (mTCManager.isLoading()) {
            Log.i("T&C","TC Manager Busy");
            return;
        }
        Log.i("MapFragmentClass",String.valueOf(mMapView.getMapZoomLevel()));
        if(mPrefs.getBoolean("tc_show",false) && mMapView.getMapZoomLevel() >= ZOOMFORTC) {
            myBoundingBox mBoundingBox = mMapView.getBoundingBox();
            boolean contains = mTCManager.boundaryIsContained(mBoundingBox);
            if (!contains) {
                mTCManager.resetBoundary(mMapView.getMapCenter());
                LoaderManager supportManager = getLoaderManager();
                Loader<Cursor> loader = supportManager.getLoader(1);
                if (loader == null) {
                    supportManager.initLoader(1, null, mTCManager.new TCStationLoaderCallbacks());
                } else {
                    supportManager.restartLoader(1, null, mTCManager.new TCStationLoaderCallbacks());
                }
            } else {
                Log.i("T&C","TC Redraw");
                // In simulation mode tides are drawn for the stored simulated epoch time.
                // Otherwise the current time is converted from milliseconds to whole seconds, for
                // example 90500 ms becomes 90 s.
                if (mPrefs.getBoolean("tc_simulation_on",false))
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                else
                    mTCManager.refreshTCMarkers(Calendar.getInstance().getTimeInMillis()/1000);
            }
        }
        else {
            mTCManager.cleanTCMarkers();
        }
    }

    private void drawAllAISMarker() {
        // For TerraMap, existing AIS markers are still removed before returning, so none stay on
        // the map.
        if ( mAISManager == null || MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mAISManager != null)
                mAISManager.cleanAllAISMarkers();
            return;
        }
        if (mAISManager.isAISDrawingActive() && mMapView.getMapZoomLevel() >= ZOOM_AIS) {
            Log.i("MapFragmentClass","drawAllAISMarker: drawing AIS");
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            if (!mAISManager.boundaryIsContained(boundingBox)) {
                mAISManager.drawAllAISMarkers(mMapView.getMapCenter());
            } else {
                mAISManager.refreshAISMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            mAISManager.cleanAllAISMarkers();
        }
    }

    /**
     * Unlike drawAllAISMarker, this skips the boundary check and always redraws every marker
     * around the current center.
     */
    private void forceRedrawAllAISMarker() {
        if (mAISManager == null || MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mAISManager != null)
                mAISManager.cleanAllAISMarkers();
            return;
        }
        if (mAISManager.isAISDrawingActive() && mMapView.getMapZoomLevel() >= ZOOM_AIS) {
            mAISManager.drawAllAISMarkers(mMapView.getMapCenter());
        } else {
            mAISManager.cleanAllAISMarkers();
        }
    }

    private void drawAllFriendsMarkers(boolean force) {
        // With no friends manager the stored zoom returns to 0, so the next draw after it appears
        // performs a full redraw.
        if (mFriendsManager == null) {
            mLastFriendsZoom = 0;
            return;
        }
        if (mFriendsManager.getIsActive() && mFriendsManager.getDrawingStatus()!= Friend.FriendType.FriendsNone && mMapView.getMapZoomLevel() >= 3) {
            Log.i("MapFragmentClass","drawAllFriendsMarker: drawing Friends");
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            // a full redraw is needed when crossing zoom level 7
            if (!mFriendsManager.boundaryIsContained(boundingBox) || force ||
                    (mLastFriendsZoom >= 7 && mMapView.getMapZoomLevel() < 7) || (mLastFriendsZoom < 7 && mMapView.getMapZoomLevel() >= 7)) {
                // The zoom that drawAllFriendsMarkers returns is stored for the crossing test
                // above. It is reset to 0 whenever markers are cleared, so the first draw at zoom
                // 7 or higher after a clean always takes this full-redraw path.
                mLastFriendsZoom = mFriendsManager.drawAllFriendsMarkers(mMapView.getMapCenter(), mMapView.getMapZoomLevel());
            } else {
                mFriendsManager.refreshFriendsMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            mFriendsManager.cleanAllFriendsMarkers();
            mLastFriendsZoom = 0;
        }
    }

    private void drawAllSail250TallShipMarkers(boolean force) {
        if (Sail250TallShipsManager.get() == null) {
            mLastSail250TallShipZoom = 0;
            return;
        }
        if (Sail250TallShipsManager.get().getIsActive() && mMapView.getMapZoomLevel() >= 3) {
            myBoundingBox boundingBox = mMapView.getBoundingBox(256);
            // This branch is only reached at zoom 3 or higher, so the zoom test fires only when
            // the stored zoom is below 3, for example 0 after a clean.
            if (!Sail250TallShipsManager.get().boundaryIsContained(boundingBox) || force ||
                    (mLastSail250TallShipZoom >= 3 && mMapView.getMapZoomLevel() < 3) || (mLastSail250TallShipZoom < 3 && mMapView.getMapZoomLevel() >= 3)) {
                mLastSail250TallShipZoom = Sail250TallShipsManager.get().drawAllTallShipMarkers(mMapView.getMapCenter(), mMapView.getMapZoomLevel());
            } else {
                Sail250TallShipsManager.get().refreshTallShipMarkers(mMapView.getMapZoomLevel());
            }
        } else {
            Sail250TallShipsManager.get().cleanAllTallShipMarkers();
            mLastSail250TallShipZoom = 0;
        }
    }

    private void refreshAnchorWindow() {
        if (AnchorAlarmManager.get().anchorActive()) {
            int alarm = AnchorAlarmManager.get().alarmStatus();
            // Status codes are 0 for an active alarm, a positive value shown as a red number, -1
            // for a warning, -2 for OK, and -999 for no data. Any other negative value leaves the
            // previous text and color unchanged.
            if (alarm == 0) {
                mAnchorStatus.setText(getContext().getString(R.string.allarme));
                mAnchorStatus.setTextColor(Color.RED);
            } else if (alarm > 0) {
                mAnchorStatus.setText(String.valueOf(alarm));
                mAnchorStatus.setTextColor(Color.RED);
            } else if (alarm == -1) {
                mAnchorStatus.setText(getContext().getString(R.string.attenzione));
                mAnchorStatus.setTextColor(Color.YELLOW);
            } else if (alarm == -2) {
                mAnchorStatus.setText(getContext().getString(R.string.ok));
                mAnchorStatus.setTextColor(Color.GREEN);
            } else if (alarm == -999) {
                mAnchorStatus.setText(Utility.spannableStringForUnits("- - -", getContext()));
                mAnchorStatus.setTextColor(getResources().getColor(R.color.background_help));
            }
            String d = Utility.distanceString(AnchorAlarmManager.get().anchorDistance(), false);
            mAnchorDistance.setText(Utility.spannableStringForUnits(d, getContext()));
            String speed = Utility.speedString((float) AnchorAlarmManager.get().averagedSpeed());
            mAnchorSpeed.setText(Utility.spannableStringForUnits(speed, getContext()));
            // Stop running route in Anchor alarm mode
            if (mRouteManager != null && !mRouteManager.isEditing() && mRouteManager.isNavigating()) {
                mRouteManager.stopNavigation(mRouteManager.getCurrentRoute());
                mLayoutNavRoute.setVisibility(View.GONE);
            }
            // Centering on the anchor is attempted when the panel first appears. If no anchor
            // position exists yet, mWaitingAlarmPosition makes every later refresh retry until one
            // arrives, and then the map centers exactly once.
            if (mLayoutAnchorInfo.getVisibility() != View.VISIBLE || mWaitingAlarmPosition) {
                mLayoutAnchorInfo.setVisibility(View.VISIBLE);
                if (AnchorAlarmManager.get().anchorPos() != null) {
                    mMapView.setMapCenter(AnchorAlarmManager.get().anchorPos(), true);
                    mWaitingAlarmPosition = false;
                    if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave)
                        setVisibleButtons();
                } else
                    mWaitingAlarmPosition = true;
            }
            // Master mode shows the sending message and slave mode the receiving one, both
            // animated. Other modes hide the line and stop its animation.
            if (mLayoutAnchorInfo.getVisibility() == View.VISIBLE) {
                if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeMaster) {
                    mAnchorRemoteMessage_ll.setVisibility(View.VISIBLE);
                    mAARemoteMessage_tv.setText(R.string.aa_remotemessage_sending);
                    mAARemoteMessage_tv.startAnimation(mAnchorMessageAnim);
                } else if (AnchorAlarmManager.get().anchorMode() == AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                    mAnchorRemoteMessage_ll.setVisibility(View.VISIBLE);
                    mAARemoteMessage_tv.setText(R.string.aa_remotemessage_receiving);
                    mAARemoteMessage_tv.startAnimation(mAnchorMessageAnim);
                } else {
                    mAnchorRemoteMessage_ll.setVisibility(View.GONE);
                    mAARemoteMessage_tv.clearAnimation();
                }
            }
        } else {
            // INVISIBLE hides the anchor panel but keeps its space in the layout.
            mLayoutAnchorInfo.setVisibility(View.INVISIBLE);
            mAnchorRemoteMessage_ll.setVisibility(View.GONE);
            unHideButtons();
        }
    }

    private void startAnchorAlarm() {
        Intent anchorAlarmIntent = new Intent(getContext(), ShowAnchorAlertDialog.class);
        anchorAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        anchorAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(anchorAlarmIntent);
    }

    // LIVE ANCHOR MIRRORING
    private void askStartAnchorSlave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mirrroring_available_warning))
                .setTitle(R.string.anchor_link_mirroring)
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.remote_anchor_start_slave_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startAnchorSlave();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void startAnchorSlave() {
        // Puts this device in slave mode, then refreshes so the anchor panel and remote-message
        // line reflect it at once.
        AnchorAlarmManager.get().setAnchorMode(AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave);
        AnchorAlarmManager.get().setAnchorActive(true);
        refreshAnchorWindow();
    }

    // PUSH NOTIFICATIONS
    private void checkActionOnSpecialIntents() {
        Intent alarmIntent = getActivity().getIntent();
        alarmIntent.getAction();

        String openChat = alarmIntent.getStringExtra("openChat");
        if (openChat != null) {
            Log.d("PushNotification", "MapFragment  openChat = " + alarmIntent.getStringExtra("openChat"));
            openChat = alarmIntent.getStringExtra("openChat");
            Friend chatFriend = FriendsManager.get().getFriend(openChat);
            // A push notification addressed to the user's own friend entry offers anchor mirroring
            // instead of opening a chat.
            if (chatFriend != null && chatFriend.isMySelf()) {
                askStartAnchorSlave();
            } else {
                // A sender not yet known is added first, so updateFriend and startChat always
                // receive a registered friend.
                if (chatFriend == null) {
                    chatFriend = new Friend(openChat, ApplicationContextProvider.getContext());
                    FriendsManager.get().addFriend(chatFriend);
                }
                FriendsManager.get().updateFriend(chatFriend);
                FriendsManager.get().forceGetNewFriendsMessages();
                FriendsManager.get().startChat(chatFriend, false, null);
            }
        } else
            Log.d("PushNotification", "MapFragment  openChat NOT AVAILABLE ");
    }

    /**
     * Imports files from VIEW intents (file or content scheme) and from SEND or SEND_MULTIPLE
     * streams. Content streams are first copied into the cache directory and imported from there.
     * Any exception is logged and swallowed, so a failed import shows the user nothing.
     */
    public void checkImportRequired(Intent alarmIntent) {

        String action = alarmIntent.getAction();
        alarmIntent.getType();
        try {

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = alarmIntent.getData();
                String scheme = data.getScheme();
                if (scheme.equals("file")) {
                    GECAccountFolderManager.get().init(getActivity(), mMapView);
                    GECAccountFolderManager.get().importDataFileFromUrl(data.getPath(), "", "", true);
                } else if (scheme.equals("content")) {
                    Cursor returnCursor =
                            getActivity().getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    // copy the shared content into the cache dir, then import it from there
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    String myFilepathName="";
                    if (nameIndex>=0 )
                        myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                    // An empty name means no DISPLAY_NAME column, or a name cacheFileName
                    // rejected; nothing is copied or imported.
                    if (!myFilepathName.equals("")) {
                        InputStream is = getActivity().getContentResolver().openInputStream(data);
                        OutputStream output = null;
                        byte[] buffer = new byte[1024];
                        int read;
                        // A later shared file with the same display name overwrites the earlier
                        // copy, because FileOutputStream truncates an existing file.
                        String path = getActivity().getCacheDir().getPath() + "/";
                        output = new FileOutputStream(path + myFilepathName);
                        // read returns -1 at end of stream. Only the bytes actually read are
                        // written, so the last partial 1024-byte block is not padded.
                        while ((read = is.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        output.close();
                        is.close();
                        GECAccountFolderManager.get().init(getActivity(), mMapView);
                        GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);

                    }
                } else {
                    // Only file and content schemes can be imported. Any other scheme shows the
                    // import error.
                    Toast.makeText(getActivity().getApplicationContext(), getContext().getString(R.string.error_kmz), Toast.LENGTH_LONG).show();
                }
            } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                // For ACTION_SEND the stream extra is a single Uri, not a list, so this typed
                // getter returns null and the single-Uri branch below handles it.
                ArrayList<Uri> uris = alarmIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (uris != null) {

                    for (int i = 0; i < uris.size(); i++) {
                        // List entries whose scheme is not "content" are skipped without any
                        // message.
                        if (uris.get(i).getScheme().equals("content")) {
                            Cursor returnCursor =
                                    getActivity().getContentResolver().query(uris.get(i), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                            returnCursor.moveToFirst();
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            String myFilepathName = "";
                            if (nameIndex >= 0)
                                myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                            if (!myFilepathName.equals("")) {
                                InputStream is = getActivity().getContentResolver().openInputStream(uris.get(i));
                                OutputStream output = null;
                                byte[] buffer = new byte[1024];
                                int read;
                                String path = getActivity().getCacheDir().getPath() + "/";
                                output = new FileOutputStream(path + myFilepathName);
                                while ((read = is.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }
                                output.close();
                                is.close();
                                GECAccountFolderManager.get().init(getActivity(), mMapView);
                                GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);

                            }
                        }
                    }
                } else {

                    Uri url = alarmIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                    if (url.getScheme().equals("content")) {
                        Cursor returnCursor =
                                getActivity().getContentResolver().query(url, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        String myFilepathName = "";
                        if (nameIndex >= 0)
                            myFilepathName = cacheFileName(returnCursor.getString(nameIndex));
                        if (!myFilepathName.equals("")) {
                            InputStream is = getActivity().getContentResolver().openInputStream(url);
                            OutputStream output = null;
                            byte[] buffer = new byte[1024];
                            int read;
                            String path = getActivity().getCacheDir().getPath() + "/";
                            output = new FileOutputStream(path + myFilepathName);
                            while ((read = is.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            output.close();
                            is.close();
                            GECAccountFolderManager.get().init(getActivity(), mMapView);
                            GECAccountFolderManager.get().importDataFileFromUrl(path + myFilepathName, "", "", true);
                        }
                    }

                }
            } else {
                // Intent some other type of data
                Log.d("MapFragmentClass", "intent was something else: " + action);
            }
        } catch (Exception e) {
            Log.e("PROVA", "ECCEZIONE " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reduces a provider-supplied display name to its last path element, so the cache copy always
     * lands directly in the cache directory; for example "maps/trip/route.kmz" becomes
     * "route.kmz". A name of "." or ".." (or an empty one) yields "", which callers treat as "do
     * not import". A null name makes the File constructor throw, and checkImportRequired catches
     * that.
     */
    private static String cacheFileName(String displayName) {
        String name = new File(displayName).getName();
        if (name.equals(".") || name.equals(".."))
            return "";
        return name;
    }

    private void sendProLimitsExceeded() {
        // Broadcast event
        Log.d("sender", "Broadcasting message");
        // The broadcast is local, so only receivers registered in this app's process get it.
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededUserdata");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void changeScreenTimeoutFlag() {
        // When "screen_timeout" is set the window keeps the screen on. Clearing the flag hands
        // control back to the system timeout.
        if(mPrefs.getBoolean("screen_timeout",false))
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startImportProcess(Map<String, ArrayList> toImportData) {
        try {
            // Only the keys present are counted. Any object at all turns on the progress layout.
            if (toImportData.containsKey("marker")) {
                markerToImport = toImportData.get("marker").size();
            }
            if (toImportData.containsKey("track")) {
                tracksToImport = toImportData.get("track").size();
            }
            if (toImportData.containsKey("route")) {
                routeToImport = toImportData.get("route").size();
            }
            if (markerToImport + tracksToImport + routeToImport >= 1) {
                bigArchive = true;
            }
            // Must be true before initImportLayout starts polling, because the poll stops as soon
            // as it reads false.
            importInProgress = true;
            initImportLayout();
            startImportThread(toImportData);
        } catch (Exception e) {
            Log.e("FAIL_DURING_STORAGE", e.getMessage());
        }
    }

    /**
     * Deletes the given files, then every file under extractFolder. Folders stay, and delete
     * results are ignored.
     */
    private void clearUsedFile(ArrayList<String> paths){
        for(int i=0; i<paths.size();i++){
            File kmlFile = new File(paths.get(i));
            kmlFile.delete();
        }

        ArrayList<String> paths2 = MapFragment.allPathInAfolder(MobileAppConstants.dirSHARING+ "/extractFolder/");
        if(paths2!=null) {
            for (int c = 0; c < paths2.size(); c++) {
                File file = new File(paths2.get(c));
                file.delete();
            }

        }

    }

    public static ArrayList<String> allPathInAfolder(String folderPath){
        ArrayList<String> itineraryFiles = new ArrayList<>();
        // Drops the last character, so the path must end with a separator. For example,
        // ".../extractFolder/" becomes ".../extractFolder". An empty string throws
        // StringIndexOutOfBoundsException.
        folderPath =folderPath.substring(0,folderPath.length()-1);
        File directory = new File(folderPath);
        File[] files = directory.listFiles();
        if(files !=null) {
            for (int c = 0; c < files.length; c++) {
                if (files[c].isDirectory()) {
                    getFilesFromDir(files[c], itineraryFiles);
                } else {
                    // Any file whose path contains "__MACOSX" is skipped, including files inside
                    // such folders at any depth.
                    if (!files[c].getPath().contains("__MACOSX")) {
                        itineraryFiles.add(files[c].getPath());
                    }
                }
            }
        }
        return itineraryFiles;
    }

    public static void getFilesFromDir(File path, ArrayList<String> filePaths) {
        File files[] = path.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    getFilesFromDir(file, filePaths);
                } else {
                    if (!file.getPath().contains("__MACOSX")) {
                        filePaths.add(file.getPath());
                    }
                }
            }
        }
    }

    /**
     * Returns {markers, tracks, routes, itineraries}. Type 1 is a marker. Type 2 is a track, split
     * by its tour flag. Any other type is counted as a route.
     */
    private int[] checkUserdataStored(){
        int markers=0,tracks=0,routes=0,itinerari=0;
        mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
        mCursor.moveToFirst();

        for(int i=0;i<mCursor.getCount();i++){
            GCUserData data=mCursor.getUserData();
            if(data.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_MARKER){//se è un marker
                markers++;
            }else if(data.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_TRACK){//se è un track/itinerary
                if(mTrackManager.getTrack(data.getId()).getIsTour()==0){
                    tracks++;
                }else{
                    itinerari++;
                }
            }else{
                routes++;
            }
            mCursor.moveToNext();
        }
        return new int[]{markers,tracks,routes,itinerari};
    }

    private void importItinerary(String unzipPath, String unzipName) throws JSONException, IOException {
        String jsonToSave = unzipName;

        // Keeps everything from the last "/", so this is the file name with a leading slash, such
        // as "/a.kmz". Only its last three characters choose the parser. A path without "/"
        // throws.
        String extension = unzipPath.substring(unzipPath.lastIndexOf("/"));

        toImportData = null;
        if (!extension.equals("")) {
            if ((extension.substring(extension.length() - 3).equals("kmz"))) {
                KmlManager kmlManager = new KmlManager(getActivity());
                toImportData = kmlManager.importDataFromKmz(unzipPath, extension);
                if(toImportData != null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.success_kmz), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_kmz), Toast.LENGTH_LONG).show();
                }
            } else if ((extension.substring(extension.length() - 3).equals("gpx"))) {
                GpxManager gpxManager = new GpxManager(getActivity());
                toImportData = gpxManager.importDataFromGpx(unzipPath, extension);
                if(toImportData != null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.success_gpx), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_gpx), Toast.LENGTH_LONG).show();
                }
            } else if((extension.substring(extension.length()-3).equals("kml"))){
                KmlManager kmlManager = new KmlManager(getActivity());
                toImportData = kmlManager.importDataFromKml(unzipPath, extension);
                if(toImportData == null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_kml), Toast.LENGTH_LONG).show();
                }
            }
            // The cache file is deleted whichever parser ran and whether or not parsing succeeded.
            File d = new File(unzipPath);
            Log.d("PROVA","deleting cache file"+d.toString());
            d.delete();
        }
        if (toImportData == null) return;   // nothing read: the parser has shown its error toast

        jsonToSave=jsonToSave.toString();
        String itineraryName="";
        String descrizione="";

        //Creo un nuovo oggetto che corrisponda alla struttura dell'itinerario
        Map<String, ArrayList> data = new HashMap<String, ArrayList>();

        //leggo il nome del file json
        try {
            JSONArray jsonObject=new JSONArray(jsonToSave);
            itineraryName=jsonObject.getJSONObject(0).getString("name");

            //controllo se esiste un itinerario con lo stesso nome salvato
            UserDatabaseHelper.UserDataCursor cursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
            cursor.moveToFirst();

            //all'interno controllo che non esista già quell'itinerario con lo stesso nome
            for(int i=0;i<cursor.getCount();i++){
                GCUserData tmp=cursor.getUserData();
                // Once a name has matched, later rows are compared against the changed name. An
                // existing itinerary with the same name is deleted and replaced, keeping its
                // description. Any other object with that name makes the new itinerary take a "
                // 01" suffix.
                if(tmp.getName().equals(itineraryName)){
                    if(tmp.getEntityType()==UserDatabaseHelper.ENTITY_TYPE_TRACK){//se è un track/itinerary
                        if(mTrackManager.getTrack(tmp.getId()).getIsTour()==1){
                            //se il track è un itinerario
                            checkTrack=mTrackManager.getTrack(tmp.getId());
                            descrizione=checkTrack.getDescription();
                            mTrackManager.deleteTrackById(checkTrack.getId());
                        }else{//aggiungo l'estensione al tracciato
                            itineraryName=itineraryName+" 01";
                        }
                    }else{//aggiungo l'estensione al tracciato
                        itineraryName=itineraryName+" 01";
                        descrizione="";
                    }
                }
                cursor.moveToNext();
            }

            // Only the first parsed track is stored, marked as a tour and carrying the JSON text.
            // Other parsed objects are not stored.
            Track itinerary = (Track)toImportData.get("track").get(0);
            itinerary.setName(itineraryName);
            itinerary.setIsTour(1);
            itinerary.setJsonstring(jsonToSave);

            if(descrizione.equals(""))
            itinerary.setDescription(getContext().getString(R.string.descrizione_default_itinerari));
            else
                itinerary.setDescription(descrizione);
            ArrayList al = new ArrayList();
            al.add(0,itinerary);

            data.put("track",al);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Runs storeImportedData on the calling thread, unlike startImportProcess. The zoom
            // that follows reads the KeyGeoList built by that call. If KeyGeoList is empty, the
            // box is all zeros.
            storeImportedData(data);
            calcoulateBoundingFromKeyPoints(true);
        }catch(Exception e){
            Log.e("PROVA",e.getMessage());
        }
    }

    /**
     * Markers come first, then tracks, then routes, joined with import_and. Itineraries are
     * reported only when the other three counts are zero. For example, 2 markers and 1 track give
     * found_objects + "2 " + markers + and + "1 " + track + import_message. If isLimit is set,
     * limit_message replaces import_message.
     */
    private String composeObjectsImportMessage(int markerToImport, int tracksToImport, int routeToImport, int itinerario, boolean isLimit){
        String messageReturned="";
        boolean messageCreationFailed = false;

        if(markerToImport>0){// poi+track
            messageReturned = String.format(getString(R.string.import_found_objects) + markerToImport+" ");

            if(markerToImport==1) {//poi+track
                messageReturned+=getString(R.string.import_marker);
            }else{//pois+track
                messageReturned+=getString(R.string.import_markers);
            }

            if(tracksToImport>0){
                messageReturned+=getString(R.string.import_and)+tracksToImport+" ";

                if(tracksToImport==1){//track
                    messageReturned+=getString(R.string.import_track);
                }else{//tracks
                    messageReturned+=getString(R.string.import_tracks);
                }
            }

            if(routeToImport>0){
                messageReturned+=getString(R.string.import_and)+routeToImport+" ";

                if(routeToImport==1){//route
                    messageReturned+=getString(R.string.import_route);
                }else{//route
                    messageReturned+=getString(R.string.import_routes);
                }
            }
        }else{//tracks+routes+ITINERARY
            if(tracksToImport>0){//track + route
                messageReturned = String.format(getString(R.string.import_found_objects) + tracksToImport+ " ");

                if(tracksToImport==1){//track
                    messageReturned+=getString(R.string.import_track);
                }else{//tracks
                    messageReturned+=getString(R.string.import_tracks);
                }

                if(routeToImport>0){
                    messageReturned+=getString(R.string.import_and)+routeToImport+" ";

                    if(routeToImport==1){//route
                        messageReturned+=getString(R.string.import_route);
                    }else{//routes
                        messageReturned+=getString(R.string.import_routes);
                    }
                }
            }else{//route+ITINERARY
                if(routeToImport>0){//route
                    messageReturned = String.format(getString(R.string.import_found_objects) + routeToImport+ " ");

                    if(routeToImport==1){//route
                        messageReturned+=getString(R.string.import_route);
                    }else{//routes
                        messageReturned+=getString(R.string.import_routes);
                    }
                }else {
                    if(itinerario>0){
                        messageReturned = String.format(getString(R.string.import_found_objects) + itinerario+ " ");

                        if(itinerario==1){//itinerario
                            messageReturned+=getString(R.string.import_itinerary);
                        }else{//itinerari
                            messageReturned+=getString(R.string.import_itineraries);
                        }
                    }else{
                        // No objects at all gives only the error text, plus limit_message if
                        // isLimit is set.
                        messageReturned= getString(R.string.import_error);
                        messageCreationFailed = true;
                    }
                }
            }
        }

        if(!messageCreationFailed && !isLimit)
            messageReturned+=getString(R.string.import_message);

        if(isLimit)//in caso di sforamento del limite
            messageReturned+=getString(R.string.limit_message);

        return messageReturned;
    }
    /**
     * This method takes the obtained data from file parsing and insert it into the database;
     * so when finished, all the user data saved in the archive are persistent.
     *
     * @param toImportData Is the struct containing all the user data (tracks, routes and markers)
     *                     saved in the archive.
     */
    private void storeImportedData(Map<String, ArrayList> toImportData) {

        // Tracks are stored first, so that with exactly one track its id exists when markers are
        // linked to it. UI work is posted with runOnUiThread because this method runs on the
        // import thread.
        long startCreationTime = Calendar.getInstance().getTimeInMillis();

        KeyGeoList = new ArrayList<myGeoPoint>();

        //inserisco i tracciati nel DB
        boolean singleStoredTrack = false;
        Track singleTrack = null;
        if (toImportData.containsKey("track")) {
            long startCreationTimeTracks = Calendar.getInstance().getTimeInMillis();

            if (toImportData.get("track").size() == 1) {
                singleStoredTrack = true;
            } else {
                singleStoredTrack = false;
            }

            //salvo ogni singolo tracciato
            for (int i = 0; i < toImportData.get("track").size(); i++) {
                singleTrack = (Track) toImportData.get("track").get(i);

                // This is the last point index. With no points it is -1, so no end point is added.
                int indexSave = singleTrack.getImportedTrackPoints().size() - 1;//indice del punto del tracciato da segnare come rilevante
                //cerco di modificare il nome del track se esiste già
                int cont = 1;
                String nameTrack = singleTrack.getName();

                // Tries the name, then name#1, name#2 and so on, up to name#999. The suffix is
                // always added to the saved base name, so "x#1" is followed by "x#2", not "x#1#2".
                // After 999 tries the last name tried is inserted without another check.
                while (true && cont < 1000) {
                    UserDatabaseHelper.TrackCursor cursorTrack =
                            UserDatabaseHelper.get(getActivity()).queryTrackByName(singleTrack.getName());
                    if (cursorTrack.getCount() <= 0) {
                        cursorTrack.close();
                        break;
                    }

                    //aggiungo un valore "#n" al nome
                    singleTrack.setName(nameTrack + "#" + cont);
                    cont++;
                    cursorTrack.close();
                }
                long trackId = UserDatabaseHelper.get(getActivity()).insertTrack(singleTrack);

                singleTrack.setId(trackId);

                //Disegno il track sulla mappa
                TrackOverlay trackOverlay = new TrackOverlay(mMapView, singleTrack);
                trackOverlay.setStrokeColor(singleTrack.getColorAndroid());

                List<myGeoPoint> pointsTrack = trackOverlay.getPoints();

                Timestamp startDate = singleTrack.getStartDate();
                Timestamp endDate = singleTrack.getEndDate();

                long startTime = Calendar.getInstance().getTimeInMillis();
                if(startDate!=null){
                    startTime=startDate.getTime();
                }

                int millisIntervall;
                // The recorded span is spread evenly only when both dates exist and are more than
                // 10 s apart. For example, 3,600,000 ms over 720 points gives 5000 ms per point.
                // Otherwise each repaired point is 5000 ms after the one before.
                if(startDate!=null && endDate!=null && (endDate.getTime() - startDate.getTime()) > 10000){
                    millisIntervall = (int) ((endDate.getTime() - startDate.getTime()) / singleTrack.getImportedTrackPoints().size());
                }else{
                    millisIntervall = 5000;
                }

                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

                for (int j = 0; j < singleTrack.getImportedTrackPoints().size(); j++) {
                    TrackPoint tmp = singleTrack.getImportedTrackPoints().get(j);

                    // Imported times are forced to never decrease. The first point keeps its own
                    // time if it is above zero; otherwise it takes startTime, which is the track
                    // start date or, without one, the current time. A later point that is earlier
                    // than the running time gets running time plus millisIntervall. For example,
                    // times 100, 0, 0, 300 with an interval of 50 become 100, 150, 200, 300.
                    if(j==0){
                        if(tmp.getTime()>0){
                            startTime=tmp.getTime();
                        }else{
                            tmp.setTime(startTime);
                        }
                    }else{
                        Log.d("MapFragmentClass", "TimeDebug: trackpointtime" + df.format(tmp.getCreationDate()));

                        if(tmp.getTime()<startTime){
                            startTime+=millisIntervall;
                            tmp.setTime(startTime);
                            Log.d("MapFragmentClass", "TimeDebug: trackpointtime changed to " + df.format(tmp.getCreationDate()));
                        }else{
                            startTime=tmp.getTime();
                        }
                    }

                    // Only points that addNewPointForImport accepts are drawn. The zoom points
                    // below are taken from the first and last imported points either way.
                    if (singleTrack.addNewPointForImport(tmp, true)) {
                        pointsTrack.add(new myGeoPoint(tmp));//per disegnare
                    }

                    //primo e ultimo punto per lo zoom
                    if (j == 0 || j == indexSave) {
                        // Latitude and longitude are scaled by 1E6 and truncated to int. For
                        // example, 45.1234567 becomes 45123456.
                        KeyGeoList.add(new myGeoPoint((int) (tmp.getLatitude() * 1E6), (int) (tmp.getLongitude() * 1E6)));
                    }


                    // Reaches at most 100*(n-1)/n, such as 99 with 100 points. It is overwritten
                    // for each track and shown only when the import holds a single track.
                    importedPercentage = ((100 * j) / (singleTrack.getImportedTrackPoints().size()));
                }
                // Details are recalculated after all points are added. The flag is then cleared so
                // they are not recalculated again.
                if(singleTrack.getCalculateImportedData()){
                    UserDatabaseHelper.get(getActivity()).updateTrackDetails(singleTrack);

                    singleTrack.setCalculateImportedData(false);//per non ricalcolare ulteriormente
                }
                // Counters move only for large imports. They are read by the progress poll on the
                // main thread.
                if (bigArchive)
                    tracksImported++;

                trackOverlay.setPoints(pointsTrack);
            }
        }

        if (toImportData.containsKey("route")) {
            for (int i = 0; i < toImportData.get("route").size(); i++) {
                RouteData myRoute = (RouteData) toImportData.get("route").get(i);
                //cerco di modificare il nome della route se esiste già
                int cont = 1;
                String nameRoute = myRoute.getName();
                while (true && cont < 1000) {
                    UserDatabaseHelper.RouteDataCursor cursor =
                            UserDatabaseHelper.get(getActivity()).queryRouteDataByName(myRoute.getName());
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        break;
                    }
                    //aggiungo un valore "#n" al nome
                    myRoute.setName(nameRoute + "#" + cont);
                    cont++;
                    cursor.close();
                }

                //velocità e consumo medi segnati come non validi
                myRoute.setAverageSpeed(-1.0F);
                myRoute.setAverageFuel(-1.0F);

                long id = UserDatabaseHelper.get(getActivity()).insertRouteData(myRoute);
                myRoute.setId(id);

                //inserisco i suoi gc marker
                if (myRoute.getImportedRoutePoints() != null) {
                    for (int j = 0; j < myRoute.getImportedRoutePoints().size(); j++) {

                        RouteTrackPoint currentPoint = myRoute.getImportedRoutePoints().get(j);

                        myGeoPoint myPoint = new myGeoPoint(currentPoint.getLatitude(), currentPoint.getLongitude(),
                                currentPoint.getAltitude());


                        // Each route point becomes its own marker, joined to the route through a
                        // belong-to row and the route's item list.
                        GCMarkerData currentMarker = mMarkerManager.createNewRouteStopData(myPoint);

                        currentMarker.setColor(myRoute.getColor());
                        currentMarker.setName(currentPoint.getName());

                        //inserisco il gc marker
                        long insertedMarker = UserDatabaseHelper.get(getActivity()).insertMarker(currentMarker);

                        //inserisco relazione con la route
                        UserDatabaseHelper.get(getActivity()).insertMissingBelongTo(insertedMarker, myRoute.getId());

                        //aggiorno lista della route
                        myRoute.addListOfItem(insertedMarker);

                        //per disegnare
                        KeyGeoList.add(new myGeoPoint((int) (currentPoint.getLatitude() * 1E6), (int) (currentPoint.getLongitude() * 1E6)));
                    }

                }

                if (bigArchive)
                    routeImported++;

                // GCRoute is built on the UI thread, and the route's recalculated info is written
                // back to the database there.
                final RouteData myFinalRoute = myRoute;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GCRoute route = new GCRoute(getActivity(), mMapView, myFinalRoute);

                        route.initialize();

                        if(myFinalRoute.getCalculateImportedData()){
                            route.updateRouteInfo();

                            //aggiorno i dati della route nel db
                            UserDatabaseHelper.get(getActivity()).updateRouteData(route.getRouteData());
                            myFinalRoute.setCalculateImportedData(false);
                        }
                    }
                });

            }
        }

        if (toImportData.containsKey("marker")) {
            //metto i marker nel database
            for (int i = 0; i < toImportData.get("marker").size(); i++) {

                GCMarkerData marker = (GCMarkerData) toImportData.get("marker").get(i);
                int cont = 1;
                String nameMarker = marker.getName();
                while (true && cont < 1000) {
                    UserDatabaseHelper.MarkerCursor cursor =
                            UserDatabaseHelper.get(getActivity()).queryMarkerByName(marker.getName());
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        break;
                    }
                    //aggiungo un valore "#n" al nome
                    marker.setName(nameMarker + "#" + cont);
                    cont++;
                    cursor.close();
                }

                String nomeImmagine = marker.getImageName();
                if (nomeImmagine != null) {
                    String sourceFolder = MobileAppConstants.dirSHARING + "/extractFolder/files";
                    String destFolder = String.valueOf(MobileAppConstants.dirMarkersImages);
                    String sourcePath = sourceFolder + "/" + nomeImmagine;
                    String destPath = destFolder + "/" + nomeImmagine;
                    // Both paths are canonicalised first, so an image name containing ".." or
                    // links cannot copy from or to outside the extract and image folders.
                    if (isInsideFolder(sourceFolder, sourcePath) && isInsideFolder(destFolder, destPath)) {
                        Utility.copyImageFile(sourcePath, destPath);
                    } else {
                        Log.e("MapFragmentClass", "Image name outside of its folder: " + nomeImmagine);
                    }
                }
                // A marker is linked to the track only when exactly one track was imported. The
                // belong-to link is set before insert, and the track's item list is updated after
                // insert because it needs markerId.
                if (singleStoredTrack && singleTrack != null)
                    marker.addBelongTo(singleTrack.getId());

                long markerId = UserDatabaseHelper.get(getActivity()).insertMarker(marker);

                marker.setId(markerId);

                if (singleStoredTrack && singleTrack != null) {
                    singleTrack.addListOfItem(markerId);
                }
                if (bigArchive)
                    markerImported++;
                //per disegnare
                KeyGeoList.add(new myGeoPoint((int) (marker.getLatitude() * 1E6), (int) (marker.getLongitude() * 1E6)));
            }
        }


        // bigArchive is cleared before importInProgress, so the next poll hides the layout and
        // resets the counters, then stops and zooms.
        bigArchive = false;
        importInProgress = false;
        //pulisci la cartella
        clearUsedFile(mImportFilePaths);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                //disegna i marker, le tracce e le routes
                mMarkerManager.drawAllMarkers();
                mTrackManager.drawAllTracks();
                mRouteManager.drawAllRoutes();
            }
        });
    }


    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps "/a/files2" from counting as inside "/a/files". The
            // folder itself is never inside itself. An IOException counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void calcoulateBoundingFromKeyPoints(boolean bounding) {
        //se sono stati inseriti dei marker o delle tracce
        double lMax = 0, lonMax = 0, lMin = 0, lonMin = 0;

        // The first point sets both bounds, so a latitude that raises the maximum cannot also be
        // below the minimum, and the else branches lose nothing. The same holds for longitude.
        for (int i = 0; i < KeyGeoList.size(); i++) {
            myGeoPoint myPoint = KeyGeoList.get(i);
            if (i == 0) {
                lMax = myPoint.getLatitude();//massima latitudine
                lMin = myPoint.getLatitude();//minima latitudine
                lonMin = myPoint.getLongitude();//minima longitudine
                lonMax = myPoint.getLongitude();//massima longitudine
            } else {
                if (myPoint.getLatitude() > lMax) {
                    lMax = myPoint.getLatitude();
                } else {
                    if (myPoint.getLatitude() < lMin) {
                        lMin = myPoint.getLatitude();
                    }
                }

                if (myPoint.getLongitude() < lonMin) {
                    lonMin = myPoint.getLongitude();
                } else {
                    if (myPoint.getLongitude() > lonMax) {
                        lonMax = myPoint.getLongitude();
                    }
                }
            }
        }
        if (bounding) {
            // Arguments are latitude max, longitude max, latitude min, longitude min.
            myBoundingBox bb = new myBoundingBox(lMax, lonMax, lMin, lonMin);
            mMapView.zoomToBoundingBox(bb);
        }
    }
    //thread per l'import
    private void startImportThread(final Map<String, ArrayList> toImportData) {
        mInternalTaskImport = new Thread(new Runnable() {
            @Override
            public void run() {
                storeImportedData(toImportData);
            }
        });
        mInternalTaskImport.start();
    }


    private void initImportLayout() {
        importedPercentage = 0;
        if (bigArchive) {
            mImportLayout.setVisibility(View.VISIBLE);
            mImportTitle.setText(getContext().getString(R.string.import_progress_title));
            mImportMessage.setText(getContext().getString(R.string.import_progress_message));
            mProgressTrack.setProgress(0);
            mProgressTrack.setMax(tracksToImport+markerToImport+routeToImport);
            // With a single object the bar runs from 0 to 100, and updateStorageInfo fills it with
            // a percentage or a fixed 50 instead of an object count.
            if(tracksToImport+markerToImport+routeToImport==1){//altrimenti sarebbe 0/1
                mProgressTrack.setMax(100);
            }
        }
        // The task posts itself again and then removes itself once importInProgress is false. That
        // last run still calls updateStorageInfo, which zooms to the imported points before
        // polling stops.
        final Runnable update = new Runnable() {
            public void run() {
                updateStorageInfo();
                mStoringDataHandler.postDelayed(this, 200);
                if (!importInProgress)
                    mStoringDataHandler.removeCallbacks(this);
            }
        };
        mStoringDataHandler.postDelayed(update, 200);
    }

    /**
     * Uses the same 200 ms self-reposting poll as imports, hiding the layout once TrackManager
     * reports that trimming is over.
     */
    private void initImportLayoutForTrackTrim(){
        importedPercentage = 0;
        mImportLayout.setVisibility(View.VISIBLE);
        mImportTitle.setText(getContext().getString(R.string.import_progress_title_trim_track));
        mImportMessage.setText(getContext().getString(R.string.import_progress_message));
        mProgressTrack.setProgress(0);
        mProgressTrack.setMax(100);
        final Runnable update=new Runnable() {
            public void run() {
                mProgressTrack.setProgress(TrackManager.get().getTrackTrimProgress());
                mStoringDataHandler.postDelayed(this, 200);
                if (!TrackManager.get().isTrimmingTrack()) {
                    mStoringDataHandler.removeCallbacks(this);
                    mImportLayout.setVisibility(View.GONE);
                }
            }
        };
        mStoringDataHandler.postDelayed(update, 200);


    }

    private void updateStorageInfo() {
        if (!bigArchive) {
            mImportLayout.setVisibility(View.GONE);
            tracksImported = 0;
            markerImported = 0;
            routeImported = 0;
        } else{
            mProgressTrack.setProgress(tracksImported+markerImported+routeImported);
            // With a single object, a track shows its point percentage, while a marker or route
            // shows a fixed 50 until done.
            if(markerToImport+tracksToImport+routeToImport==1){
                if(tracksToImport==1){//se c'è una singola traccia
                    mProgressTrack.setProgress(importedPercentage);
                }else{
                    mProgressTrack.setProgress(50);//a metà del caricamento
                }
            }
        }

        // After an import, a single point only re-centres the map, and several points fit the map
        // to their bounds.
        if(!importInProgress && KeyGeoList!=null){//se devo fare zoom sui punti appena importati
            if(KeyGeoList.size()==1)//zoom solo se centro
                mMapView.setMapCenter(KeyGeoList.get(0),true);
            else if(KeyGeoList.size()>1)
                calcoulateBoundingFromKeyPoints(true);
        }
    }

    private void updateScaleValue() {

        if (mMapView.isReady()) {
            mMapView.getMapZoomLevel();
            // Distance covered by the scale button's height at the centre of the screen
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int gcScaleHeight = mButtonScale.getHeight();
            // Measures the ground distance between two screen points centred on the display, as
            // far apart vertically as the scale button is tall. For example, a 200 px button gives
            // points at h/2-100 and h/2+100. Display metrics are used, not the map view's size.
            double distance = mMapView.fromPixels(width / 2, height / 2 - gcScaleHeight / 2).distanceTo(mMapView.fromPixels(width / 2, height / 2 + gcScaleHeight / 2));
            Log.i("MapFragmentClass", "New SCALE: " + distance);
            mScaleText.setText(Utility.spannableStringForUnits(Utility.distanceString(distance, false), getContext()));
        }
    }

	/**
	 * Redraws non-navigating routes only when the zoom crosses between 11 or less and above 11.
	 * For example, 11 to 12 redraws and 12 to 13 does not.
	 */
	public void onZoomChanged() {
		// Calcola il livello di zoom attuale sulla mappa
		int nowZoomLevel = mMapView.getMapZoomLevel();

		// Misura il tempo iniziale 
		long startTime = System.nanoTime();
		int substitutionLevelThreshold = mPrefs.getInt("zoomLevel", 3);

		// calcola quale sia il bounding box della mappa
		mMapView.getBoundingBox();
		//calcola se questo zoom dove fa partire i layer
		boolean isNowAboveThreshold = false;
		// The threshold is the fixed 11. The preference value read above does not take part in
		// this test.
		if (nowZoomLevel > 11) {
			isNowAboveThreshold = true; 
		}

		// Update the flag before the loop so the next call compares against the new side.
		if (isCurrentlyAboveThreshold != isNowAboveThreshold) {
			Log.d("MapFragmentClass", "isCurrentlyAboveThreshold: " + isCurrentlyAboveThreshold + " isNowAboveThreshold: " + isNowAboveThreshold + " disegno livello zoom: " + nowZoomLevel);
			isCurrentlyAboveThreshold = isNowAboveThreshold;
			// Routes being navigated are skipped and keep their current drawing.
			for (GCRoute route : mRouteManager.getLoadedRoutes()) {
				// Controlla se la rotta non è in navigazione
				if (!route.isNavigating()) {
					// Disegna la rotta
					route.draw();
				}
			}
		}
		else
			Log.d("MapFragmentClass", "isCurrentlyAboveThreshold: " + isCurrentlyAboveThreshold + " isNowAboveThreshold: " + isNowAboveThreshold + " non disegno  livello zoom: " + nowZoomLevel);

		lastZoomLevel = nowZoomLevel;
		// Misura il tempo finale
		long endTime = System.nanoTime();
		// Nanoseconds to whole milliseconds, truncated. For example, 2,500,000 ns logs as 2 ms.
		long duration = (endTime - startTime) / 1000000;

		// Log del tempo impiegato
		Log.d("MapFragmentClass", "Total time to draw all routes: " + duration + " ms");
	}
	
	/**
	 * Handles every tile that is both selected and blocked for in-app purchase. Such a tile is
	 * deselected only after a purchase is started. If the manager is not ready, the tile stays
	 * selected and nothing is shown. Without network, one alert is shown for each such tile.
	 */
	private void tryInAppPurchase (){
		Log.i("MapFragmentClass", "Now I should start the purchase");			

		for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {

			if(gecTile.isSelected() && gecTile.isBlockedForInApp()){

				if(NetworkStatusReceiver.isNetworkAvailable()){ 
					// Check if initialization was successful
					if(mInAppManager.isInAppManagerReady()) {
						//inviare una richiesta di acquisto O lista di acquisto poi fare tutto
						mInAppManager.tryPurchase(gecTile.getInApps());
						// update selected state  
						gecTile.setSelected(false);

						// The extra carries the tile's comma-separated in-app list so the product
						// screen can show the matching offers.
						Intent offerActivity = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
						offerActivity.putExtra("com.ixvimex.iabbilling.products_list_string", gecTile.getInApps());
						mMapView.getContext().startActivity(offerActivity);

					}
				}
				else {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
					builder1.setMessage(R.string.network_alert_message)
					.setTitle(R.string.network_alert_title)
					.setIcon(R.drawable.icon);
					builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							return;
						}
					});

					//Create and display the warning dialog
					AlertDialog dialog1 = builder1.create();
					dialog1.show();
				}
			}
		}
	}  
		
/**
 * Gathers the in-app ids of all grid tiles, selected or not, into one comma-separated list with
 * repeats dropped. For example, "a,b" and "b,c" give "a,b,c". The first non-null list is copied as
 * it stands.
 */
private void tryInAppPurchaseInView (){
	
	Log.i("MapFragmentClass", "Now I should start the purchase");			

	//crea una stringa per salvare gli inapp
	String inapps="";
	//ogni volta che c'è un inapp e nn è presente nella stringa aggiunge .. la prima volta la mette...
	for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {

		if(gecTile.getInApps()!=null) {
			if(inapps.equals("")){
				inapps= gecTile.getInApps();
				continue;
			}
			String[] appstocheck=gecTile.getInApps().split(",");
			//se già nella stringa nn aggiunge nulla
			for(int k=0; k < appstocheck.length; k++){
				if (!inapps.contains(appstocheck[k]))
				   inapps=inapps+","+appstocheck[k];

			}
		}
	}
			// Network is checked once, after the whole list is built, so only one alert can appear
			// here.
			if(NetworkStatusReceiver.isNetworkAvailable()){ 
				// Check if initialization was successful
				if(mInAppManager.isInAppManagerReady()) {
					//inviare una richiesta di acquisto O lista di acquisto poi fare tutto
					mInAppManager.tryPurchase(inapps);
					Intent offerActivity = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
					offerActivity.putExtra("com.ixvimex.iabbilling.products_list_string", inapps);
					mMapView.getContext().startActivity(offerActivity);

				}
			}
			else {

				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
				builder1.setMessage(R.string.network_alert_message)
				.setTitle(R.string.network_alert_title)
				.setIcon(R.drawable.icon);
				builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						return;
					}
				});

				//Create and display the warning dialog
				AlertDialog dialog1 = builder1.create();
				dialog1.show();
			}

}

	/**
	 * Does nothing when the in-app manager is not ready. The pro offer screen opens only from the
	 * listener, after the product list has been updated. The network check happens at that point,
	 * not before the purchase request.
	 */
	private void tryProPurchase (){
		Log.i("MapFragmentClass", "DBGSAT Now I should start the purchase of pro");			

		// Check if initialization was successful
		if(mInAppManager.isInAppManagerReady()) {
			//inviare una richiesta di acquisto / O lista di acquisto poi fare tutto
			mInAppManager.tryPurchase("ProVersion");  

			// This replaces whatever listener the shared InAppManager held before.
			InAppManager.get().setPurchasableProductsListener(new InAppManager.PurchasableProductsListener() {
				public void OnPurchasableProductListUpdated() {
					LinkedList purchasableProducts = InAppManager.get().getPurchasableProduct();  
					Log.i("Test inapp pro", " Found: " + purchasableProducts.size() + " title to purchase");

					// An empty product list shows an alert and never opens the offer screen.
					if(purchasableProducts.size() <= 0) {
						//ALERT NON TROVA PRODOTTI ATTESI
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setMessage("Not found pro version available for purchase")
						.setTitle(R.string.network_alert_title)
						.setIcon(R.drawable.icon);
						builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								return;
							}
						});

						//Create and display the warning dialog
						AlertDialog dialog1 = builder1.create();
						dialog1.show();
					} else {
						if(NetworkStatusReceiver.isNetworkAvailable()){
							Intent offerActivity = new Intent(getActivity(), com.ixvimex.GCOfferProActivity.class);
							startActivity(offerActivity);
						}
						else {
							AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
							builder1.setMessage(R.string.network_alert_message)
							.setTitle(R.string.network_alert_title)
							.setIcon(R.drawable.icon);
							builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User clicked OK button
									return;
								}
							});

							//Create and display the warning dialog
							AlertDialog dialog1 = builder1.create();
							dialog1.show();
						}
					}
				}
			});
		}		
	}  

	/**
	 * useScreen must not be null, because equals is called on it. Only the exact value
	 * "Gec_Message_exceededTilenumber" gets the tile-data text and the purchase and cancel
	 * buttons. Any other value gets the user-data text and a plain OK button.
	 */
	private void tryLitePurchase(String useScreen){

		AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());
		warningDialog.setIcon(R.drawable.icon);
		String message =""; 
		if (useScreen.equals("Gec_Message_exceededTilenumber")) 
			message = getActivity().getResources().getString(R.string.liteversion_limitation_tiledata);
		else
			message = getActivity().getResources().getString(R.string.liteversion_limitation_userdata);

		message += " \n\n " + getActivity().getResources().getString(R.string.liteversion_description);
		message += " \n\n\n";
		warningDialog.setMessage(message).setTitle(R.string.liteversion_title);

		if (useScreen.equals("Gec_Message_exceededTilenumber")) {
		warningDialog.setPositiveButton(R.string.liteversion_warning_gotolist, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				MapFragment.this.tryInAppPurchase();
			}
		});

		// Cancel clears only tiles that are selected and blocked for in-app. Other selections stay
		// as they are.
		warningDialog.setNegativeButton(R.string.liteversion_warning_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked CANCEL button
				//DESELEZIONA LE MAPPE
				for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {
					if(gecTile.isSelected() && gecTile.isBlockedForInApp()){
						gecTile.setSelected(false);
					}
				}
			}
		});
		} else {
			warningDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		AlertDialog warningDialog2 = warningDialog.create();
		warningDialog2.show();
	}

	public static int getNumberOfSelectedTiles() {
		return mNumberOfSelectedTiles;
	}

	/**
	 * Decoded resource bitmaps can't be drawn on, so a mutable ARGB_8888 copy is made for the
	 * Canvas.
	 */
	public BitmapDrawable writeUpdatesOnDrawable(int drawableId, String text){

		Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// 11 scaled pixels, so the badge text follows the user's font size setting.
		paint.setTextSize(11 * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
		paint.setFakeBoldText(true);

		Canvas canvas = new Canvas(bm);
		// the text is placed in the upper right area of the bitmap
		canvas.drawText(text, (float) ((bm.getWidth())/1.4), (float) ((bm.getHeight())/3.5), paint); 
		return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bm);
	}

	// if already downloaded tiles exist it shows down load icon and number
	private void setButtonGrid() {
		// Set drawable for the Grid button and text for GridButton
		// first check number of tiles updated
		mNumOfTilesToUpdate = GECTileManager.getNumberOfTilesToUpdate();
		// Pending tile updates take priority over background downloads. Only when neither exists
		// is the plain icon shown.
		if(mNumOfTilesToUpdate > 0){
			int idDrawable = getResources().getIdentifier("download2", "drawable", getActivity().getPackageName());
			BitmapDrawable image;
			// The badge holds at most two characters, so counts above 9 show as "9+".
			if(mNumOfTilesToUpdate > 9)
				image = writeUpdatesOnDrawable(idDrawable, "9+");
			else
				image = writeUpdatesOnDrawable(idDrawable, String.valueOf( mNumOfTilesToUpdate));
			// Badge images fill the button with no padding. The plain icon below gets 5dp on each
			// side.
			mButtonGrid.setPadding(0, 0, 0,0);
			mButtonGrid.setImageDrawable(image);
		} else{
			if(TileToDownload.numberOfTilesDownloadedInBackground() > 0){
				int idDrawable = getResources().getIdentifier("download3", "drawable", getActivity().getPackageName());
				BitmapDrawable image;
				if(TileToDownload.numberOfTilesDownloadedInBackground() > 9)
					image = writeUpdatesOnDrawable(idDrawable, "9+");
				else
					image = writeUpdatesOnDrawable(idDrawable, String.valueOf(TileToDownload.numberOfTilesDownloadedInBackground()));
				mButtonGrid.setPadding(0, 0, 0,0);
				mButtonGrid.setImageDrawable(image);
			} else {// otherwise sets the default download icon
				mButtonGrid.setImageResource(getResources().getIdentifier("icon_download_maps", "drawable", getActivity().getPackageName()));	
				int padding = PictureUtility.dp2px(getContext(), 5);
				mButtonGrid.setPadding(padding, padding, padding, padding);
			}			
		}

		// Start animation if progress is > 0 and tiles are in download
		// START THE ANIMATION
		if ( mProgressBar.getProgress() > 0 && TileToDownload.listOfTilesInDownload().size() > 0 && mButtonGrid.getAnimation() == null) {
			// The animation repeats in restart mode, so each 1000 ms cycle jumps back to fully
			// visible.
			Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
			animation.setRepeatCount(Animation.INFINITE); // repeat animation (zero means once)
			animation.setDuration(1000); // duration of animation in ms
			mButtonGrid.startAnimation(animation);
			Log.d("TILE2.0", "mButtonGrid START Download");

		} else {
			// STOP THE ANIMATION
			if (TileToDownload.listOfTilesInDownload().size() == 0 && mButtonGrid.getAnimation() != null)
				mButtonGrid.clearAnimation();
			Log.d("TILE2.0", "mButtonGrid STOP Download");
		}
	}

	/**
	 * mGPSStatus 0 means off, 1 means tracking with the rotation selector hidden, and 2 means
	 * tracking with rotation. Nothing runs while the fragment is detached, so no preferences are
	 * saved and the map view is not updated.
	 */
	private void refreshGPSStatus() {

		if (getActivity() != null) {
			if (mGPSStatus == 1) {
				mCenterGPSButton.setImageResource(R.drawable.gps_freccia);
				mCenterGPSButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
				mCenterGPSButton.setBackgroundResource(getActivity().getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
				// check if textview to show speed and status is visible
				if (mGPSInfoText.getVisibility() != View.VISIBLE) {
					mGPSInfoText.setVisibility(View.VISIBLE);
					mLayoutGPSInfo.setVisibility(View.VISIBLE);
					mImageGPSInfo.setVisibility(View.VISIBLE);
				}
				// the rotation selector is hidden in this mode
				m_ll_rotdir.setVisibility(View.INVISIBLE);
				showGPSStatusInfo();
			} else if(mGPSStatus == 2) {
				mCenterGPSButton.setBackgroundResource(R.drawable.icon_bg_shadow_active);
				mCenterGPSButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

				LinearLayout ll_rotdir=  m_ll_rotdir;

				// Without a heading source, the compass mode can't be used, so rotation is forced
				// to mode 1 and the selector is hidden.
				if (mOrientationProvider.isHeadingPossible()==false) {
					ll_rotdir.setVisibility(View.INVISIBLE);

					mRotationMode=1;
				}
				else{
					// The selector follows the center button, so it stays hidden whenever that
					// button is hidden.
					ll_rotdir.setVisibility(mCenterGPSButton.getVisibility());
				}
				if (mRotationMode==0) {
					m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview) );
					m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected) );
					m_tv_rotgps.setTextColor(this.getResources().getColor(R.color.background_help));
					m_tv_rotcompass.setTextColor(this.getResources().getColor(R.color.white));
					mCenterGPSButton.setImageResource(R.drawable.trackingheading );
				}
				else {
					m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview) );
					m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected) );
					m_tv_rotcompass.setTextColor(this.getResources().getColor(R.color.background_help));
					m_tv_rotgps.setTextColor(this.getResources().getColor(R.color.white));
					mCenterGPSButton.setImageResource(R.drawable.trackingheading2 );
				}

				// check if textview to show speed and status is visible
				if (mGPSInfoText.getVisibility() != View.VISIBLE) {
					mGPSInfoText.setVisibility(View.VISIBLE);
					mLayoutGPSInfo.setVisibility(View.VISIBLE);
					mImageGPSInfo.setVisibility(View.VISIBLE);
				}
				showGPSStatusInfo();
			} else if (mGPSStatus == 0) {

				String PACKAGE_NAME = getActivity().getPackageName();

				int idDrawable = getResources().getIdentifier("tracking_a", "drawable", PACKAGE_NAME);

				if (mCenterGPSButton != null) {
					mCenterGPSButton.setImageResource(R.drawable.icon_gps_off_new); 
					mCenterGPSButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
					mCenterGPSButton.setBackgroundResource(R.drawable.icon_bg_shadow);
					m_ll_rotdir.setVisibility(View.INVISIBLE);
				}
			}
			// The compass runs only in rotating tracking with compass heading. Every other state
			// turns it off.
			if (mGPSStatus == 2 && mRotationMode == 0) {
				enableCompass(true);
			}
			else
				enableCompass(false);
			
			// Saved before the map view is told, so the stored state matches what the map is set
			// to.
			mPrefs.edit().putInt("RotationMode",  mRotationMode).apply();
			mPrefs.edit().putInt("gpsStatus", mGPSStatus).apply();

			mMapView.setUserTrackingMode(mGPSStatus,mRotationMode);
		}
	}


	/**
	 * Manages requesting of the GPS permission through the permission
	 * request dialog.
	 */
	private void requestGPSPermission() {

		// The rationale dialog appears only when the system says it should. Deny leaves GPS off,
		// and the result of either request comes back under REQUEST_GPS.
		Log.i("MapFragmentClass", "GPS permission has NOT been granted. Requesting permission.");

		// BEGIN_INCLUDE(gps_permission_request)
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)) {							
			Log.i("MapFragmentClass", "Displaying gps permission rationale to provide additional context.");			
			// Display a dialog with rationale.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(R.string.permissions_gps_rationale)
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					//SE IL DEVICE è T71 LANCIA LA RICHIESTA DEI PERMESSI DI BACKGROUND E FOREGROUND
					if (Build.MODEL.equalsIgnoreCase("T71")) {
						String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_BACKGROUND_LOCATION };
						requestPermissions(permissions, REQUEST_GPS);
						Log.d("MapFragmentClass", "T71 : Request permission");
					}
					else
						if(android.os.Build.VERSION.SDK_INT != 29 ){
							requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },  REQUEST_GPS);
						}
						else
							requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },REQUEST_GPS);
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					// Not initialize the gps 
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
			// END_INCLUDE(gps_permission_request)
		} else {
			// GPS permission has not been granted yet. Request it directly.
			//SE IL DEVICE è T71 LANCIA LA RICHIESTA DEI PERMESSI DI BACKGROUND E FOREGROUND
			if (Build.MODEL.equalsIgnoreCase("T71")) {
				String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_BACKGROUND_LOCATION };
				requestPermissions(permissions, REQUEST_GPS);
				Log.d("MapFragmentClass", "T71 : Request permission");
			}
			else
				if(android.os.Build.VERSION.SDK_INT != 29 ){
					requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_GPS);
				}
				else
					requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },REQUEST_GPS);
		}
	}

	/**
	 * Manages requesting of the notification permission through the permission
	 * request dialog.
	 */
	private void requestServicePermission() {

		Log.i("MapFragmentClass", "Service permission has NOT been granted. Requesting permission.");

		// The rationale branch has no API level check. A direct request happens only on API 33 and
		// up, where POST_NOTIFICATIONS is a runtime permission. Below that, this branch asks for
		// nothing.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.POST_NOTIFICATIONS)) {			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage("Permissions of using the notification is required for the correct use of the app")
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS };

					requestPermissions(permissions, REQUEST_SERVICE);
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
		} else {
			//SE IL SISTEMA OPERATIVO LO RICHIEDE LANCIA LA RICHIESTA DEI PERMESSI
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
				String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS };
				requestPermissions(permissions, REQUEST_SERVICE);
			}
		}
	}

	/**
	 * Manages requesting of the camera permissions through the permission
	 * request dialog.
	 */
	private void requestCameraPermission() {

		Log.i("MapFragmentClass", "CAMERA permission has NOT been granted. Requesting permission.");

		// BEGIN_INCLUDE(camera_permission_request)
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.CAMERA)  || (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)&&android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) ) {			
			Log.i("MapFragmentClass", "Displaying camera permission rationale to provide additional context.");			
			// Display a dialog with rationale.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(R.string.permissions_camera_rationale)
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					//SE DEVICE è E SISTEMA OPERATIVO LANCIA LA RICHIESTA DEI PERMESSI
					if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q ) {
						String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
						requestPermissions(permissions, REQUEST_CAMERA);
					}				
					else{           
						String[] permissions = new String[] {Manifest.permission.CAMERA };
						requestPermissions(permissions, REQUEST_CAMERA);
					}
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
			// END_INCLUDE(camera_permission_request)
		} else {
			// Camera permission has not been granted yet. Request it directly.
			//SE DEVICE è E SISTEMA OPERATIVO LANCIA LA RICHIESTA DEI PERMESSI
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q ) {
				String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
				requestPermissions(permissions, REQUEST_CAMERA);
			}
			else{
				String[] permissions = new String[] {Manifest.permission.CAMERA };
				requestPermissions(permissions, REQUEST_CAMERA);
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The foreground and background GPS branches behave the same: a granted (first) result
        // starts location updates, anything else sets mGPSStatus to 0.
        if (requestCode == REQUEST_GPS) {
            // Received permission result for GPS permission.
            Log.i("MapFragmentClass", "Received response for GPS permission request.");

            // Check if the fine location permission (first, also on T71) has been granted
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // GPS permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "GPS permission has now been granted. Showing preview.");
                // Only 0 is raised to 1, so a grant never lowers a higher status such as 2, which
                // unHideButtons uses to show m_ll_rotdir.
                if (mGPSStatus == 0) {
                    mGPSStatus = 1;
                }
                initLocationManager();
            } else {
                // Any denial, or an empty result array, resets the status to 0.
                mGPSStatus = 0;
                Log.i("MapFragmentClass", "GPS permission was NOT granted.");
            }
            // Runs on both outcomes so the GPS display matches the new status.
            refreshGPSStatus();
        } else if (requestCode == REQUEST_GPS_BACKGROUND) {
            // Received permission result for GPS BACKGROUND permission.
            Log.i("MapFragmentClass", "Received response for GPS permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // GPS permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "GPS permission has now been granted. Showing preview.");
                if (mGPSStatus == 0) {
                    mGPSStatus = 1;
                }
                initLocationManager();
            } else {
                mGPSStatus = 0;
                Log.i("MapFragmentClass", "GPS permission was NOT granted.");
            }
            refreshGPSStatus();
        } else if (requestCode == REQUEST_CAMERA) {
            // Camera and service results are only logged; no state changes on either outcome.
            Log.i("MapFragmentClass", "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
                Log.i("MapFragmentClass", "CAMERA permission has now been granted. Showing preview.");
            } else {
                Log.i("MapFragmentClass", "CAMERA permission was NOT granted.");
            }
        } else if (requestCode == REQUEST_SERVICE) {
            Log.i("MapFragmentClass", "Received response for Service permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Service permission has been granted
                Log.i("MapFragmentClass", "Service permission has now been granted. Showing preview.");
            } else {
                Log.i("MapFragmentClass", "Service permission was NOT granted.");
            }
        } else {
            // Codes not handled here go to the Fragment implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //*****************************************************************************************************************************************

    @SuppressWarnings("ConstantConditions")
    private void initLocationManager() {
        // Binds only while mBound is false, so a repeated grant does not bind again while it is
        // true.
        if (!mBound) {
            // Needs the fragment to be attached, because getActivity() returns null otherwise.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            getActivity().bindService(new Intent(getActivity(), LocationUpdatesService.class),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Fades the map controls out over 3 s, and only while the grid is not shown. All views share
     * one Animation instance.
     */
    private void hideButtons() {
        final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(3000);

        if (!mGridIsShown) {

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.INVISIBLE);

            mSearchButton.setAnimation(animation);
            mSearchButton.setVisibility(View.INVISIBLE);

            mSearch_ll.setAnimation(animation);
            mSearch_ll.setVisibility(View.INVISIBLE);

            mSettings_ll.setAnimation(animation);
            mSettings_ll.setVisibility(View.INVISIBLE);

            // The TerraMap app type has no weather controls to hide.
            if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
                mWeather_ll.setAnimation(animation);
                mWeather_ll.setVisibility(View.INVISIBLE);
            }

            mCamera_ll.setAnimation(animation);
            mCamera_ll.setVisibility(View.INVISIBLE);

            // The track recording button is hidden without the fade.
            mTrackRecordingButton.setVisibility(View.INVISIBLE);

            mCameraButton.setAnimation(animation);
            mCameraButton.setVisibility(View.INVISIBLE);

            mZoomInButton.setAnimation(animation);
            mZoomInButton.setVisibility(View.INVISIBLE);

            mZoomOutButton.setAnimation(animation);
            mZoomOutButton.setVisibility(View.INVISIBLE);

            mButtonScale.setAnimation(animation);
            mButtonScale.setVisibility(View.INVISIBLE);

            mGlobalSettingsButton.setAnimation(animation);
            mGlobalSettingsButton.setVisibility(View.INVISIBLE);

            mLayoutZoomArea.setAnimation(animation);
            mLayoutZoomArea.setVisibility(View.INVISIBLE);

            // In a bundle the grid controls are left untouched.
            if (!GECBundleHelper.getInstance().IsBundle()) {
                mButtonGrid.setAnimation(animation);
                mButtonGrid.setVisibility(View.INVISIBLE);
                mGrid_ll.setAnimation(animation);
                mGrid_ll.setVisibility(View.INVISIBLE);
            }

            // The rotation layout is faded only if it is currently visible, so a hidden one does
            // not flash.
            if (m_ll_rotdir.getVisibility() == View.VISIBLE) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compact devices (size class below 3) in landscape get back only the centre-GPS button and,
     * at status 2, the rotation layout. All other layouts restore the full control set.
     */
    private void unHideButtons() {
        int deviceType = getSizeName(getActivity());
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (deviceType < 3 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.VISIBLE);
            if (mGPSStatus == 2) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.VISIBLE);

            }
        } else {

            final Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);

            mCenterGPSButton.setAnimation(animation);
            mCenterGPSButton.setVisibility(View.VISIBLE);

            mSearchButton.setAnimation(animation);
            mSearchButton.setVisibility(View.VISIBLE);

            mSearch_ll.setAnimation(animation);
            mSearch_ll.setVisibility(View.VISIBLE);

            mSettings_ll.setAnimation(animation);
            mSettings_ll.setVisibility(View.VISIBLE);

            if (!APPTYPE.equalsIgnoreCase("TerraMap")) {
                mWeather_ll.setAnimation(animation);
                mWeather_ll.setVisibility(View.VISIBLE);
                // Weather widgets are refreshed as they reappear, so the restored controls do not
                // show stale state.
                refreshWeatherWidgets();
            }

            mCamera_ll.setAnimation(animation);
            mCamera_ll.setVisibility(View.VISIBLE);

            mTrackRecordingButton.setAnimation(animation);
            mTrackRecordingButton.setVisibility(View.VISIBLE);

            mCameraButton.setAnimation(animation);
            mCameraButton.setVisibility(View.VISIBLE);

            mZoomInButton.setAnimation(animation);
            mZoomInButton.setVisibility(View.VISIBLE);

            mZoomOutButton.setAnimation(animation);
            mZoomOutButton.setVisibility(View.VISIBLE);

            mButtonScale.setAnimation(animation);
            mButtonScale.setVisibility(View.VISIBLE);

            mGlobalSettingsButton.setAnimation(animation);
            mGlobalSettingsButton.setVisibility(View.VISIBLE);

            mLayoutZoomArea.setAnimation(animation);
            mLayoutZoomArea.setVisibility(View.VISIBLE);

            if (!GECBundleHelper.getInstance().IsBundle()) {
                mButtonGrid.setAnimation(animation);
                mButtonGrid.setVisibility(View.VISIBLE);
                mGrid_ll.setAnimation(animation);
                mGrid_ll.setVisibility(View.VISIBLE);
                // Reapplies the grid button state after it becomes visible again.
                setButtonGrid();
            }

            if (mGPSStatus == 2) {
                m_ll_rotdir.setAnimation(animation);
                m_ll_rotdir.setVisibility(View.VISIBLE);
            }
        }
        // Any pending hide is cancelled first, so each call restarts a single 10 s countdown
        // instead of stacking runnables.
        mHideButtonsHandler.removeCallbacks(mHideButtonsRunnable);
        // In the compact landscape branch the search button's visibility is not changed here, so
        // the auto-hide is re-armed only if it was already visible.
        if (mSearchButton.getVisibility() == View.VISIBLE) {
            if (mPrefs.getBoolean("settings_hidebuttons", false)) {
                mHideButtonsHandler.postDelayed(mHideButtonsRunnable, 10000);
            }
        }
    }

    /**
     * Opens the tide/current simulation panel. Tide mode steps by day on a 32 h bar; the other
     * mode steps by hour on a 40 h bar.
     */
    @SuppressWarnings("ConstantConditions")
    private void startTCSimulation() {
        if (mIsTideSimulation) {
            m_ib_tidesim_nextDay.setVisibility(View.VISIBLE);
            m_ib_tidesim_previousDay.setVisibility(View.VISIBLE);
            m_ll_tidesim_nextDay.setVisibility(View.VISIBLE);
            m_ll_tidesim_previousDay.setVisibility(View.VISIBLE);
            m_tv_tidesim_date.setVisibility(View.VISIBLE);
            m_tv_tidesim_hour.setVisibility(View.VISIBLE);
            m_tidesim_toobar_fl.setVisibility(View.VISIBLE);

            m_ib_tidesim_nextHour.setVisibility(View.GONE);
            m_ib_tidesim_previousHour.setVisibility(View.GONE);
            m_ll_tidesim_nextHour.setVisibility(View.GONE);
            m_ll_tidesim_previousHour.setVisibility(View.GONE);
            m_tv_tidesim_time.setVisibility(View.GONE);
            m_tv_tidesim_0h.setVisibility(View.GONE);
            m_tv_tidesim_42h.setVisibility(View.GONE);

        } else {
            // Outside tide mode the weather play button shows its start icon on the active
            // background.
            mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start_r, null));
            mWeatherPlay_ib.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow_active));

            m_ib_tidesim_nextDay.setVisibility(View.GONE);
            m_ib_tidesim_previousDay.setVisibility(View.GONE);
            m_ll_tidesim_nextDay.setVisibility(View.GONE);
            m_ll_tidesim_previousDay.setVisibility(View.GONE);
            m_tv_tidesim_date.setVisibility(View.GONE);
            m_tv_tidesim_hour.setVisibility(View.GONE);
            m_tidesim_toobar_fl.setVisibility(View.GONE);

            m_ib_tidesim_nextHour.setVisibility(View.VISIBLE);
            m_ib_tidesim_previousHour.setVisibility(View.VISIBLE);
            m_ll_tidesim_nextHour.setVisibility(View.VISIBLE);
            m_ll_tidesim_previousHour.setVisibility(View.VISIBLE);
            m_tv_tidesim_time.setVisibility(View.VISIBLE);
            m_tv_tidesim_0h.setVisibility(View.VISIBLE);
            m_tv_tidesim_42h.setVisibility(View.VISIBLE);
        }

        // A saved run takes priority over either mode, so its start time and current time are
        // resumed as stored.
        if (mPrefs.getBoolean("tc_simulation_on", false)) {
            mTidesimStartTimeSec = mPrefs.getLong("tc_simulation_starttime", 0);
            mTidesimEpochTimeSec = mPrefs.getLong("tc_simulation_time", 0);
        } else if (mIsTideSimulation) {
            mTidesimEpochTimeSec = new Date().getTime() / 1000;
            // 14400 s is 4 h, so a fresh tide run opens with the slider at 240 minutes rather than
            // at the left edge.
            mTidesimStartTimeSec = mTidesimEpochTimeSec - 14400; //start 4 hours earlier
        } else {
            // Start at the current full hour
            mTidesimEpochTimeSec = Math.round(new Date().getTime() / 3600000) * 3600L;
            // The time above is floored to the whole hour by the integer division. For example,
            // 7,250,000 ms / 3,600,000 = 2, and 2 × 3600 = 7200 s.
            mTidesimStartTimeSec = mTidesimEpochTimeSec;
        }
        // getLong defaults to 0 when a key is missing, so a 0 in either value is treated as unset
        // and both are rebuilt from the clock.
        if (mTidesimStartTimeSec == 0 || mTidesimEpochTimeSec == 0) {
            if (mIsTideSimulation) {
                mTidesimEpochTimeSec = new Date().getTime() / 1000;
                mTidesimStartTimeSec = mTidesimEpochTimeSec - 14400; //start 4 hours earlier
            } else {
                // Start at the current full hour
                mTidesimEpochTimeSec = Math.round(new Date().getTime() / 3600000) * 3600L;
                mTidesimStartTimeSec = mTidesimEpochTimeSec;
            }
        }
        m_ll_tideSimulation.setVisibility(View.VISIBLE);
        // The GPS and info panels share screen space with the simulation panel, so they are hidden
        // while it is open.
        if (mLayoutGPSInfo.getVisibility() == View.VISIBLE) {
            mLayoutGPSInfo.setVisibility(View.GONE);
        }
        if (mLSinfo_ll.getVisibility() == View.VISIBLE) {
            mLSinfo_ll.setVisibility(View.GONE);
            mPendingChats_bt.setVisibility(View.GONE);
        }

        // Progress is the offset from the start in whole minutes. A fresh tide run gives (14400) /
        // 60 = 240. It is taken before setMax, whose call to the bar's listener with the old
        // progress resets mTidesimEpochTimeSec.
        int progress = (int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60);
        // The bar counts minutes: 32 h × 60 = 1920 and 40 h × 60 = 2400.
        if (mIsTideSimulation) {
            // 32 hours
            m_tidesim_bar.setMax(1920);
        } else {
            // 40 hours
            m_tidesim_bar.setMax(2400);
        }
        // The times are held in seconds, but DateFormat takes milliseconds, hence the × 1000.
        m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
        m_tv_tidesim_hour.setText(mDfshort.format(mTidesimEpochTimeSec * 1000));
        m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
        m_tidesim_bar.setProgress(progress);

        // Tide markers and weather are both refreshed at the simulated time in seconds.
        mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);

        // Refresh weather at the simulated time
        WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);

        // Persisting with tc_simulation_on set to true makes the next call resume from these times
        // through the first branch above.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("tc_simulation_on", true);
        editor.putLong("tc_simulation_time", mTidesimEpochTimeSec);
        editor.putLong("tc_simulation_starttime", mTidesimStartTimeSec);
        editor.apply();

    }

    /**
     * Binds the tide-clock widget and wires its handlers. All simulated times are Unix seconds;
     * the DateFormat fields take milliseconds, so every format call multiplies by 1000. The window
     * start plus the seek-bar progress (in minutes) gives the simulated time.
     */
    private void initTCwidget(View v) {
        m_ll_tideSimulation = v.findViewById(R.id.ll_tide_simulation);
        // The panel starts hidden; the cancel handler hides it again with GONE when the simulation
        // ends.
        m_ll_tideSimulation.setVisibility(View.INVISIBLE);

        m_tidesim_toobar_fl = v.findViewById(R.id.fl_tidesim_toolbar);


        m_tv_tidesim_date = v.findViewById(R.id.tv_tidesim_date);
        m_tv_tidesim_hour = v.findViewById(R.id.tv_tidesim_hour);
        m_tv_tidesim_time = v.findViewById(R.id.tv_tidesim_time);

        m_ib_tidesim_nextDay = v.findViewById(R.id.ib_tidesim_1dforward);
        m_ib_tidesim_previousDay = v.findViewById(R.id.ib_tidesim_1drewind);
        m_ll_tidesim_nextDay = v.findViewById(R.id.ll_tidesim_1dforward);
        m_ll_tidesim_previousDay = v.findViewById(R.id.ll_tidesim_1drewind);
        m_ib_tidesim_nextHour = v.findViewById(R.id.ib_tidesim_1hforward);
        m_ib_tidesim_previousHour = v.findViewById(R.id.ib_tidesim_1hrewind);

        m_tv_tidesim_0h = v.findViewById(R.id.tv_weathsim_h0);
        m_tv_tidesim_42h = v.findViewById(R.id.tv_weathsim_h42);

        m_ll_tidesim_nextHour = v.findViewById(R.id.ll_tidesim_1hforward);
        m_ll_tidesim_previousHour = v.findViewById(R.id.ll_tidesim_1hrewind);

        // Day steps move both the simulated time and the window start by 24 h, so the offset and
        // the bar position stay the same.
        m_ib_tidesim_previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTidesimEpochTimeSec -= 24 * 3600;
                mTidesimStartTimeSec -= 24 * 3600;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
            }
        });
        m_ll_tidesim_previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTidesimEpochTimeSec -= 24 * 3600;
                mTidesimStartTimeSec -= 24 * 3600;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
            }
        });
        m_ib_tidesim_nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTidesimEpochTimeSec += 24 * 3600;
                mTidesimStartTimeSec += 24 * 3600;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
            }
        });
        m_ll_tidesim_nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTidesimEpochTimeSec += 24 * 3600;
                mTidesimStartTimeSec += 24 * 3600;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
            }
        });

        // Hour steps move only the simulated time, so the offset from the window start changes and
        // the bar must follow.
        m_ib_tidesim_previousHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back only while the offset is above zero. For example, at an offset of 90
                // min it moves to 30 min and sets progress 30.
                if (mTidesimEpochTimeSec - mTidesimStartTimeSec > 0) {
                    mTidesimEpochTimeSec -= 3600;
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                    WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                    m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
                    // Progress is the offset in minutes: 3600 s over 60 gives one step of 60.
                    m_tidesim_bar.setProgress((int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60));
                }
            }
        });
        m_ll_tidesim_previousHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTidesimEpochTimeSec - mTidesimStartTimeSec > 0) {
                    mTidesimEpochTimeSec -= 3600;
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                    WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                    m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
                    m_tidesim_bar.setProgress((int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60));
                }
            }
        });
        // These click handlers read m_tidesim_bar only when clicked, which is after the assignment
        // further down in this method.
        m_ib_tidesim_nextHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward only while the offset is below the bar maximum, which is in
                // minutes, hence the times 60.
                if (mTidesimEpochTimeSec - mTidesimStartTimeSec < m_tidesim_bar.getMax() * 60) {
                    mTidesimEpochTimeSec += 3600;
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                    WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                    m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
                    m_tidesim_bar.setProgress((int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60));
                }
            }
        });
        m_ll_tidesim_nextHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTidesimEpochTimeSec - mTidesimStartTimeSec < m_tidesim_bar.getMax() * 60) {
                    mTidesimEpochTimeSec += 3600;
                    mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                    WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                    m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
                    m_tidesim_bar.setProgress((int) ((mTidesimEpochTimeSec - mTidesimStartTimeSec) / 60));
                }
            }
        });

        m_tidesim_bar = v.findViewById(R.id.sb_tidesim_time);
        m_tidesim_bar.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        m_tidesim_bar.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        m_tidesim_bar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        m_tidesim_bar.getThumb().setColorFilter(
                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // Every progress change, from a drag or from setProgress in the hour handlers, derives the
        // simulated time again from the window start.
        m_tidesim_bar_listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean b) {
                // For example, a start of 10:00 with progress 100 gives 11:40.
                mTidesimEpochTimeSec = mTidesimStartTimeSec + progress * 60;
                // Rounding and the greyed-out arrows apply only outside tide simulation; in
                // simulation the bar moves minute by minute.
                if (!mIsTideSimulation) {
                    // Round to the nearest full hour
                    mTidesimEpochTimeSec = 3600 * Math.round(mTidesimEpochTimeSec / 3600.0F);
                    // Arrows are dimmed to half alpha at either end of the bar but stay clickable;
                    // the range checks in the click handlers stop the step.
                    if (progress <= 0) {
                        m_ib_tidesim_previousHour.setAlpha(0.5f);
                    } else {
                        m_ib_tidesim_previousHour.setAlpha(1f);
                    }
                    if (progress >= m_tidesim_bar.getMax()) {
                        m_ib_tidesim_nextHour.setAlpha(0.5f);
                    } else {
                        m_ib_tidesim_nextHour.setAlpha(1f);
                    }
                }
                // These two calls are null-guarded here, while the other handlers call the same
                // managers without a check.
                if (mTCManager != null) mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                if (WeatherManager.get() != null) WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
                m_tv_tidesim_hour.setText(mDfshort.format(mTidesimEpochTimeSec * 1000));
                m_tv_tidesim_time.setText(mDfmedium.format(mTidesimEpochTimeSec * 1000) + ", " + mDfshort.format(mTidesimEpochTimeSec * 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        m_tidesim_bar.setOnSeekBarChangeListener(m_tidesim_bar_listener);
        // Tide simulation spans 32 h and the other mode 40 h. The maximum is in minutes, to match
        // the 60 s per progress unit.
        if (mIsTideSimulation) {
            m_tidesim_bar.setMax(32 * 60);//32 hour
        } else {
            m_tidesim_bar.setMax(40 * 60);//40 hour
        }

        m_dp_tidesim_predictionDate = v.findViewById(R.id.dp_tidesim_predictionDate);

        m_dp_tidesim_predictionDate.setEnabled(true);
        m_dp_tidesim_predictionDate.setCalendarViewShown(false);
        m_dp_tidesim_predictionDate.setAlpha(0.8f);

        // Changes the calendar date and keeps the current time of day. Calendar and DatePicker
        // both count months from 0, so monthOfYear passes straight through.
        m_dp_tidesim_predictionDate_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                mCalendar.setTime(new Date(mTidesimEpochTimeSec * 1000));
                int h = mCalendar.get(Calendar.HOUR_OF_DAY);
                int m = mCalendar.get(Calendar.MINUTE);
                int s = mCalendar.get(Calendar.SECOND);
                mCalendar.set(year, monthOfYear, dayOfMonth, h, m, s);
                mTidesimEpochTimeSec = mCalendar.getTimeInMillis() / 1000;
                // The window start moves with the new time so the bar position stays the same. For
                // example, with progress 120 the start becomes the new time minus 7200 s.
                mTidesimStartTimeSec = mTidesimEpochTimeSec - m_tidesim_bar.getProgress() * 60;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_date.setText(mDflong.format(mTidesimEpochTimeSec * 1000));
            }
        };

        // Keeps the date, takes hour and minute from the picker, and sets seconds to 0.
        m_dp_tidesim_predictionHour_listener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
                mCalendar.setTime(new Date(mTidesimEpochTimeSec * 1000));
                int d = mCalendar.get(Calendar.DAY_OF_MONTH);
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                mCalendar.set(year, month, d, hourOfDay, minuteOfHour, 0);
                mTidesimEpochTimeSec = mCalendar.getTimeInMillis() / 1000;
                // As with the date change, the start is shifted so the current progress still maps
                // to the new time.
                mTidesimStartTimeSec = mTidesimEpochTimeSec - m_tidesim_bar.getProgress() * 60;
                mTCManager.refreshTCMarkers(mTidesimEpochTimeSec);
                WeatherManager.get().refreshWeather(mTidesimEpochTimeSec);
                m_tv_tidesim_hour.setText(mDfshort.format(mTidesimEpochTimeSec * 1000));
            }
        };

        m_dp_tidesim_predictionHour = v.findViewById(R.id.dp_tidesim_predictionHour);

        // The time picker follows the system 12/24-hour setting.
        if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
            m_dp_tidesim_predictionHour.setIs24HourView(true);
        } else {
            m_dp_tidesim_predictionHour.setIs24HourView(false);
        }


        m_tidesim_cancel = v.findViewById(R.id.bt_tidesim_cancel);
        // Each press closes one layer: first an open date picker, then an open time picker, and
        // only then the whole simulation panel.
        m_tidesim_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_dp_tidesim_predictionDate.getVisibility() == View.VISIBLE) {
                    m_dp_tidesim_predictionDate.setVisibility(View.GONE);
                } else {
                    if (m_dp_tidesim_predictionHour.getVisibility() == View.VISIBLE) {
                        m_dp_tidesim_predictionHour.setVisibility(View.GONE);
                    } else {
                        m_ll_tideSimulation.setVisibility(View.GONE);
                        // The info panels hidden during simulation come back only if their source
                        // is still active.
                        if (mGPSReceiver.isRegistered()) {
                            mLayoutGPSInfo.setVisibility(View.VISIBLE);
                        }
                        if (FriendsManager.get().getIsActive()) {
                            mLSinfo_ll.setVisibility(View.VISIBLE);
                            refreshLiveSharingData();
                        }
                        // Markers and weather return to the current time once the simulation is
                        // closed.
                        mTCManager.refreshTCMarkers(Calendar.getInstance().getTimeInMillis() / 1000);
                        WeatherManager.get().refreshWeather(Calendar.getInstance().getTimeInMillis() / 1000);

                        // Reset tide clock info in preferences
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // Clearing these keys stops a later restore from reopening the simulation.
                        editor.putBoolean("tc_simulation_on", false);
                        editor.putLong("tc_simulation_time", 0);
                        editor.putLong("tc_simulation_starttime", 0);
                        editor.apply();
                    }
                }
            }
        });

        // Tapping the date or hour text closes whichever picker is open. If none is open, it opens
        // the picker for its own field, primed from the simulated time.
        m_tv_tidesim_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_dp_tidesim_predictionDate.getVisibility() == View.VISIBLE) {
                    m_dp_tidesim_predictionDate.setVisibility(View.GONE);
                } else {
                    if (m_dp_tidesim_predictionHour.getVisibility() == View.VISIBLE) {
                        m_dp_tidesim_predictionHour.setVisibility(View.GONE);
                    } else {
                        Calendar cal = Calendar.getInstance();
                        mCalendar.setTime(new Date(mTidesimEpochTimeSec * 1000));
                        int d = mCalendar.get(Calendar.DAY_OF_MONTH);
                        int year = mCalendar.get(Calendar.YEAR);
                        int month = mCalendar.get(Calendar.MONTH);
                        // init sets the shown date and the listener in one call, so moving the
                        // picker date updates the simulated time.
                        m_dp_tidesim_predictionDate.init(year, month, d, m_dp_tidesim_predictionDate_listener);
                        m_dp_tidesim_predictionDate.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        m_tv_tidesim_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_dp_tidesim_predictionDate.getVisibility() == View.VISIBLE) {
                    m_dp_tidesim_predictionDate.setVisibility(View.GONE);
                } else {
                    if (m_dp_tidesim_predictionHour.getVisibility() == View.VISIBLE) {
                        m_dp_tidesim_predictionHour.setVisibility(View.GONE);
                    } else {
                        Calendar cal = Calendar.getInstance();
                        mCalendar.setTime(new Date(mTidesimEpochTimeSec * 1000));
                        // TimePicker.setHour always takes the hour of day (0-23)
                        int h = mCalendar.get(Calendar.HOUR_OF_DAY);
                        int m = mCalendar.get(Calendar.MINUTE);
                        m_dp_tidesim_predictionHour.setHour(h);

                        m_dp_tidesim_predictionHour.setMinute(m);
                        // The listener is attached after setHour and setMinute, so priming the
                        // picker does not run it.
                        m_dp_tidesim_predictionHour.setOnTimeChangedListener(m_dp_tidesim_predictionHour_listener);
                        m_dp_tidesim_predictionHour.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    //-------------------------------------------------
    private void afterCancelInApp(String sku) {
        if(sku.contains(".")) {
            // This flag is written to the named preferences file through the application context,
            // not through mPrefs.
            ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0).edit().putBoolean("extraIsOn", false).apply();
            mMapView.setMapItalyFishingActive(false);
        }

        if(sku.contains("premium")) {
            mPrefs.edit().putBoolean("usaceDownloadOn", false).apply();
            mPrefs.edit().putBoolean("usaceIsOn", false).apply();
            mMapView.setMapUsaceActive(false);
            // The weather display is switched off before the map and widgets are refreshed, so
            // they redraw without the overlay.
            WeatherManager.get().setDisplayActive(false);
            mMapView.refreshWeatherDisplay();
            refreshWeatherWidgets();
        }

        mMapView.refreshHiddenAreaForPurchases();
    }

    //-------------------------------------------------
    private void checkTrialPeriodRequired() {
        if (Utility.isDemoApp()) {
            if (!mPrefs.getBoolean("lk_demo_active",false)) {startTrialPeriod();}
            else {
                if (Utility.isDemoExpired() && mPrefs.getLong("lk_demo_endtime",0) != 0) {stopTrialPeriod();}
            }
        }
    }

    //-------------------------------------------------
    private void startTrialPeriod() {

        Date now = Calendar.getInstance().getTime();
        // Trial length in seconds: 14 * 24 * 60 * 60 = 1,209,600, so it can be added to an epoch
        // value in seconds.
        long ttl = 14 * 24 * 60 * 60;
        // The end time is stored in epoch seconds, not milliseconds. For example, a start at
        // 1,700,000,000 s gives an end of 1,701,209,600 s.
        long endDemo = now.getTime() / 1000 + ttl;
        mPrefs.edit().putLong("lk_demo_endtime", endDemo).apply();
        mPrefs.edit().putBoolean("lk_demo_active", true).apply();

        String messageAlert;
        if (GECServer.get().listOfActiveInAppsIsEmpty()) {
            messageAlert = getActivity().getResources().getString(R.string.demostart_before_nobuy) + "\n\n" + getActivity().getResources().getString(R.string.demostart_after_nobuy);
        } else {
            messageAlert = getActivity().getResources().getString(R.string.demostart_before_withbuy) + "\n\n" + getActivity().getResources().getString(R.string.demostart_after_withbuy);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageAlert)
                .setTitle(getActivity().getResources().getString(R.string.freetrial_title) + " - " + getActivity().getResources().getString(R.string.freetrial_starting))
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("MapFragmentClass", "Status free trial: " + mPrefs.getBoolean("lk_demo_active", false) + "Date expiration: " + mPrefs.getLong("lk_demo_endtime", 0));
            }
        });
        // The user must press OK. The handler only logs the stored trial state.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    //-------------------------------------------------
    private void stopTrialPeriod() {
        // Zeroing the end time is what keeps checkTrialPeriodRequired from showing this dialog
        // again.
        mPrefs.edit().putLong("lk_demo_endtime", 0).apply();
        String messageAlert;
        if (GECServer.get().listOfActiveInAppsIsEmpty()) {
            messageAlert = getActivity().getResources().getString(R.string.demoend_before_nobuy) + "\n\n" + getActivity().getResources().getString(R.string.demoend_after_nobuy);
        } else {
            messageAlert = getActivity().getResources().getString(R.string.demoend_before_withbuy) + "\n\n" + getActivity().getResources().getString(R.string.demoend_after_withbuy);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageAlert)
                .setTitle(getActivity().getResources().getString(R.string.freetrial_title) + " - " + getActivity().getResources().getString(R.string.freetrial_ended))
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("MapFragmentClass", "Status free trial: " + mPrefs.getBoolean("lk_demo_active", false) + "Date expiration: " + mPrefs.getLong("lk_demo_endtime", 0));

                // Downloaded tiles are deleted only when no in-app purchase is active at the
                // moment OK is pressed, not when the dialog was built.
                if (GECServer.get().listOfActiveInAppsIsEmpty()) {
                    GECTileManager.get(mMapView).deleteAllDownloadedTiles();
                    Intent intentBroadCast = new Intent("Gec_Event_ResetTiles");
                    // Add data
                    intentBroadCast.putExtra("message", "This is my message!");
                    // This is a local broadcast, so only receivers registered with
                    // LocalBroadcastManager in this process get the tile reset event.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBroadCast);
                }
            }
        });
        // Back cannot dismiss the dialog, so the tile reset below happens only when the user
        // presses OK.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    private void runDemo() {

            Intent intent = new Intent(getActivity(), Sail250TestWebActivity.class);
            // The extra tells the started activity which screen launched it.
            intent.putExtra("MapFragment","com.ixvimex.MapFragment.caller");
            startActivity(intent);

    }

    private void startWeatherLoadingProgress() {
        mWeatherOnProgress_pb.setVisibility(View.VISIBLE);
    }

    private void stopWeatherLoadingProgress() {
        // GONE also frees the layout space the spinner took.
        mWeatherOnProgress_pb.setVisibility(View.GONE);
    }

    private void initWeatherWidget(View rootView) {


        mWeatherTypes_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertype);
        mWeather_ll = (LinearLayout) rootView.findViewById(R.id.ll_weather);
        mWeatherButton_fl = (FrameLayout) rootView.findViewById(R.id.ll_weather_button);
        mWeatherOnProgress_pb = (ProgressBar) rootView.findViewById(R.id.pb_weatheronprogress);

        // mProgressBar must already be assigned, and mColorButtonsResID must be a colour resource,
        // before this method is called. Otherwise this line fails.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.MULTIPLY);

        mWeatherTypeCurrents_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypecurrents);
        mWeatherTypeWinds_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewinds);
        mWeatherTypeWaves_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewaves);
        mWeatherTypeWindGust_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypewindgust);
        mWeatherTypeSSTemperature_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypesstemp);
        mWeatherTypeSalinity_ll = (LinearLayout) rootView.findViewById(R.id.ll_weathertypesalinity);
        mWeather_ib = (ImageButton) rootView.findViewById(R.id.ib_weather);
        mWeatherTypeCurrents_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypecurrents);
        mWeatherTypeWinds_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewinds);
        mWeatherTypeWaves_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewaves);
        mWeatherTypeWindGust_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypewindgust);
        mWeatherTypeSSTemperature_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypesstemp);
        mWeatherTypeSalinity_ib = (ImageButton) rootView.findViewById(R.id.ib_weathertypesalinity);

        mWeatherPlay_ib = (ImageButton) rootView.findViewById(R.id.ib_playweather);
        // In the Terramap build the play button is hidden, but its click listener below is still
        // attached.
        if(APPTYPE.equalsIgnoreCase("Terramap")) {mWeatherPlay_ib.setVisibility(View.GONE); }



        mWeatherClose_ib = (ImageButton) rootView.findViewById(R.id.ib_weatherClose);
        mWeatherPlay_ll = (LinearLayout) rootView.findViewById(R.id.ll_playweather);

        mWeatherOpacity_fl = (FrameLayout) rootView.findViewById(R.id.fm_weather_opacity);
        mWeatherLegend_fl = (FrameLayout) rootView.findViewById(R.id.fl_weather_bar);
        mWeatherUnit_tv = (TextView) rootView.findViewById(R.id.tv_weather_unit);
        mWeatherLabel1_tv = (TextView) rootView.findViewById(R.id.tv_weather_label1);
        mWeatherLabel2_tv = (TextView) rootView.findViewById(R.id.tv_weather_label2);
        mWeatherLabel3_tv = (TextView) rootView.findViewById(R.id.tv_weather_label3);
        mWeatherLabel4_tv = (TextView) rootView.findViewById(R.id.tv_weather_label4);
        mWeatherLabel5_tv = (TextView) rootView.findViewById(R.id.tv_weather_label5);
        mWeatherLabel6_tv = (TextView) rootView.findViewById(R.id.tv_weather_label6);
        mWeatherLabel7_tv = (TextView) rootView.findViewById(R.id.tv_weather_label7);

        // INVISIBLE keeps the menu's layout space, unlike GONE.
        mWeatherTypes_ll.setVisibility(View.INVISIBLE);


        // The icon and its surrounding frame both toggle the same menu, so either one is a touch
        // target.
        mWeather_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMenuWeatherTypeVisibility();

            }
        });

        mWeatherButton_fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMenuWeatherTypeVisibility();

            }
        });


        mWeatherTypeCurrents_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherCurrents) {
                    WeatherManager.get().setDisplayActive(false);
                    // Clicks arrive on the UI thread, so this runnable runs at once rather than
                    // later.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshWeatherWidgets();
                        }
                    });
                    hideWeatherTypeMenu();
                } else {
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherCurrents);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });


        mWeatherTypeWinds_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWinds) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherWinds);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeWaves_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherWaves) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    // This is overridden immediately, because setWeatherTypeFromMenu begins by
                    // setting the display inactive. The display becomes active again only in its
                    // delayed callback.
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherWaves);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeWindGust_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherGust) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherGust);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeSSTemperature_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherSSTemperature) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherSSTemperature);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherTypeSalinity_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isDisplayActive() && WeatherManager.get().getWeatherType() == WeatherManager.WeatherType.WeatherSeaSalinity) {
                    WeatherManager.get().setDisplayActive(false);
                    refreshWeatherWidgets();
                    mMapView.refreshWeatherDisplay();
                    hideWeatherTypeMenu();
                } else {
                    WeatherManager.get().setDisplayActive(true);
                    setWeatherTypeFromMenu(WeatherManager.WeatherType.WeatherSeaSalinity);
                    mWeatherOpacity_fl.setVisibility(View.GONE);
                }
            }
        });

        mWeatherClose_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWeatherOpacity_fl.setVisibility(View.GONE);
            }
        });

        mWeatherPlay_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherManager.get().isSimulationActive()) {
                    stopTCSimulation();
                } else {
                    // Clearing this flag marks the simulation as started from the weather button.
                    // stopTCSimulation checks it to decide whether to restore the play button
                    // icon.
                    mIsTideSimulation = false;
                    startTCSimulation();
                }
                // Redraws in both cases, so the overlay matches the new simulation state.
                mMapView.refreshWeatherDisplay();
            }
        });
    }

    /**
     * Restores the normal map overlays and moves tides and weather back to the current time. It
     * also clears the simulation state kept in preferences, so it is not resumed later.
     */
    private void stopTCSimulation() {
        m_ll_tideSimulation.setVisibility(View.GONE);
        // GPS info is shown only while the receiver is registered and no route is being edited. A
        // null RouteManager counts as not editing.
        if ( mGPSReceiver.isRegistered() && (RouteManager.get() == null || !RouteManager.get().isEditing())) { mLayoutGPSInfo.setVisibility(View.VISIBLE); }
        // Live sharing info is refreshed as it is shown, so it does not display data from before
        // the simulation.
        if (FriendsManager.get().getIsActive()) { mLSinfo_ll.setVisibility(View.VISIBLE); refreshLiveSharingData(); }
        if (!mIsTideSimulation) {
            mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start, null));
            mWeatherPlay_ib.setBackground(getResources().getDrawable(R.drawable.icon_bg_shadow));
        }
        // Time is passed in epoch seconds, the same unit as the trial end time.
        mTCManager.refreshTCMarkers(Calendar.getInstance().getTimeInMillis()/1000);

        WeatherManager.get().refreshWeather(Calendar.getInstance().getTimeInMillis()/1000);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("tc_simulation_on", false);
        // The times are reset to 0 together with the flag, so no stale simulation time is left
        // behind.
        editor.putLong("tc_simulation_time", 0);
        editor.putLong("tc_simulation_starttime", 0);
        editor.apply();
    }

    /**
     * The overlay is off while the type changes. It is turned on only after a type is set, and
     * only for Master or Expert purchasers with a network connection. In every branch the menu is
     * hidden straight away, before the delayed callback runs.
     */
    private void setWeatherTypeFromMenu(WeatherManager.WeatherType wtype){

        WeatherManager.get().setDisplayActive(false);
        if (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) {
            // Without a network connection only a warning is shown, and the display stays
            // inactive.
            if (!NetworkStatusReceiver.isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.warning_weather_no_internet)
                        .setTitle(R.string.network_alert_title);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Handler timeUpdate = new Handler(Looper.getMainLooper());
                // The type change is posted to the main looper 30 ms later, not run inline.
                timeUpdate.postDelayed(() -> {
                    Log.d("MapFragmentClass", "Continuo dopo mezzo secondo");
                    // Each case passes its type through with the refresh flag set. A type not
                    // listed here leaves the current type unchanged, but the display is still
                    // activated below.
                    switch (wtype) {
                        case WeatherCurrents:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherCurrents, true);
                            break;
                        case WeatherWinds:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherWinds, true);
                            break;
                        case WeatherWaves:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherWaves, true);
                            break;
                        case WeatherGust:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherGust, true);
                            break;
                        case WeatherSSTemperature:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherSSTemperature, true);
                            break;
                        case WeatherSeaSalinity:
                            WeatherManager.get().setWeatherType(WeatherManager.WeatherType.WeatherSeaSalinity, true);
                            break;
                    }
                    WeatherManager.get().setDisplayActive(true);
                    refreshWeatherWidgets();
                }, 30);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_weather_no_master)
                    .setTitle(R.string.enable_master);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the purchase prompt keeps the overlay off.
                    WeatherManager.get().setDisplayActive(false);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        hideWeatherTypeMenu();
    }

    /**
     * While true, refreshWeatherWidgets() hides the weather bar and passes false to
     * drawWeatherBar().
     */
    private boolean mGridIsShown          = false;

    /**
     * Shows or hides the weather controls and sets their icons and colours
     * to match the active weather type.
     */
    private void refreshWeatherWidgets()
    {
        // The TerraMap app type gets no weather bar at all. Only the outer container is hidden
        // there, and the child buttons keep whatever state they last had.
        if( !APPTYPE.equalsIgnoreCase("TerraMap") )
        {
            //check if weather widget is allowed
            if (WeatherManager.get() != null && AnchorAlarmManager.get().anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave) {
                // This point is reached only when a WeatherManager exists and the anchor alarm is
                // not in slave mode. Otherwise the method changes nothing, and the widgets keep
                // their previous state. The bar is shown only when the grid is off and the device
                // has room for the external data window.
                if (!mGridIsShown && spaceForExternalDataWindowOnDevice()) {
                    // The legend flag follows the manager only while the bar is visible.
                    drawWeatherBar(WeatherManager.get().drawLegendaActive());
                    mWeather_ll.setVisibility(View.VISIBLE);
                } else {
                    // When hidden, false is passed whatever drawLegendaActive() returns.
                    drawWeatherBar(false);
                    mWeather_ll.setVisibility(View.GONE);
                }

                //check if current weather map block is active
                if (WeatherManager.get().isDisplayActive()) {
                    // Looked up by name at run time. getIdentifier() returns 0 for an unknown
                    // name, and a resource id of 0 clears the background. getResources() and
                    // getActivity() need the fragment to be attached when this is called. Note
                    // that the button states below are updated even when the bar was just set to
                    // GONE, so they are current when it reappears.
                    mWeather_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
                    mWeather_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                    mWeatherPlay_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));
                    // Every refresh resets the play button to the start icon, replacing any other
                    // image set on it elsewhere.
                    mWeatherPlay_ib.setImageDrawable(getResources().getDrawable(R.drawable.weather_simulation_start, null));
                    mWeatherPlay_ib.setVisibility(View.VISIBLE);
                    mWeatherPlay_ll.setVisibility(View.VISIBLE);

                    // Each case marks exactly one type button active (bg_active_marineforecast,
                    // white tint) and resets the other five to the options background with the
                    // background_help tint. Adding a weather type means adding a case here and
                    // resetting its button in every other case and in the inactive branch below. A
                    // type with no case leaves all six buttons as they were. getWeatherType() must
                    // not return null, since a switch on a null enum throws NullPointerException.
                    switch (WeatherManager.get().getWeatherType()) {
                        case WeatherCurrents:
                            mWeather_ib.setImageResource(R.drawable.weather_currents);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeCurrents_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherWinds:
                            mWeather_ib.setImageResource(R.drawable.weather_winds);

                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWinds_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherWaves:
                            mWeather_ib.setImageResource(R.drawable.weather_waves);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWaves_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        // Same pattern as the cases above, with the buttons listed in a different
                        // order. Only the wind gust button is active.
                        case WeatherGust:
                            mWeather_ib.setImageResource(R.drawable.weather_windgust);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeWindGust_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherSSTemperature:
                            mWeather_ib.setImageResource(R.drawable.weather_sstemp);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeSSTemperature_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            break;
                        case WeatherSeaSalinity:
                            mWeather_ib.setImageResource(R.drawable.weather_salinity);

                            mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                            mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.icon_bg_marineforecast_options);
                            mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                            mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.bg_active_marineforecast);
                            mWeatherTypeSalinity_ib.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            break;
                    }
                } else {
                    // Inactive display: a generic icon, tinted like the unselected buttons,
                    // replaces the type-specific one set in the active branch.
                    mWeather_ib.setImageResource(R.drawable.weather);
                    mWeather_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeather_ib.setBackgroundResource(getResources().getIdentifier("icon_bg_shadow", "drawable", getActivity().getPackageName()));

                    // The inactive state uses bottone_cerchio_cambia for all six buttons, not the
                    // options background used while active. Both branches must therefore set every
                    // button's background explicitly.
                    mWeatherTypeCurrents_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeCurrents_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWinds_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWinds_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWaves_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWaves_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeWindGust_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeWindGust_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeSSTemperature_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeSSTemperature_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);
                    mWeatherTypeSalinity_ib.setBackgroundResource(R.drawable.bottone_cerchio_cambia);
                    mWeatherTypeSalinity_ib.setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_IN);

                    // GONE rather than INVISIBLE, so the play controls take no layout space while
                    // no weather map is active.
                    mWeatherPlay_ib.setVisibility(View.GONE);
                    mWeatherPlay_ll.setVisibility(View.GONE);
                }
            }
        } else {
            // Only the container is hidden. No per-type icons or colours are touched for this app
            // type.
            mWeather_ll.setVisibility(View.GONE);
        }
    }

	/**
	 * Fills the seven legend labels for the current weather type. Only the first step's string
	 * supplies the unit, and every label keeps only its number. For example, "1.5 kn" gives a unit
	 * of "kn" and a label of "1.5". If a string has no space, both the unit and the label get the
	 * whole string.
	 */
	private void drawWeatherBar(boolean show) {
		if(show){
			switch (WeatherManager.get().getWeatherType()) {
				case WeatherCurrents:
					// Currents and winds sample steps 1 to 5, then 7 and 9. The other types sample
					// 1 to 6, then 8. Each label position keeps its step within its own type.
					String step1 = Utility.speedString((float)WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherCurrents));
					String[] array = step1.split(" ");
					mWeatherUnit_tv.setText(array[array.length -1]);
					mWeatherLabel1_tv.setText(array[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(7, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(9, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					break;
				case WeatherWinds:
					String step11 = Utility.speedString((float)WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherWinds));
					String[] array1 = step11.split(" ");
					mWeatherUnit_tv.setText(array1[array1.length -1]);
					mWeatherLabel1_tv.setText(array1[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(7, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(9, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);

					break;
				case WeatherWaves:
					String step2 = Utility.depthString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherWaves));
					String[] array2 = step2.split(" ");
					mWeatherUnit_tv.setText(array2[array2.length -1]);
					mWeatherLabel1_tv.setText(array2[0]);
					mWeatherLabel2_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);

					break;
				case WeatherGust:
					String step22 = Utility.speedString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherGust));
					String[] array22 = step22.split(" ");
					mWeatherUnit_tv.setText(array22[array22.length -1]);
					mWeatherLabel1_tv.setText(array22[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);

					break;
				case WeatherSSTemperature:
					String step3 = Utility.temperatureString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherSSTemperature));
					String[] array3 = step3.split(" ");
					mWeatherUnit_tv.setText(array3[array3.length -1]);
					mWeatherLabel1_tv.setText(array3[0]);
					mWeatherLabel2_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);

					break;
				case WeatherSeaSalinity:
					String step4 = Utility.salinityString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherSeaSalinity));
					String[] array4 = step4.split(" ");
					mWeatherUnit_tv.setText(array4[array4.length -1]);
					mWeatherLabel1_tv.setText(array4[0]);
					mWeatherLabel2_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);

					break;
				// An unknown type leaves the labels unchanged, but the legend is still made
				// visible below.
				default:
					break;
			}
			mWeatherLegend_fl.setVisibility(View.VISIBLE);
		}else{
			mWeatherLegend_fl.setVisibility(View.GONE);
		}
	}

	private void switchMenuWeatherTypeVisibility() {
		if ( mWeatherOpacity_fl.getVisibility() == View.VISIBLE) {
			//GONE
			hideWeatherTypeMenu();
			mWeatherOpacity_fl.setVisibility(View.GONE);
		}else{
			//VISIBLE The base
			mWeatherOpacity_fl.setVisibility(View.VISIBLE);
			// The #AARRGGBB form puts alpha B3 (179 of 255, about 70%) in front, so the map stays
			// partly visible behind the overlay.
			mWeatherOpacity_fl.setBackgroundColor(Color.parseColor("#B31B3C63"));
			closeWeatherFragment(mWeatherOpacity_fl);
			showWeatherTypeMenu();
		}
	}

	/**
	 * A click anywhere on the overlay hides it. Each call replaces the overlay's previous click
	 * listener.
	 */
	private void closeWeatherFragment(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWeatherOpacity_fl.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The fade-out runs for 2000 ms against 500 ms for the fade-in. INVISIBLE keeps the menu's
	 * layout space reserved.
	 */
	private void hideWeatherTypeMenu() {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(2000);
		mWeatherTypes_ll.setAnimation(anim);
		mWeatherTypes_ll.setVisibility(View.INVISIBLE);
	}
	private void showWeatherTypeMenu() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		mWeatherTypes_ll.setAnimation(anim);
		mWeatherTypes_ll.setVisibility(View.VISIBLE);
	}


	public static myGeoPoint takeMapCenterLocation() {
		return mMapCenterPoint;
	}

	private void initMapCenter() {
		// A new point is built from the current latitude and longitude, so the stored centre is a
		// separate object from the one the map returns.
		mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
	}

	public static myGeoPoint takeLastTouchedLocation()	{ return mTouchedPoint; }

	/**
	 * Extracts every entry of the archive into dirKMZTEMP. Returns false on the first IOException,
	 * and files already written are left in place. An archive with no entries still returns true.
	 */
	public static boolean unzipArchive(String filePath)
	{
		File archive = new File(filePath);

		String outputDir = dirKMZTEMP;
		new File(outputDir).mkdirs();
		// The trailing slash lets each entry name be appended directly, making it a child of the
		// output folder.
		outputDir += "/";

		try {
			// Entries are copied in chunks of at most 1024 bytes. Only the bytes actually read are
			// written, so a short final chunk is handled.
			byte[] buffer = new byte[1024];
			// The separator is appended before the prefix test so that a sibling folder whose name
			// merely begins with the output folder's name does not pass the check.
			String canonicalOutputDir = new File(outputDir).getCanonicalPath() + File.separator;

			FileInputStream fis = new FileInputStream(archive);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			int count;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// Skip entries that would be written outside the output folder
				if (!new File(outputDir + filename).getCanonicalPath().startsWith(canonicalOutputDir)) {
					zis.closeEntry();
					continue;
				}

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					new File(outputDir + filename).mkdirs();
					continue;
				}
				if(filename.contains("/")) {
					String folders[] = filename.split("/");
					for(String folder: folders){
						File f = new File(outputDir + folder);
						if(!folder.contains(".") && !f.exists()){
							f.mkdirs();
							Log.d("created folder", folder);
						}

					}
				}
				FileOutputStream fout = new FileOutputStream(outputDir + filename);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Downloads again only the downloaded tiles whose source contains "usace", compared
	 * case-insensitively. The list of downloaded tiles is loaded once and kept. If loading yields
	 * null, it is tried again on the next call.
	 */
	private void downloadUSACE() {
		//Take all the tiles that are already downloaded
		if (mListOfDownloadeTiles == null)
			mListOfDownloadeTiles = GECTileManager.loadListOfDownloadedTiles();

		ArrayList<GECTile> list = new ArrayList<GECTile>();

		if (mListOfDownloadeTiles != null && mListOfDownloadeTiles.size()>0) {
			for (String key : mListOfDownloadeTiles) {
				MapTileGEC tile = MapTileGEC.filenameToTile(key, 1);

				String source = TilesDatabaseHelper.getDatabase().tileExtraInApps(tile);
				if (source.toLowerCase().contains("usace")) {
					list.add(new GECTile(tile));
				}
			}
		}
		// The grid is entered, shown and set to the download state before startDownload is called.
		// With no matching tiles, nothing in the view changes.
		if (list.size()>0){
			setViewsEnterGrid();
			mGridIsShown = true;
			showGrid(true);
			setViewsEnableStartDownload();
			setViewsStartDownload();
			startDownload(list, true);
		}
	}


	private void refreshExternalDataDisplay()
	{
		// The panels may not be bound yet. In that case nothing is refreshed.
		if (mDepthData_fl == null || mWindData_fl == null || mAISData_fl == null)
		    return;

			if (mPrefs.getBoolean("wifiConnectionsOn", false)){
				refreshExternalWindData();
				refreshExternalDepthData();
				refreshAISData();
			}
			else {
				// Without the Wi-Fi connection, only anchor-alarm wind or depth keeps the panels.
				// In this branch the AIS panel's visibility is left unchanged.
				if ( (AnchorAlarmManager.get() != null) && (AnchorAlarmManager.get().depthAvailable() || AnchorAlarmManager.get().windAvailable())) {
					refreshExternalWindData();
					refreshExternalDepthData();
				}
				else {
					mDepthData_fl.setVisibility(View.GONE);
					mWindData_fl.setVisibility(View.GONE);
					mAISData_fl.setVisibility(View.GONE);
				}
			}
	}
	private void refreshExternalWindData()
	{
		Log.i("MapFragmentClass", "WIND : Entered Refresh Wind Data");
		
		// Wind is shown only when some source supplies it and the grid, the weather legend and a
		// lack of screen space do not hide it.
		if ((ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Wind_Data) ||
			(AnchorAlarmManager.get() != null && AnchorAlarmManager.get().windAvailable())) &&
			!mGridIsShown && spaceForExternalDataWindowOnDevice() && !WeatherManager.get().drawLegendaActive())
				mWindData_fl.setVisibility(View.VISIBLE);
		else
			mWindData_fl.setVisibility(View.GONE);

		
		// Even when the visibility test above passed, the panel is hidden again if
		// ExternalDataManager has no wind value.
		if (ExternalDataManager.get(getContext()).mWindIsAvailable) {
			double dSpeed = ExternalDataManager.get(getContext()).mWindSpeed;
			float speed = (float)dSpeed;
			Log.i("MapFragmentClass", "WIND : Entered Wind Data Update with Speed: " + speed );

			if (ExternalDataManager.get(getContext()).mWindIsApparent) 
				mWindType_tv.setText(R.string.wind_app);
			else
				mWindType_tv.setText(R.string.wind_true);
				
			mWindSpee_tv.setText(Utility.spannableStringForUnits(Utility.speedString(speed), getContext()));

			// A speed of zero or below has no meaningful direction, so a placeholder is shown
			// instead.
			if (speed > 0) {
				// Let's update the WIND direction field in the compass tile
				if (ExternalDataManager.get(getContext()).mWindDirIsAngle) 
					mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.indicationString(ExternalDataManager.get(getContext()).mWindDir), getContext()));
				else {
					// compass type 1: magnetic
					if (mPrefs.getInt("gec_compass_type", 0) == 1) 
					{
						// The stored direction is true, so the declination correction is
						// subtracted to give a magnetic value. A compass type of 0, the default,
						// keeps it true.
						double dMagHeading = ExternalDataManager.get(getContext()).mWindDir - Utility.getMagneticDeclinationCorrection();
						mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(dMagHeading, MyHeadingUnits.MagneticHeadingUnit), getContext()));
					}
					else
						mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(ExternalDataManager.get(getContext()).mWindDir, MyHeadingUnits.TrueHeadingUnit), getContext()));
				}					
			}
			else 
				mWindAngle_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
		}
		else 
			mWindData_fl.setVisibility(View.GONE);
	}
	
	private void refreshCompassView(float degrees, int compasType)
	{
		if  (mCompassData_fl == null || ConnectionServer.get(getActivity()) == null)
			return;

		// The compass is shown when there is a GPS fix in rotation mode 0, or when heading data
		// arrives from the connection server or the anchor alarm.
		if ((mGPSStatus == LocationProvider.AVAILABLE && mRotationMode == 0) ||
			ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Heading_Data) ||
			(AnchorAlarmManager.get() != null && AnchorAlarmManager.get().headingAvailable())            ) {
			if (!mGridIsShown && spaceForExternalDataWindowOnDevice() && WeatherManager.get() != null && ! WeatherManager.get().drawLegendaActive()) {
				mCompassData_fl.setVisibility(View.VISIBLE);
				// A negative angle leaves the previous text in place while the panel stays
				// visible.
				if (degrees >= 0) {
					// compass type 1: magnetic
					if (compasType == 1){
						mCompassAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(degrees, MyHeadingUnits.MagneticHeadingUnit), getContext()));
						mCompassTitle_tv.setText(getResources().getString(R.string.elem_heading_label));
					}
					else {
						mCompassAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(degrees, MyHeadingUnits.TrueHeadingUnit), getContext()));
						mCompassTitle_tv.setText(getResources().getString(R.string.elem_heading_label));
					}
				}
			}
			else
				mCompassData_fl.setVisibility(View.GONE);	
		}
		else
			mCompassData_fl.setVisibility(View.GONE);
	}
	
	private void disableCompassView()
	{
		if  (mCompassData_fl != null)
			mCompassData_fl.setVisibility(View.GONE);
	}
	
	/**
	 * The flag is true only while the tab is switched here. It must be cleared afterwards, or
	 * later tab changes would also see it set.
	 */
	private void setEditModeTab()
	{
		if (RouteManager.get().isEditingModeAuto())//smart
		{
			ignoreTabChange = true;
			tb_editOptions.setCurrentTabByTag("Smart");
			ignoreTabChange = false;
		}
		else
		{
			ignoreTabChange = true;
			tb_editOptions.setCurrentTabByTag("Manual");
			ignoreTabChange = false;
		}
	}

    /**
     * refresh and display the external depth data, if available
     */
    private void refreshExternalDepthData() {
        //analyze the depth data and, if needed, enable the alarm
        if ((ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Depth_Data)
                || (AnchorAlarmManager.get() != null && AnchorAlarmManager.get().depthAvailable())) && !mGridIsShown && spaceForExternalDataWindowOnDevice() && !WeatherManager.get().drawLegendaActive()) {
            mDepthData_fl.setVisibility(View.VISIBLE);
        } else {
            mDepthData_fl.setVisibility(View.GONE);
        }

        if (ExternalDataManager.get(getContext()).mDepthIsAvailable) {
            float curDepth = (float) ExternalDataManager.get(getContext()).mDepth;
            // The manual alarm depth is stored in the display unit (WiFiConnectionFragment).
            float defDepth = Utility.depthMeter(mPrefs.getFloat("Gec_manualDepth_vocalAlarm", 0f));

            mDepth_tv.setText(Utility.spannableStringForUnits(Utility.depthStringHiResForBob(ExternalDataManager.get(getContext()).mDepth), getContext()));


            // Mode 1 alarms at 1.2 times the boat draft, so a draft of 1.5 gives 1.8. With no
            // draft set (0 or less) the limit is 0, so mode 1 fires only at a depth of 0 or less.
            float maxOfDepth = Friend.mySelf(getContext()).getBoatDraft()>0 ? (float) (Friend.mySelf(getContext()).getBoatDraft() * 1.2d) : 0f;

            // Alarm mode comes from "Gec_vocalAlarm": 2 compares strictly below the manual depth,
            // 1 compares at or below the draft-based limit, and any other value never turns the
            // panel red.
            if ((curDepth < defDepth && mPrefs.getInt("Gec_vocalAlarm", 0) == 2)
                    || (curDepth <= maxOfDepth && mPrefs.getInt("Gec_vocalAlarm", 0) == 1)) {
                mDepthAlarmCounter++;
                mDepthData_fl.setBackground(getResources().getDrawable(R.drawable.red_rounded_rect_button_dark));
                mDepth_tv.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                // Each refresh outside the alarm condition lowers the counter by one toward
                // re-arming the voice alarm.
                mDepthAlarmCounter--;
                mDepthData_fl.setBackground(getResources().getDrawable(getResources().getIdentifier("bg_compass_data", "drawable", getActivity().getPackageName()), null));
                mDepth_tv.setTextColor(getResources().getColor(getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName()), null));
            }

            // The counter is kept within 0..3. The voice plays once when it reaches 3, and
            // mDepthAlarmDone blocks repeats until the counter has drained back to 0. This stops
            // the alarm from replaying on every refresh near the threshold.
            if (mDepthAlarmCounter > 3)
                mDepthAlarmCounter = 3;
            else if (mDepthAlarmCounter < 0)
                mDepthAlarmCounter = 0;

            if (!mDepthAlarmDone && mDepthAlarmCounter >= 3) {
                Log.d("MapFragmentClass", "Sending Alarm");
                AudioController.get(getContext()).playDepthAlarmVoice();
                mDepthAlarmDone = true;
            } else {
                if (mDepthAlarmCounter <= 0) {
                    Log.d("MapFragmentClass", "Sending Alarm stop");
                    mDepthAlarmDone = false;
                }
            }
        } else {
            // With no depth value the panel is hidden even if the first check above made it
            // visible.
            mDepthData_fl.setVisibility(View.GONE);
        }
    }

    /**
     * refresh and display the AIS data, if available
     */
    private void refreshAISData() {
        // AIS data is never shown in the TerraMap build, nor while the grid or the weather legend
        // occupies the space.
        if (mAISManager != null && !APPTYPE.equalsIgnoreCase("TerraMap") && mAISManager.isAISActive() && mAISManager.isAISAvailable() && (ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.AIS_Data)) && !mGridIsShown&& spaceForExternalDataWindowOnDevice()&& !WeatherManager.get().drawLegendaActive()) {
            mAISData_fl.setVisibility(View.VISIBLE);
            ArrayList<AISTarget> criticalTargets = mAISManager.getCollisionTargets(true);
            AISTarget t = null;
            // Collision targets take precedence and turn the panel red. Otherwise the target with
            // the smallest CPA is shown.
            if (criticalTargets != null && criticalTargets.size() > 0) {
                mAISData_fl.setBackground(getResources().getDrawable(R.drawable.red_rounded_rect_button_dark, null));
                t = criticalTargets.get(0);
            } else {
                mAISData_fl.setBackground(getResources().getDrawable(R.drawable.bg_compass_data));
                ArrayList<AISTarget> closerTargets = mAISManager.getNotLostTargetsCopy();
                if (closerTargets != null && closerTargets.size() > 0) {
                    //for all the targets, sort on the basis of the CPA
                    synchronized (closerTargets) {
                        Collections.sort(closerTargets, new AISManager.CPAComparator());
                        t = closerTargets.get(0);
                    }
                }
            }

            if (t != null) {
                mAISCpa_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(t.getCpa(), true), getContext()));
                double tcpa = t.getTcpa();
                // NaN or Float.MAX_VALUE mark a target with no usable time to CPA, so a
                // placeholder is shown instead of a time.
                if (!Float.isNaN((float) tcpa) && tcpa != Float.MAX_VALUE) {
                    mAISTcpa_tv.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString((float) tcpa), getContext()));
                } else {
                    mAISTcpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                }
            } else {
                mAISCpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                mAISTcpa_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
            }
        } else {
            mAISData_fl.setVisibility(View.GONE);
        }
    }

    /**
     * refresh and display the data regarding live sharing
     */
    private void refreshLiveSharingData() {

        // The live sharing box is hidden while the tide simulation box is visible or a route is
        // being edited.
        if (!mGridIsShown && FriendsManager.get().getIsActive() && !smallScreenInLandcape() && m_ll_tideSimulation.getVisibility() != View.VISIBLE && !RouteManager.get().isEditing()) {
            Friend friend = null;
            mLSinfo_ll.setVisibility(View.VISIBLE);
            // The click listener is set again on every refresh, replacing the previous one.
            mLSinfo_ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FriendsManager.get().startLiveSharing("MapFragment", false, null);
                }
            });

            //TerraMap uses its own live sharing icon
            if (APPTYPE.equalsIgnoreCase("TerraMap"))
                mLSinfoActive_iv.setImageResource(R.drawable.friends_terra);

            if (FriendsManager.get().isSendPosActive()) {// main switch is ON
                // A new blinking animation replaces the previous one on each refresh while
                // position sending is on.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(1200);

                mLSinfoActive_iv.startAnimation(anim);
                mLSinfoActive_iv.setVisibility(View.VISIBLE);

            } else {//main switch is OFF
                mLSinfoActive_iv.clearAnimation();
            }

            if (FriendsManager.get().getDrawingStatus() != Friend.FriendType.FriendsNone) {
                ArrayList<Friend> tarrayList = FriendsManager.get().getFriendsByName("", Friend.FriendType.FriendsFavorite, true);
                mLSinfoFavorite_iv.setVisibility(View.VISIBLE);
                mLSinfoFavorite_tv.setVisibility(View.VISIBLE);
                mLSinfoBearing_iv.setVisibility(View.VISIBLE);
                mLSinfoDistance_tv.setVisibility(View.VISIBLE);

                // Friend priority is the highlighted friend, then the nearest favorite, then the
                // nearest of all. The arrow tint tells which one was chosen.
                if (FriendsManager.get().getFriendHighlighted().length() > 0) {//an highlighted friend is present
                    friend = FriendsManager.get().getFriend(FriendsManager.get().getFriendHighlighted());
                    mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.ls_friend_highlight_color, null));
                }

                if (tarrayList != null && tarrayList.size() > 0) {// there are favorite friends
                    mLSinfoFavorite_tv.setText(Utility.spannableStringForUnits(String.format("%s ", tarrayList.size()), getContext()));
                    if (friend == null) {// no highlighted friend, take the nearest favorite
                        Collections.sort(tarrayList, new Friend.DistanceComparator());
                        friend = tarrayList.get(0);
                        mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.re_master_color, null));
                    }
                } else {//the favorite tv element is reset
                    mLSinfoFavorite_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                }

                if (FriendsManager.get().getDrawingStatus() == Friend.FriendType.FriendsAll) {// there are also normal friends
                    tarrayList = FriendsManager.get().getFriendsByName("", Friend.FriendType.FriendsAll, true);
                    mLSinfoAll_tv.setVisibility(View.VISIBLE);
                    if (tarrayList != null && tarrayList.size() > 0) {//normal users are present
                        mLSinfoAll_tv.setText(Utility.spannableStringForUnits(String.format("%s ", tarrayList.size()), getContext()));
                        if (friend == null) {// no nearest friend found yet, take the nearest of all
                            Collections.sort(tarrayList, new Friend.DistanceComparator());
                            friend = tarrayList.get(0);
                            if (APPTYPE.equalsIgnoreCase("TerraMap"))
                                mLSinfoBearing_iv.setColorFilter(getResources().getColor(mColorButtonsResID, null));
                            else
                                mLSinfoBearing_iv.setColorFilter(getResources().getColor(R.color.white, null));
                        }
                    } else {//the all tv element is reset
                        mLSinfoAll_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    }
                } else {
                    mLSinfoAll_tv.setVisibility(View.GONE);
                }

                if (friend != null) {//draw the distance and bearing to the nearest, if exists
                    mLSinfoDistance_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(friend.getDistanceFromGPS(), false), getContext()));
                    // Float.MAX_VALUE means there is no bearing, and bearings within ±0.03 of zero
                    // use the plain arrow instead of a rotated bitmap.
                    if (friend.getBearingFromGPS() != Float.MAX_VALUE
                            && (friend.getBearingFromGPS() > 0.03 || friend.getBearingFromGPS() < -0.03)) { //if a bearing exists, draw it
                        Log.i("MapFragmentClass", "Implent bearing icon rotation");
                        Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow_x);
                        int size = image.getHeight();
                        Bitmap rotatedBitmap = PictureUtility.rotateBitmap(image, (float) friend.getBearingFromGPS());

                        // Rotation enlarges the bitmap's bounding box. Cropping back to the
                        // original height keeps the icon the same size at every angle.
                        Bitmap croppedBitmap = PictureUtility.getCroppedToSquareBitmap(rotatedBitmap, size);
                        BitmapDrawable drawable = new BitmapDrawable(croppedBitmap);
                        mLSinfoBearing_iv.setImageDrawable(drawable);
                    } else {
                        Log.d("MapFragmentClass", "Bearing icon not rotated");
                        mLSinfoBearing_iv.setImageResource(R.drawable.arrow_x);

                    }
                } else {
                    mLSinfoDistance_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
                    Log.d("MapFragmentClass", "Bearing icon when no nearest");
                }
            } else {
                mLSinfoBearing_iv.setVisibility(View.GONE);
                mLSinfoFavorite_iv.setVisibility(View.GONE);
                mLSinfoFavorite_tv.setVisibility(View.GONE);
                mLSinfoDistance_tv.setVisibility(View.GONE);
                // With friend drawing off, the "all" text view is reused to show the display-off
                // message.
                mLSinfoAll_tv.setVisibility(View.VISIBLE);
                mLSinfoAll_tv.setText(getResources().getString(R.string.ls_displayoff));
            }

            int totFriends = FriendsManager.get().totFriendsWithPendingMessages();
            if (mLSinfo_ll.getVisibility() == View.VISIBLE && totFriends > 0) {
                mPendingChats_bt.setVisibility(View.VISIBLE);
                mPendingChats_bt.setText(String.valueOf(totFriends));
            } else {
                mPendingChats_bt.setVisibility(View.GONE);
            }
        } else {
            mLSinfo_ll.setVisibility(View.GONE);
            mPendingChats_bt.setVisibility(View.GONE);
        }
    }




    private void stopExternalDataConnections() {
        ConnectionServer.get(getActivity()).stopConnections();
    }

    private void startGPSService() {
        // Does nothing until the GPS service is set.
        if(mGPSService!=null) {
            mGPSService.startGPSService("MapFragment", mGPSReceiver);
            // When the provider check fails, the status is forced to 0 before the GPS indicator is
            // refreshed.
            if (!checkGPSProvider())
                mGPSStatus = 0;
            refreshGPSStatus();
        }
    }



    /**
     * get the current vertical position in the screen of the compass
     *
     * @return Distance in pixel
     */
    public static int getCompassVerticalPosition() {
        return mCompassVerticalPosition;
    }


    public void startWiFiSettings() {
        ((MapActivity) getActivity()).startMyActivity(getActivity(), WiFiSettingsActivity.class, WiFiSettingsFragment.class, false, null, false);
    }

    // convert from dp to px
    private int dp2px(Context context, int dpValue) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 140dp at density 2.625
        // gives 367.5, which becomes 368.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void setZoomButtons() {
        // set zoom buttons status
        // the zoom control buttons are disabled if at the limits
        if (mMapView.getMapZoom() >= mMapView.getMaxZoomLevel()) {
            mZoomInButton.setAlpha(0.5f);
        } else {
            mZoomInButton.setAlpha(1.0f);
        }
        if (mMapView.getMapZoom() <= mMapView.getMinZoomLevel()) {
            mZoomOutButton.setAlpha(0.5f);
        } else {
            mZoomOutButton.setAlpha(1.0f);
        }
    }





    /**
     * static getter for map view width on screen
     *
     * @return width of screen
     */
    public static int mapWidthOnScreen() {
        return sMapWidthOnScreen;
    }

    private void checkMapWidthOnScreen() {
        // Delayed by one second so the container has been laid out. A width of 0 still gets copied
        // to sMapWidthOnScreen, but the tide box is left unchanged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // check the map view width to get the actual width;
                // the tide simulation box has to be included in the map layout.
                if (getView() != null) {
                    FrameLayout mapViewContainer = getView().findViewById(R.id.fm_mapview);

                    mMapWidthOnScreen = mapViewContainer.getWidth();

                    Log.d("MapFragmentClass", "Map width = " + mMapWidthOnScreen);

                    if (mMapWidthOnScreen != 0 && m_ll_tideSimulation != null) {
                        int minimumBoxSize = dp2px(getContext(), 220);
                        int maximumBoxSize = dp2px(getContext(), 1000);
                        int actualBoxSize = mMapWidthOnScreen - dp2px(getContext(), 140);


                        // Box width is the map width minus 140dp, clamped to 220..1000dp. With a
                        // 1080 px map at density 3 that is 1080 - 420 = 660 px, under 660 + 10, so
                        // the box stays at 660 px and the time text drops to 16 dip.
                        if (actualBoxSize < (minimumBoxSize + 10)) {
                            m_tv_tidesim_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            //keep the minimum box size and use a smaller time text
                            actualBoxSize = minimumBoxSize;
                        } else if (actualBoxSize > maximumBoxSize) {
                            actualBoxSize = maximumBoxSize;
                        }
                        m_ll_tideSimulation.getLayoutParams().width = actualBoxSize;
                    }

                    sMapWidthOnScreen = mMapWidthOnScreen;


                    int[] XY = new int[2];
                    mapViewContainer.getLocationOnScreen(XY);
                    Log.d("MapFragmentClass", "DBGPOPUP inizio mappa x " + XY[0] + " y " + XY[1]);

                    // Screen origin of the map container, stored for later positioning of popups
                    // relative to the map.
                    mLastMapX = (float) XY[0];
                    mLastMapY = (float) XY[1];

                    Log.d("MapFragmentClass", "DBGPOPUP inizio mappa xf " + mLastMapX + " yf " + mLastMapY);

                }
            }
        }, 1000);
    }

    /**
     * static getter for last GPS known position
     *
     * @return last GPS location coordinated if available, else null
     */
    public static myGeoPoint getLastGPSPosition() {
        // Returns a new point on each call, or null before the first fix.
        if (mLastLocation != null)
            return new myGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        return null;
    }

    /**
     * move the program flow to the anchor settings activity.
     */
    public void startAnchorSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixvimex.GlobalSettings.caller", "CallForAnchorSettings");

        ((MapActivity) getActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, bundle, false);
    }

    /**
     * close the MainMenu view
     */
    private void closeMenuSettings() {
        sendMainMenuClosedAction();
    }


    private void closeEditSmartRoutingView() {
        sendEditSmartRoutingClosedAction();
    }

    private void sendEditSmartRoutingClosedAction() {
        Intent intent = new Intent("Gec_Event_EditViewClosed");
        // "stop_edit" is added only when route editing has already ended.
        if (!RouteManager.get().isEditing()) {
            intent.putExtra("stop_edit", true);
        }
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void sendMainMenuClosedAction( ) {
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");

        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void showProgressAt(float x, float y) {
        mCircleProgressView.getWidth();

        // circleSize is in dp. Subtracting half its pixel size centres the circle on the touch
        // point.
        mCircleProgressView.setX(x - PictureUtility.dp2px(getContext(), circleSize)/2f);
        mCircleProgressView.setY(y - PictureUtility.dp2px(getContext(), circleSize)/2f);
        mCircleProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mCircleProgressView.setVisibility(View.INVISIBLE);
        // Clearing the flag here means any later UP or CANCEL also ends the long-press state.
        isLongPress = false;
    }

    private void startProgressAnimation(Runnable onComplete) {
        // Ottieni il timeout per il long press
        ViewConfiguration.get(getContext());
        int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        Log.v("MapFragmentClass", " longPressTimeout: " + longPressTimeout);

        // Calcola l'incremento di angolo per frame
        // 360 gradi in X millisecondi, aggiornando ogni 16ms (60fps)
        float angleIncrement = 360f / (longPressTimeout / 16.666666f);
        // Held in an array so the inner Runnable can update it between frames.
        final float[] currentAngle = {0f};

        // Imposta il flag di animazione
        isAnimating = true;

        // Crea il runnable per l'animazione
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAnimating) return;

                currentAngle[0] += angleIncrement;
                // Clamped so the last frame draws exactly a full circle and the loop below ends.
                if (currentAngle[0] > 360f) {
                    currentAngle[0] = 360f;
                }

                // Aggiorna sia l'angolo che lo spessore del cerchio
                mCircleProgressView.setSweepAngle(currentAngle[0]);
                mCircleProgressView.setStrokeWidthAnimated(currentAngle[0]);

                // onComplete runs both when the circle is full and when the view stops being
                // visible before then.
                if (currentAngle[0] < 360f && mCircleProgressView.getVisibility() == View.VISIBLE) {
                    // Continua l'animazione
                    progressHandler.postDelayed(this, 16); // 60fps
                } else {
                    // Termina l'animazione e chiama il callback
                    isAnimating = false;
                    onComplete.run();
                }
            }
        };

        // Ritardo la partenza dell'animazione per sincronizzarla con il riconoscimento del long press
        progressHandler.postDelayed(progressRunnable, 100);
    }

    private void cancelProgressAnimation() {
        isAnimating = false;
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        // Reset dell'angolo e dello spessore
        mCircleProgressView.setSweepAngle(0f);
        mCircleProgressView.setStrokeWidthAnimated(0f);
    }





    @Override
    public void onDispatchTouchEvent(MotionEvent event) {
        if (gestureDetectorCompat != null) {
            // The gesture detector sees every event before the progress circle is cancelled, so it
            // still gets the final UP.
            gestureDetectorCompat.onTouchEvent(event);
        }
        Log.v("MapFragmentClass", " fase detection event: " + event.getAction());

        // Only a full UP or CANCEL aborts the progress circle. Lifting a second finger gives
        // ACTION_POINTER_UP, which getAction() does not match here.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            Log.v("MapFragmentClass", " fase detection event");

            hideProgress();
            cancelProgressAnimation();

        }
    }





    /**
     * locks the screen orientation
     */
    private void lockOrientation() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * unlocks the screen orientation
     */
    private void unlockOrientation() {
        // Reverts only a lock made here, so any other requested orientation is left as it is.
        if( getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void setViewsTilesSelected(){
    }




    private void updateCompassVerticalPosition() {
    }
 }
