package com.ixvimex;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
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
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapListener;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.CircleProgressView;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.MileMarkerDatabaseHelper;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGManager;
import com.ixvimex.widget.VerticalTextView;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides map touches and compass orientation, the fragment takes permission results and
 * ComponentCallbacks2 memory-trim and configuration callbacks from the system.
 */
public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
    ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener {

    private static final String TAG = "MapFragmentClass";

    /**
     * The key is prefixed with the full class name so it cannot clash with other extras in the
     * same Intent or Bundle.
     */
    public static final String EXTRA_CALLER_ARG = "com.ixvimex.MapFragment.caller";

    private BroadcastReceiver mMessageReceiver;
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
    private static Location mLastLocation;

    private boolean mIsCalculating;
    private boolean mGridIsShown;
    private TextView mCompassTitle_tv;

    /**
     * Boxed Float, null until a value is stored, as is mLastMapY. Unboxing either while null
     * throws NullPointerException, so test for null before any arithmetic.
     */
    private Float mLastMapX;
    private Float mLastMapY;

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
    private MarkerManager mMarkerManager;
    private ImageButton nWifiDot;
    private LinearLayout mLayoutGPSInfo;
    private ImageView mImageGPSInfo;
    private int mGPSStatus;
    LinearLayout mGPSDataLabels_ll;
    TextView mGPSDataMMLabel_tv;
    private WGManager mWGManager;
    private TCManager mTCManager;
    private AC2Manager mACManager;
    private AnchorAlarmManager mAnchorAlarmManager;
    private FriendsManager mFriendsManager;
    private ExternalDataManager mExternalDataManager;
    /**
     * Public and static, so any class can change it and all MapFragment instances see one shared
     * value.
     */
    public static boolean mEditingviewOpen;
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
    private RouteManager mRouteManager;
    private TrackManager mTrackManager;
    private ImageButton mEditingRouteView;
    private LinearLayout mLayoutGridArea;
    private LinearLayout mLayoutZoomArea;
    private ProgressBar mProgressBarCalcultingPath;
    private TextView tv_progressCalc;
    private GPSServiceReceiver mGPSReceiver;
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
    private DistanceTool mDistanceTool;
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

    private InAppManager mInAppManager;
    private DatePicker.OnDateChangedListener m_dp_tidesim_predictionDate_listener;
    private TimePicker.OnTimeChangedListener m_dp_tidesim_predictionHour_listener;
    private boolean firstZoom;
    private int lastZoomLevel;
    private boolean ignoreTabChange;
    private boolean isCurrentlyAboveThreshold;
    private int mColorButtonsResID;
    private int mBackgroundStatus;
    /**
     * Held in seconds, as is mTidesimEpochTimeSec. A millisecond value such as
     * System.currentTimeMillis() must be divided by 1000 first, so 90000 ms becomes 90.
     */
    private long mTidesimStartTimeSec;
    private long mTidesimEpochTimeSec;
    private boolean mIsTideSimulation;
    private TextView m_tv_rotgps;
    private TextView m_tv_rotcompass;
    LinearLayout m_ll_rotdir;
    private boolean mIsGPSFix;
    private AISManager mAISManager;
    private Runnable progressRunnable;
    private Handler progressHandler;

    private MapObjectsListHelper mMapObjectListHelper;

    LinearLayout m_ll_trackData;
    TextView m_tv_trackDistance;
    TextView m_tv_trackAvgSpeed;
    TextView m_tv_trackTotalTime;
    private LinearLayout m_tidesim_toobar_fl;

    private Location mMM_LastLocation;
    private MileMarkerDatabaseHelper.MileMarkerInfo mLastMileMarker;
    /**
     * Final without an initializer, like mStoringDataHandler, mAnchorMessageAnim,
     * mServiceConnection and timerRunnable, so every constructor must assign each of them. The
     * class will not compile if any constructor path leaves one unset.
     */
    private final Handler mTimerHandler;
    private TextView mMemory;
    private TextView mFreeSpace;
    private TextView mMbDowloaded;
    private final Handler mStoringDataHandler;
    private LinearLayout m_ll_tideSimulation;
    private Handler mHideButtonsHandler;
    private Runnable mHideButtonsRunnable;

    final Animation mAnchorMessageAnim;
    Calendar mCalendar;

    /**
     * java.text.DateFormat instances are not thread-safe. mDflong, mDfshort and mDfmedium must
     * each be used from one thread at a time, or concurrent formatting can produce garbled text.
     */
    private DateFormat mDflong;
    private DateFormat mDfshort;
    private DateFormat mDfmedium;
    private boolean mDepthAlarmDone;
    private int mDepthAlarmCounter;

    private final ServiceConnection mServiceConnection;

    private LocationUpdatesService mGPSService;
    private boolean mBound;

    private List<GECTile> mListGrideTile;
    private ArrayList<myGeoPoint> KeyGeoList;
    private Handler mPoisSearchHandler;

    private myMapListener mMapViewListener;
    private int mMapWidthOnScreen;
    private Set<String> mListOfDownloadeTiles;
    private boolean mFirstRun;
    private LinearLayout mSettings_ll;
    LinearLayout mWeather_ll;
    private LinearLayout mSearch_ll;
    private LinearLayout mGrid_ll;
    private LinearLayout mCamera_ll;
    private ImageButton mCameraButton;
    private ProgressBar mTimer;
    private View mTouch;
    private LinearLayout mImportLayout;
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
    /**
     * Boxed Boolean, null until first assigned. Using it directly in a condition unboxes it and
     * throws NullPointerException while null, so assign it first or compare with
     * Boolean.TRUE.equals(...).
     */
    private Boolean isLongPress;

    private Handler sogVmgHandler;
    private Runnable sogVmgRunnable;
    private boolean showVMG;
    private int downloadMonitoring;

    private Button mButtonStartDownload;
    private Button mButtonCancelDownload;
    private LinearLayout mDownloadedMapField;
    private UserDatabaseHelper.UserDataCursor mCursor;
    private TextView mTileSizeField;
    private FrameLayout mLayoutMapView;
    private FrameLayout mLayoutClickMask;
    private TextView mAARemoteMessage_tv;
    private CircleProgressView mCircleProgressView;
    private LinearLayout mLayoutProgressBarArea;
    private int mLastFriendsZoom;

    private ImageButton mButtonScale;
    private ImageButton mButtonGrid;
    private boolean mUpdateAllOn;
    ImageButton mSail250_ib;
    LinearLayout mSail250_ll;
    private int mLastSail250TallShipZoom;
    Handler mUpdateSail250Handler;
    int delaySail250;
    private Runnable mUpdateSail250Runnable;
    int mRotationMode;
    private boolean isRunninganimation;
    private int circleSize;
    private ProgressBar mProgressTrack;

    private GestureDetectorCompat gestureDetectorCompat;
    private final Runnable timerRunnable;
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

    Handler mDrawAISMarkerHandler;
    int delay;
    private Runnable mDrawAISMarker;
    /**
     * Boxed Boolean with the same null caveat as isLongPress.
     */
    private Boolean isFingerReleased;
    private LinearLayout mLSinfo_ll;
    Map<String, ArrayList> toImportData;
    private Thread mInternalTaskImport;
    private int markerToImport;
    private int tracksToImport;
    private int routeToImport;

    private int markerImported;
    private int tracksImported;
    private int routeImported;
    boolean bigArchive;
    boolean importInProgress;
    private TextView mImportTitle;
    private TextView mImportMessage;
    private ArrayList<String> mImportFilePaths;
    private boolean isAnimating;
    private ValueAnimator animator;
    private int infoLooperCounter;
    int importedPercentage;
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
    public static int REQUEST_GPS = 0;
    public static int REQUEST_GPS_BACKGROUND =  2;
    private boolean mGridAutoShown;
    private String mCurrentPhotoPath;
    private String mCurrentPhotoName;
    private String mGeoInfo;

    private boolean destroyed;
 }
