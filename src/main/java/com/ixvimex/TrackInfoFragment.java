/*
 * Shows the summary of one stored track in a fragment and lets the user act on it: center it on
 * the map, share it, start or stop navigation, reverse, duplicate or delete it, and open detail
 * screens. onCreate finds the track id in the fragment arguments, or else in the activity intent.
 * It loads the track, builds the altitude and speed chart data into static fields, registers a
 * track-change listener and two local broadcast actions, and starts a route explorer search.
 * onCreateView binds the views and hands them that precomputed data, so calculateGraphsData must
 * run first. updateUI re-reads the track into the views and reposts itself every second while the
 * track is navigating or its route explorer is calculating, until onPause or onDestroy cancels the
 * chain. Route explorer parts run only when MobileAppConstants.APPTYPE differs from the one
 * special value tested throughout.
 */
package com.ixvimex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.routeexplorer.RouteExplorerFragment;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Most chart state is static, so every instance shares it; building data for one track replaces
 * what any other instance reads.
 */
public class TrackInfoFragment extends Fragment {	

    /**
     * Argument and extra keys: EXTRA_TRACK_ID is read with -1 as "no track", EXTRA_TRACKPOINT_TIME
     * with 0, and dettagliTracciaAltitudine writes EXTRA_TRACKPOINT_DISTANCE for the altitude
     * screen.
     */
    public static final String EXTRA_TRACK_ID = "com.ixvimex.TrackInfo.track_id";
    public static final String EXTRA_TRACKPOINT_TIME = "com.ixvimex.TrackInfo.track_point_time";
    public static final String EXTRA_TRACKPOINT_DISTANCE = "com.ixvimex.TrackInfo.track_point_distance";
    public static final String EXTRA_TRACK_CENTER_ONMAP = "com.ixvimex.TrackInfo.trackIsCentered";
    public static final String EXTRA_CALLER = "com.ixvimex.TrackInfo.caller";

    /**
     * The track shown, loaded in onCreate and replaced by a fresh copy when a trim broadcast
     * arrives; the view methods dereference it directly.
     */
    private Track mTrack;
    private TrackManager mTrackManager;

    private TextView mNameField;
    private TextView mDescriptionField;
    private TextView mTotalDistanceField;
    private TextView mTotalTimeField;
    private TextView mMediumSpeedField;
    private TextView mMaxSpeedField;
    private TextView mDateField;
    private ImageView mTrackIconField;
    private ImageButton mOnMapButton;
    private ImageButton mPlayButton;
    private ImageButton mDeleteButton;
    private ImageButton mShareButton;
    /**
     * Route explorer spinner; updateUI shows it while no objects are found and hides it once the
     * calculation has stopped.
     */
    ProgressBar mCaclulatingRE_pb;

    /**
     * Cumulative distance mapped to altitude for every kept point, stored after sign clamping but
     * before any feet conversion. Two points at the same cumulative distance share one key, so the
     * later one wins.
     */
    public static Hashtable<Double, Integer> dizionarioValoriAltitudine;
    /**
     * Extremes of the plotted altitudes, in feet when the distance unit is not km. They start at 0
     * and 30000, so the maximum never falls below 0: depths of -5 and -20 give 0 and -20.
     */
    public static int altitudineMassima;
    public static int altitudideMinima;
    /**
     * Holds the single altitude Line wrapped by mAltitudeGraphData; rebuilt on every
     * calculateGraphsData call.
     */
    public static List<Line> lines;

    private TextView mMinAltitudeField;
    private TextView mMaxAltitudeField;
    private LinearLayout mAltitudeChart_ll;
    private TextView mMinAltitudeLabel_tv;
    private TextView mMaxAltitudeLabel_tv;
    private LinearLayout mAltitutdeDetails_ll;
    private ImageButton mAltitutdeDetails_ib;
    private TextView mAltitudeLabel_tv;
    private LinearLayout mDuration_ll;
    private LinearLayout mDurationDetails_ll;
    private TextView mTotalTimeLabel_tv;
    private TextView mTotalDistanceLabel_tv;

    /**
     * One more than the number of filled altitude array entries, because counting starts at 1.
     */
    static int contaRecordAltitudine;
    /**
     * Sign-clamped altitudes of kept points without feet conversion, parallel to arrayDistanza.
     */
    static int[] arrayAltitudine;

    /**
     * Cumulative distance at each kept point, the same values used as x coordinates of the
     * altitude chart.
     */
    static Double[] arrayDistanza;
    /** The track-point index of each entry of arrayDistanza and arrayAltitudine. */
    static int[] arrayIndice;

    /**
     * Sum of getDistMod over kept points only; points dropped by the altitude filter add no
     * distance. It sets the altitude viewport width and the touched-point distance.
     */
    public static double mAltitudeGraphTotalDistance;
    /**
     * Replaced, not mutated, by calculateGraphsData, so a chart has to be handed the new object
     * before it shows new data.
     */
    public static LineChartData mAltitudeGraphData;

    /**
     * Whole seconds since the first point mapped to clamped speed before unit conversion; points
     * within the same whole second overwrite each other.
     */
    public static Hashtable<Integer, Float> dizionarioValoriVelocita;
    /**
     * Speed extremes after conversion to the display unit; they start at 0 and 1000 and bound the
     * speed viewport.
     */
    public static double velocitaMassima;
    public static double velocitaMinima;
    public static List<Line> linesVelocita;
    public static LineChartData mSpeedGraphData;

    /**
     * One more than the number of processed points; minus one it is the index of the point being
     * processed, which is what arrayIndice records.
     */
    static int contaRecordVelocita;
    /**
     * Whole seconds since the first point, one entry for every track point.
     */
    static int[] arraySecondi;
    /**
     * Speed of every point clamped to [0, track max speed], unconverted, parallel to arraySecondi.
     */
    static float[] arrayVelocita;

    private LinearLayout mSpeedDetails_ll;
    private ImageButton mSpeedDetails_ib;

    /**
     * Time of the first point and the latest time seen; their difference divided by 1000 sets the
     * speed chart width.
     */
    public static long mSpeedGraphMinTime;
    public static long mSpeedGraphMaxTime;

    public static final String TAG = "TrackInfoFragment";

    private ImageButton mBack_ib;

    /**
     * Static so other code can reach the visible charts; onDestroyView clears them only while they
     * still belong to this instance's view.
     */
    public static LineChartView mAltitudeGraph;
    public static LineChartView mSpeedGraph;

    private ImageButton mDuplicate_ib;
    private ImageButton mReverse_ib;
    private LinearLayout mPrincipalTextField_ll;
    private TextView mExternalPathTitle;
    /**
     * Short date format used for the external file's update line.
     */
    DateFormat mDtformatShort = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * calculateGraphsData sets this false outside the special APPTYPE when no negative value was
     * kept, and onCreateView then hides the altitude block; nothing here sets it back to true.
     */
    private Boolean mDrawAltitudeGraph=true;
    /**
     * Bundle the track id came from, either the fragment arguments or the activity extras; the
     * same object is passed on to the detail fragments.
     */
    private Bundle mTrackInfo = null;
    /**
     * Cumulative distance of the point whose time equals mTouchedTrackPointTime, or 0 when no kept
     * point matched.
     */
    private double mTouchedTrackPointDistance;
    /**
     * Time of a point chosen by the caller, compared for exact equality with each track point's
     * time.
     */
    private long mTouchedTrackPointTime;
    private TextView mStatus_tv;
    private TextView mBridge_tv;
    private TextView mDanger_tv;
    private TextView mFuelType_tv;
    private TextView mFuelPrice_tv;
    /**
     * Who opened this screen; the values NavManager and NavManager1 decide whether the route
     * explorer search reruns and whether its screen opens on resume.
     */
    private String mCaller;
    private int mTextColorResID;
    private LinearLayout mDataAvailable_ll;
    private LinearLayout mDataNotAvailable_ll;
    private int mColorButtonsResID;
    private ImageButton mRouteExpDetails_ib;
    /**
     * Private preferences, read here for the selected fuel type and the route explorer switch.
     */
    private SharedPreferences mPrefs;
    /**
     * Carries the one-second refresh chain that updateUI starts; bound to the looper of the thread
     * creating the fragment.
     */
    private final Handler mRefreshHandler = new Handler();
    /**
     * Re-enters updateUI, which itself decides whether to post this runnable again.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    /**
     * Prepares all data before any view exists. Arguments take priority, and the activity extras
     * are used only when getArguments() is null. mCaller is first read from the activity intent
     * and then overwritten from whichever bundle was chosen, which sets it to null if that bundle
     * lacks the key. With no id found, only a log line is written and no listener or receiver is
     * registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Define SharedPreferences
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        mCaller = getActivity().getIntent().getStringExtra(EXTRA_CALLER);

        mTouchedTrackPointDistance = 0.0;
        mTouchedTrackPointTime=0;

        // Stays -1 when neither bundle exists or neither holds the key.
        long mTrackId = -1;
        mTrackInfo = getArguments();
        if (mTrackInfo != null) {
            mTrackId = mTrackInfo.getLong(EXTRA_TRACK_ID, -1);
            mTouchedTrackPointTime = mTrackInfo.getLong(EXTRA_TRACKPOINT_TIME, 0);
            mCaller=mTrackInfo.getString(EXTRA_CALLER);
        }
        else{
            mTrackInfo = getActivity().getIntent().getExtras();
            if (mTrackInfo != null) {
                mTrackId = mTrackInfo.getLong(EXTRA_TRACK_ID, -1);
                mTouchedTrackPointTime = mTrackInfo.getLong(EXTRA_TRACKPOINT_TIME, 0);
                mCaller=mTrackInfo.getString(EXTRA_CALLER);
                    }

        }

        mTrackManager = TrackManager.get();

        if (mTrackId != -1) {
            mTrack = mTrackManager.getTrack(mTrackId);

            // Must run before onCreateView, which reads mDrawAltitudeGraph and the static chart
            // data this fills.
            calculateGraphsData();  //inizializza i dati dei grafici di altitudine e velocita

            mTextColorResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());

            // Refreshes the views only for changes to this track's id; onDestroy detaches it by
            // passing null to the same setter.
            mTrackManager.setTrackChangeListener(new TrackManager.TrackChangeListener() {
                @Override
                public void onTrackChanged(long trackId) {
                    if (trackId == mTrack.getId()) {
                        updateUI();
                    }
                }
            });

            Log.d(TAG, "ROUTE INFO START SEARCH " + new Date().toString());
            mTrack.initRouteIncrementalDatas();
            // Outside the special APPTYPE a search always runs when nothing is calculated yet;
            // with earlier results it is skipped for a NavManager or NavManager1 caller
            // (case-insensitive) and rerun for any other or null caller.
            if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                mTrack.createRouteExplorer(this.getContext(), mTrackManager.getMapView());
                if (mTrack.getRouteExplorerManager().alreadyCalculated()) {
                    if(mCaller ==null || (mCaller !=null && !mCaller.equalsIgnoreCase("NavManager") && !mCaller.equalsIgnoreCase("NavManager1"))) {
                        mTrack.getRouteExplorerManager().searchRouteExplorerObjects();
                    }
                }
                else{
                    mTrack.getRouteExplorerManager().searchRouteExplorerObjects();
                }
            }
            Log.d(TAG, "ROUTE INFO END SEARCH " + new Date().toString());

            // Both actions go to one receiver, so the single unregister call in onDestroy detaches
            // both.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_TrackSettingsChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Track_Trimmed"));
        }
        else{
            Log.i(TAG, "Called info with unexisting ID");
        }
    }

    /**
     * Cancels a pending refresh and detaches the track listener and the receiver, so none of them
     * can reach updateUI after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mTrackManager.setTrackChangeListener(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroyView() {
        // Another instance may have assigned the static chart fields since; the identity check
        // against this view's chart clears them only when they are still this instance's. Both are
        // cleared together because onCreateView always sets them together.
        if (getView() != null && mAltitudeGraph == getView().findViewById(R.id.chartAltitude)) {
            mAltitudeGraph = null;
            mSpeedGraph = null;
        }
        super.onDestroyView();
    }

    /**
     * Inflates the layout, wires every click handler and fills the fields from mTrack and the
     * static chart data built in onCreate. The updateUI call in onResume later refines button
     * states and the route explorer text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.track_info, parent, false);

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_trackinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false pops the back stack rather than finishing the activity.
                closeMyFragment(false);
            }
        });

        //listener
        v.findViewById(R.id.ll_TrackInfoName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaSettaggi();
            }
        });

        v.findViewById(R.id.ib_TrackInfoGoSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaSettaggi();
            }
        });


        v.findViewById(R.id.ibTrackInfoAltitudeDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaAltitudine();
            }
        });

        v.findViewById(R.id.llDurationInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaDurata();
            }
        });
        v.findViewById(R.id.ibDurationInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaDurata();
            }
        });

        v.findViewById(R.id.ll_track_speedgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaVelocita();
            }
        });
        v.findViewById(R.id.ib_track_speedgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dettagliTracciaVelocita();
            }
        });

        mSpeedDetails_ll = (LinearLayout)v.findViewById(R.id.ll_track_speedgo);
        mSpeedDetails_ib = (ImageButton)v.findViewById(R.id.ib_track_speedgo);

        mNameField = (TextView)v.findViewById(R.id.textViewTrackInfoName);
        mNameField.setText(mTrack.getName());

        mDescriptionField = (TextView)v.findViewById(R.id.textViewTrackInfoDescription);
        mDescriptionField.setText(mTrack.getDescription());

        mTotalDistanceField = (TextView)v.findViewById(R.id.textViewTrackInfoTotalDistance);

        // Outside route mode 1 the track's own total distance is shown; in route mode 1 the
        // remaining distance of NavManager's current navigation object.
        if (mTrack.getRouteMode() !=1) {
            mTotalDistanceField.setText(Utility.spannableStringForUnits(Utility.distanceString(mTrack.getTotalDistance(), true), getContext()));
        } else {
            double routeRemaining = NavManager.get().getCurrentNavObject().getDistanceRemaining();
            Log.i("DEBUG ROUTE INFO", Utility.distanceString(routeRemaining,true));
            mTotalDistanceField.setText(Utility.spannableStringForUnits(Utility.distanceString(routeRemaining,true), getContext()));
        }

        mTotalTimeField = (TextView)v.findViewById(R.id.textViewTrackInfoTotalTime);

       //External file management
        mPrincipalTextField_ll=(LinearLayout) v.findViewById(R.id.ll_principalField);
        mExternalPathTitle=(TextView) v.findViewById(R.id.tv_external_file_path);
        ExternalUserDataFile externalFile=mTrack.getExternalFile();

        // For a track linked to an external file, shows file name, user and date and tints the
        // header; updateUI decides whether that block is visible.
        if(externalFile!=null){
           String externalFileText=String.format(getString(R.string.file_by_user),externalFile.getFileName(),externalFile.getUser())+"\n"+getString(R.string.ais_updatedon)+": "+mDtformatShort.format(externalFile.getDate());
           mExternalPathTitle.setText(externalFileText);
           mPrincipalTextField_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
        }

        // Remaining time appears only in route mode 1 with a positive real speed; route mode 1 at
        // speed 0 still shows the recorded total duration.
        if (mTrack.getRouteMode() == 1 && NavManager.get().getRealSpeed() > 0) {
            mTotalTimeField.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(NavManager.get().getCurrentNavObject().getTimeRemaining()), getContext()));
        } else {
            mTotalTimeField.setText(Utility.spannableStringForTimeString(Utility.formatDurationMillis(mTrack.getTotalTime()), getContext()));
        }
        mMediumSpeedField = (TextView)v.findViewById(R.id.textViewTrackInfoMediumSpeed);
        mMediumSpeedField.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getAverageSpeedTotal()), getContext()));
        mMaxSpeedField = (TextView)v.findViewById(R.id.textViewTrackInfoMaxSpeed);
        mMaxSpeedField.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getMaxSpeed()), getContext()));
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        mDateField = (TextView)v.findViewById(R.id.tvTrackInfoDate);
        mDateField.setText(formatter.format(mTrack.getStartDate()));


        mTrackIconField = (ImageView)v.findViewById(R.id.imageViewTrackInfoIcon);
        // Codes 1 to 7 map to standard colours and 11 to 19 to colour resources; any other code,
        // such as 0 or 8 to 10, falls to red. updateUI repeats this switch, so both must change
        // together.
        int color=mTrack.getColor();
        @SuppressLint("DiscouragedApi") int resID=getResources().getIdentifier("trackforlist_new", "drawable", getActivity().getPackageName());
        mTrackIconField.setImageResource(resID);

        switch (color) {
            case 1:  mTrackIconField.setBackgroundColor(Color.RED);
                break;
            case 2:  mTrackIconField.setBackgroundColor(Color.YELLOW);
                break;
            case 3:  mTrackIconField.setBackgroundColor(Color.GREEN);
                break;
            case 4:  mTrackIconField.setBackgroundColor(Color.BLUE);
                break;
            case 5:  mTrackIconField.setBackgroundColor(Color.MAGENTA);
                break;
            case 6: mTrackIconField.setBackgroundColor(Color.WHITE);
                break;
            case 7: mTrackIconField.setBackgroundColor(Color.BLACK);
                break;
            case 11: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                break;
            case 12: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                break;
            case 13: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                break;
            case 14: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                break;
            case 15: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                break;
            case 16: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                break;
            case 17: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                break;
            case 18: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                break;
            case 19: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                break;
            default:  mTrackIconField.setBackgroundColor(Color.RED);
        }

        mAltitudeLabel_tv = (TextView)v.findViewById(R.id.tvAltitudeInfo);
        mAltitudeChart_ll = (LinearLayout)v.findViewById(R.id.ll_chartAltitude);
        mMinAltitudeLabel_tv = (TextView)v.findViewById(R.id.tvTrackInfoMinAltitudeLabel);
        mMaxAltitudeLabel_tv = (TextView)v.findViewById(R.id.tvTrackInfoMaxAltitudeLabel);
        mAltitutdeDetails_ll = (LinearLayout)v.findViewById(R.id.llTrackInfoAltitudeDetails);
        mAltitutdeDetails_ib = (ImageButton)v.findViewById(R.id.ibTrackInfoAltitudeDetails);
        mDuration_ll = (LinearLayout) v.findViewById(R.id.llTrackInfoDuration);
        mTotalDistanceLabel_tv = (TextView)v.findViewById(R.id.tvTrackInfoTotalDistanceLabel);
        mTotalTimeLabel_tv = (TextView)v.findViewById(R.id.tvTrackInfoTotalTimeLabel);
        mDurationDetails_ll = (LinearLayout)v.findViewById(R.id.llDurationInfoButton);

        // Three cases: the special APPTYPE shows the block labelled as altitude; other types show
        // it as depth with depth colours while mDrawAltitudeGraph is true; otherwise the block is
        // hidden.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.layoutAltitudeInfo).setVisibility(View.VISIBLE);
            v.findViewById(R.id.llDurationInfoButton).setVisibility(View.VISIBLE);
            mAltitudeLabel_tv.setText(R.string.altitudine);
        } else if(mDrawAltitudeGraph){
            v.findViewById(R.id.layoutAltitudeInfo).setVisibility(View.VISIBLE);
            mAltitudeLabel_tv.setText(R.string.elem_depth_label);
            mAltitudeChart_ll.setBackground(getActivity().getResources().getDrawable(R.drawable.layer_shape_depth));
            mMinAltitudeLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID,null));
            mMaxAltitudeLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID,null));
            mDuration_ll.setBackgroundColor(getActivity().getResources().getColor(R.color.rosso_altitudine, null));
            mTotalDistanceLabel_tv.setTextColor(getActivity().getResources().getColor(R.color.rosso_scritte_altitudine, null));
            mTotalTimeLabel_tv.setTextColor(getActivity().getResources().getColor(R.color.rosso_scritte_altitudine, null));
        }
        else {
            v.findViewById(R.id.layoutAltitudeInfo).setVisibility(View.GONE);
        }

        mMinAltitudeField = (TextView)v.findViewById(R.id.textViewTrackInfoMinAltitude);
        mMaxAltitudeField = (TextView)v.findViewById(R.id.textViewTrackInfoMaxAltitude);
        // updateUI repeats these same two assignments for each APPTYPE, so edit both places
        // together.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mMinAltitudeField.setText(Utility.altString(mTrack.getAltitudeMin()));
            mMaxAltitudeField.setText(Utility.altString(mTrack.getAltitudeMax()));
        } else {
            mMinAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMax()), getContext()));
            mMaxAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMin()), getContext()));
        }

        mAltitudeGraph = (LineChartView)v.findViewById(R.id.chartAltitude);
        mAltitudeGraph.setLineChartData(mAltitudeGraphData);
        mAltitudeGraph.setViewportCalculationEnabled(false);  // preferibile settarla a false se si vogliono usare i metodi di manipolazione dei grafici
        // Overwrites the chart's maximum and current viewport from the static extremes;
        // mAltitudeGraph must already be assigned.
        resetViewportAltezza();

        mSpeedGraph = (LineChartView)v.findViewById(R.id.chartSpeed);
        mSpeedGraph.setLineChartData(mSpeedGraphData);
        mSpeedGraph.setViewportCalculationEnabled(false);  // preferibile settarla a false se si vogliono usare i metodi di manipolazione dei grafici
        resetViewportVelocita();

        // cliccando sull'icona del planisfero la traccia viene centrata sulla mappa
        mOnMapButton = (ImageButton)v.findViewById(R.id.imageButtonTrackInfoShowOnMap);
        // Centers the track on the map, then broadcasts the map-centered action for any listener.
        mOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTrackManager.centerTrack(mTrack, 0);
                sendActionMapCentered();
            }
        });

        mShareButton = (ImageButton)v.findViewById(R.id.imageButtonTrackInfoShare);
        // set the color of share icon to black
        mShareButton.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        // Opens popup type 9 at the button's position; its answer picks the download mode: 1 gives
        // 2, 2 gives 1, 3 gives 0 and 5 gives 3. Any other answer does nothing.
        mShareButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(final View view) {
        		Log.i("Want to share Track", "Selected track id: "+mTrack.getId());
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        		DialogPopup dlg = DialogPopup.newInstanceRecPopup(9, view.getLeft(), view.getTop());
        		dlg.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
        			@Override
        			public void returnValue(int val) {
        				if(val==1) mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 2);
        				if(val==2) mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 1);
        				if (val==3) mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 0);
        				if (val==5) mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 3);
        			}
        		});
        		dlg.show(ft,"popup");
            }
        });

        mPlayButton = (ImageButton)v.findViewById(R.id.imageButtonTrackInfoPlay);

        // Route mode 2 shows the play icon and any other mode a tinted stop icon, matching the two
        // branches of the click handler.
        if (mTrack.getRouteMode() == 2) {
            mPlayButton.setImageResource(R.drawable.icon_play);
        } else {
            mPlayButton.setImageResource(R.drawable.route_active_stop);
            mPlayButton.getDrawable().setColorFilter(getResources().getColor(R.color.background_menu), PorterDuff.Mode.SRC_ATOP);
        }

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // In route mode 2 a start popup (type 16) is offered; any other mode stops
                // navigation at once. The popup and transaction are built before the anchor check
                // so the anchor dialog's OK button can show that same popup later.
                if (mTrack.getRouteMode() == 2) {
                    final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

                    final DialogPopup dlgStartNavigation = DialogPopup.newInstanceRecPopup(16, view.getLeft(), view.getTop());
                    dlgStartNavigation.setDialogReturnListener(new DialogPopup.dialogReturnListener() {

                        @Override
                        public void returnValue(int val) {
                            // Answer 14 starts navigation with false unless the route manager is
                            // editing, where only a warning with an empty OK handler appears.
                            // Answer 15 starts with true without the editing check. Each start
                            // refreshes the views, then broadcasts the navigation-started action.
                            if(val==14) {
                                if (!RouteManager.get().isEditing()) {
                                    mTrackManager.startNavigation(mTrack, false);
                                    updateUI();
                                    sendNavigationStarted();
                                }
                                else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.activerouteediting_warning)
                                            .setTitle(R.string.attenzione)
                                            .setIcon(R.drawable.gec_share);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                            if(val==15) {
                                mTrackManager.startNavigation(mTrack, true);
                                updateUI();
                                sendNavigationStarted();
                            }
                        }
                    });

                    // An active anchor alarm is resolved first: OK broadcasts the finish-search
                    // action, turns the alarm off and then shows the start popup; No changes
                    // nothing.
                    if (AnchorAlarmManager.get().anchorActive()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.ancoraggio_rotta_conflitto)
                               .setTitle(R.string.attenzione)
                               .setIcon(R.drawable.gec_share);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent("Gec_Event_FinishSearch");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                AnchorAlarmManager.get().setAnchorActive(false);
                                dlgStartNavigation.show(ft,"popup");
                            }
                        });
                        builder.setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        dlgStartNavigation.show(ft, "popup");
                    }
                } else {
                    // updateUI runs before the broadcast, so the icon and buttons already show the
                    // stopped state when listeners react.
                    mTrackManager.stopNavigation(mTrack);
                    updateUI();
                    sendNavigationEnded();
                }
            }
        });

        mReverse_ib = (ImageButton)v.findViewById(R.id.ib_track_reverse);
        // Popup type 23; answer 15 reverses the track. Order matters: graph data is rebuilt from
        // the reversed points, the track is saved, updateUI refreshes the text, and
        // refreshGraphsDiplay last hands the new static data objects to the charts, which would
        // otherwise keep showing the old ones.
        mReverse_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                DialogPopup dlg = DialogPopup.newInstanceRecPopup(23, view.getLeft(), view.getTop());
                dlg.setDialogReturnListener(new DialogPopup.dialogReturnListener() {

                    @Override
                    public void returnValue(int val) {
                        if(val==15) {
                            mTrack.revertNavigation();

                            calculateGraphsData();
                            TrackManager.get().updateTrackDetails(mTrack);
                            TrackManager.get().updateTrack(mTrack);

                            updateUI();
                            refreshGraphsDiplay();
                        }
                    }
                });
                dlg.show(ft,"popup");
            }
        });

        mDuplicate_ib = (ImageButton)v.findViewById(R.id.ib_track_duplicate);
        // Popup type 24; answer 15 duplicates the track, sends the same broadcast used after
        // deletion and closes this screen.
        mDuplicate_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                DialogPopup dlg = DialogPopup.newInstanceRecPopup(24, view.getLeft(), view.getTop());
                dlg.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int val) {
                        if(val==15) {
                            mTrackManager.duplicateTrack(mTrack, null);
                            sendActionTrackDeleted();
                            closeMyFragment(false);
                        }
                    }
                });
                dlg.show(ft,"popup");
            }
        });

        mDeleteButton = (ImageButton)v.findViewById(R.id.imageButtonTrackInfoDelete);
        // set the color of delete icon to red
        mDeleteButton.getDrawable().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
	           // A track tied to an external file goes through a confirm dialog whose cancel
	           // button does nothing; any other track goes through popup type 19, where answer 15
	           // deletes it by id. Both paths close the screen and broadcast the deletion action.
	           final ExternalUserDataFile extfile=UserDatabaseHelper.get(getContext()).findExternalFileForUserDataId(mTrack.getId());
	           if(extfile!=null) {
	            	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                       final String warningtext=getString(R.string.belong_synched)+" "+String.format(getString(R.string.file_by_user),extfile.getFileName(),extfile.getUser());
                       builder.setMessage(warningtext+"\n\n"+getString(R.string.delete_synched))
                               .setTitle(R.string.attenzione);
                       builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   // Deletes through the external file's path, which removes the file
                        	   // together with its user data, not just this track id.
                        	   GECAccountFolderManager.get().deleteExtFileAndUserData(extfile.getPath());
                        	   closeMyFragment(false);
                        	   sendActionTrackDeleted();
                           }
                       });
                       builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // User cancelled the dialog
                           }
                       });
                       AlertDialog dialog = builder.create();
                       dialog.show();
	           }
	           else{
	                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
	                DialogPopup dlg = DialogPopup.newInstanceRecPopup(19, view.getLeft(), view.getTop());
	                dlg.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
	                    @Override
                        public void returnValue(int val) {
	                        if(val==15) {
                                mTrackManager.deleteTrackById(mTrack.getId());
                                closeMyFragment(false);
                                sendActionTrackDeleted();
	                        }
                        }
	                });
	                dlg.show(ft,"popup");
	            }
            }
        });

        //Route Explorer section
        mCaclulatingRE_pb = (ProgressBar) v.findViewById(R.id.pb_re_calculating);

        v.findViewById(R.id.ib_re_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRouteExplorerInfo();
            }
        });

        v.findViewById(R.id.iv_re_bridge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRouteExplorerInfo();
            }
        });

        mDataAvailable_ll = (LinearLayout) v.findViewById(R.id.ll_re_line_data);
        mDataNotAvailable_ll = (LinearLayout) v.findViewById(R.id.ll_re_line_nodata);

        // Outside the special APPTYPE the route explorer row starts in its no-data state with a
        // calculating status, and updateUI switches it once results exist. In the special type the
        // section and its title are hidden and the route explorer text views stay null, which is
        // why updateUI guards each use of them with the same test.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mDataAvailable_ll.setVisibility(View.GONE);
            mDataNotAvailable_ll.setVisibility(View.VISIBLE);

            mDanger_tv = (TextView) v.findViewById(R.id.tv_re_danger);
            mBridge_tv = (TextView) v.findViewById(R.id.tv_re_bridge);
            mFuelType_tv = (TextView) v.findViewById(R.id.tv_re_fueltype);
            mFuelPrice_tv = (TextView) v.findViewById(R.id.tv_re_fuelprice);
            // On screens whose size class is below 3 the four route explorer texts shrink to 13sp.
            if (MapFragment.getSizeName(getContext()) < 3) {
                mDanger_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                mBridge_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                mFuelType_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                mFuelPrice_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }

            // A missing preference counts as DIESEL; any other stored value shows the gas label.
            if (mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equalsIgnoreCase("DIESEL")) {
                mFuelType_tv.setText(R.string.re_fueltype_diesel);
            } else {
                mFuelType_tv.setText(R.string.re_fueltype_gas);
            }

            mStatus_tv = (TextView) v.findViewById(R.id.tv_re_status);
            mStatus_tv.setText(R.string.re_calculating);
        }
        else
        {
            mDataAvailable_ll.setVisibility(View.GONE);
            mDataNotAvailable_ll.setVisibility(View.GONE);
            v.findViewById(R.id.ll_re_title).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Viewport calculation is on only while the data is set, so each chart derives a fresh maximum
     * viewport that the reset methods then copy and override. Call it after calculateGraphsData,
     * because that replaces the data objects instead of updating them.
     */
    private void refreshGraphsDiplay() {
        mAltitudeGraph.setViewportCalculationEnabled(true);
        mAltitudeGraph.setLineChartData(mAltitudeGraphData);
        mAltitudeGraph.setViewportCalculationEnabled(false);  // preferibile settarla a false se si vogliono usare i metodi di manipolazione dei grafici
        resetViewportAltezza();

        mSpeedGraph.setViewportCalculationEnabled(true);
        mSpeedGraph.setLineChartData(mSpeedGraphData);
        mSpeedGraph.setViewportCalculationEnabled(false);  // preferibile settarla a false se si vogliono usare i metodi di manipolazione dei grafici
        resetViewportVelocita();
    }

    /**
     * Subscribes to navigation changes only when a current navigation object exists in route mode
     * 1, then refreshes every field. When opened by NavManager outside the special APPTYPE, the
     * route explorer screen is added on each resume, since mCaller is only set in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (NavManager.get().getCurrentNavObject()!=null && NavManager.get().getCurrentNavObject().getRouteMode() == 1) {
            NavManager.get().addNavObjectChangeListener(mRouteChangeListener);
        }

        updateUI();

        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mCaller != null && mCaller.equalsIgnoreCase("NavManager")) {
                startRouteExplorerInfo();
            }
        }
    }

    /**
     * Stops the refresh chain and unsubscribes under the same route-mode condition used in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
        if (NavManager.get().getCurrentNavObject()!=null && NavManager.get().getCurrentNavObject().getRouteMode() == 1 && mRouteChangeListener != null) {
            NavManager.get().removeRouteChangeListener(mRouteChangeListener);
        }
    }

    /**
     * Removes this fragment with its own transaction, then either finishes the host activity (back
     * true) or pops the back stack and announces the close.
     */
    private void closeMyFragment(boolean back) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(TrackInfoFragment.this).commit();

        if(back) {
            getActivity().finish();
        }
        else
        {
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction();
        }
    }

    /**
     * Uses the application context rather than getActivity(), so it does not depend on this
     * fragment still being attached.
     */
    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Trackinfomenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Requires onCreateView to have run, since it writes to the bound views without null checks.
     * Button states are decided in layers and the last write wins: route explorer calculation
     * first, then route mode, then whether this is the manager's current track. Example: a
     * route-mode-2 track that is the current track ends with all four buttons disabled.
     */
    public void updateUI() {
        mNameField.setText(mTrack.getName());
        mDescriptionField.setText(mTrack.getDescription());

        ExternalUserDataFile externalFile=mTrack.getExternalFile();

        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if (mTrack.getRouteExplorerManager().isCalculating()) {
                mPlayButton.setEnabled(false);
                mPlayButton.setAlpha(0.3f);
                mReverse_ib.setEnabled(false);
                mReverse_ib.setAlpha(0.3f);
                mDuplicate_ib.setEnabled(false);
                mDuplicate_ib.setAlpha(0.3f);
                mDeleteButton.setEnabled(false);
                mDeleteButton.setAlpha(0.3f);
            } else {
                mPlayButton.setEnabled(true);
                mPlayButton.setAlpha(1.0f);
                mReverse_ib.setEnabled(true);
                mReverse_ib.setAlpha(1.0f);
                mDuplicate_ib.setEnabled(true);
                mDuplicate_ib.setAlpha(1.0f);
                mDeleteButton.setEnabled(true);
                mDeleteButton.setAlpha(1.0f);
            }

            // The external-file block is visible only when the track has an external file; the
            // route-mode-2 branch below sets the same visibility again.
            if(externalFile!=null){
                mPrincipalTextField_ll.setVisibility(View.VISIBLE);
            }
            else
            {
                mPrincipalTextField_ll.setVisibility(View.GONE);
            }

            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
            mDateField.setText(formatter.format(mTrack.getStartDate()));
        }

        if (mTrack.getRouteMode() !=1) {
            mTotalDistanceField.setText(Utility.spannableStringForUnits(Utility.distanceString(mTrack.getTotalDistance(), true), getContext()));
        } else {
            double routeRemaining;
            // Shows 0 when no navigation object is available instead of reading it.
            if(NavManager.get()!= null && NavManager.get().getCurrentNavObject()!=null )
            routeRemaining = NavManager.get().getCurrentNavObject().getDistanceRemaining();
            else
                routeRemaining=0.0;
            Log.i("DEBUG ROUTE INFO", Utility.distanceString(routeRemaining,true));
            mTotalDistanceField.setText(Utility.spannableStringForUnits(Utility.distanceString(routeRemaining,true), getContext()));
        }

        if (mTrack.getRouteMode() == 1 && NavManager.get().getRealSpeed() > 0) {
            mTotalTimeField.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(NavManager.get().getCurrentNavObject().getTimeRemaining()), getContext()));
        } else {
            mTotalTimeField.setText(Utility.spannableStringForTimeString(Utility.formatDurationMillis(mTrack.getTotalTime()), getContext()));
        }

        // Reversed tracks hide their speed figures and disable the speed details, matching
        // calculateGraphsData, which adds no speed points for them.
        if (mTrack.isReversed()) {
            mMediumSpeedField.setText("- - -");
            mMaxSpeedField.setText("- - -");
            mSpeedDetails_ib.setVisibility(View.INVISIBLE);
            mSpeedDetails_ll.setEnabled(false);
        } else {
            mMediumSpeedField.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getAverageSpeedTotal()), getContext()));
            mMaxSpeedField.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getMaxSpeed()),getContext()));
            mSpeedDetails_ib.setVisibility(View.VISIBLE);
            mSpeedDetails_ll.setEnabled(true);
        }

        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mMinAltitudeField.setText(Utility.altString(mTrack.getAltitudeMin()));
            mMaxAltitudeField.setText(Utility.altString(mTrack.getAltitudeMax()));
        } else {
            mMinAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMax()), getContext()));
            mMaxAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMin()), getContext()));
        }

        switch (mTrack.getColor()) {
            case 1:  mTrackIconField.setBackgroundColor(Color.RED);
                break;
            case 2:  mTrackIconField.setBackgroundColor(Color.YELLOW);
                break;
            case 3:  mTrackIconField.setBackgroundColor(Color.GREEN);
                break;
            case 4:  mTrackIconField.setBackgroundColor(Color.BLUE);
                break;
            case 5:  mTrackIconField.setBackgroundColor(Color.MAGENTA);
                break;
            case 6: mTrackIconField.setBackgroundColor(Color.WHITE);
                break;
            case 7: mTrackIconField.setBackgroundColor(Color.BLACK);
                break;
            case 11: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                break;
            case 12: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                break;
            case 13: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                break;
            case 14: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                break;
            case 15: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                break;
            case 16: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                break;
            case 17: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                break;
            case 18: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                break;
            case 19: mTrackIconField.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                break;
            default:  mTrackIconField.setBackgroundColor(Color.RED);
        }

        // With at least one route explorer object, hazard, bridge and fuel summaries replace the
        // no-data row; otherwise that row stays, with the spinner visible only while calculation
        // continues.
        if(!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            Log.d(TAG, "ROUTE EXPLORER INFO START " + new Date().toString());
            //DEBUG
            boolean res = mTrack.getRouteExplorerManager().atLeastOneREObject();
            Log.d(TAG, "ROUTE EXPLORER INFO END TEST 1 " + new Date().toString() + " " + res);
            boolean enabled = mPrefs.getBoolean("RouteExplorer_enabled", true);
            Log.d(TAG, "ROUTE EXPLORER INFO END TEST 2 " + new Date().toString() + " " + enabled);
            //DEBUG end
            if (res) {

                Log.d(TAG, "ROUTE EXPLORER INFO CHECK HAZARD " + new Date().toString());
                mDanger_tv.setText(mTrack.getRouteExplorerManager().hazardQuickInfo());
                Log.d(TAG, "ROUTE EXPLORER INFO CHECK BRIDGE " + new Date().toString());
                mBridge_tv.setText(mTrack.getRouteExplorerManager().bridgeQuickInfo());
                Log.d(TAG, "ROUTE EXPLORER INFO CHECK FUEL " + new Date().toString());
                mFuelPrice_tv.setText(mTrack.getRouteExplorerManager().fuelQuickInfo());

                mDataAvailable_ll.setVisibility(View.VISIBLE);
                mDataNotAvailable_ll.setVisibility(View.GONE);
            } else {

                mDataAvailable_ll.setVisibility(View.GONE);
                mDataNotAvailable_ll.setVisibility(View.VISIBLE);

                // The spinner is shown first and hidden, with the nothing-found text, once
                // calculation has stopped.
                mCaclulatingRE_pb.setVisibility(View.VISIBLE);
                if (!mTrack.getRouteExplorerManager().isCalculating()) {
                    mStatus_tv.setText(R.string.re_noobjectfoundmsg);
                    mCaclulatingRE_pb.setVisibility(View.GONE);
                }
            }

            Log.d(TAG, "ROUTE EXPLORER INFO START CHECK CALCULATING " + new Date().toString());
            // Schedules another refresh every 1000 ms while navigating or calculating, replacing
            // any pending one. The chain stops at the first call where both are false.
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
            if (mTrack.isNavigating() || mTrack.getRouteExplorerManager().isCalculating()) {
                mRefreshHandler.postDelayed(mRefreshRunnable, 1000);
            }
        }

        if(mTrack.isReversed())
        {
            mReverse_ib.setImageResource(R.drawable.icon_reverse);
        }

        // Route mode 2 re-enables delete, reverse and duplicate unless a route explorer
        // calculation is running outside the special APPTYPE; other modes disable them, reverse at
        // 0.5 alpha instead of 0.3.
        if (mTrack.getRouteMode() == 2) {
            mPlayButton.setImageResource(R.drawable.icon_play);
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") || (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !mTrack.getRouteExplorerManager().isCalculating())) {
                mDeleteButton.setAlpha(1.0f);
                mDeleteButton.setEnabled(true);
                mReverse_ib.setAlpha(1.0f);
                mReverse_ib.setEnabled(true);
                mDuplicate_ib.setAlpha(1.0f);
                mDuplicate_ib.setEnabled(true);
            }

            if(externalFile!=null){
                mPrincipalTextField_ll.setVisibility(View.VISIBLE);
            }
            else
            {
                mPrincipalTextField_ll.setVisibility(View.GONE);
            }
        } else {
            mPlayButton.setImageResource(R.drawable.route_active_stop);
            mPlayButton.setColorFilter(getResources().getColor(R.color.background_help));
            mDeleteButton.setAlpha(0.3f);
            mDeleteButton.setEnabled(false);
            mReverse_ib.setAlpha(0.5f);
            mReverse_ib.setEnabled(false);
            mDuplicate_ib.setAlpha(0.3f);
            mDuplicate_ib.setEnabled(false);
        }

        // The manager's current track, compared by id, can't be played, reversed, duplicated or
        // deleted from here.
        if(mTrackManager.getCurrentTrack() !=null && mTrack.getId()==mTrackManager.getCurrentTrack().getId())
        {
            mPlayButton.setAlpha(0.3f);
            mPlayButton.setEnabled(false);
            mReverse_ib.setAlpha(0.5f);
            mReverse_ib.setEnabled(false);
            mDuplicate_ib.setAlpha(0.3f);
            mDuplicate_ib.setEnabled(false);
            mDeleteButton.setAlpha(0.3f);
            mDeleteButton.setEnabled(false);
        }

        mTrack.initRouteIncrementalDatas();
    }

    /**
     * Walks the track's points once, building both chart lines plus the parallel arrays and
     * dictionaries kept in static fields. Altitudes pass a filter (non-zero and below 40000 after
     * truncation to int) and are sign-clamped; speeds are taken for every point. All results are
     * reset first, so an empty point list leaves empty lines, extremes at their start values and,
     * outside the special APPTYPE, mDrawAltitudeGraph false.
     */
    private void calculateGraphsData() {

        // calcolo dati per grafico altitudine
        int altezza;
        double distModulo;
        altitudineMassima = 0;
        altitudideMinima = 30000;
        mAltitudeGraphTotalDistance = 0;

        dizionarioValoriAltitudine = new Hashtable<>();
        lines = new ArrayList<Line>();
        final List<PointValue> altValues = new ArrayList<PointValue>();

        // calcolo dati per grafico velcità
        double velocitaIstantanea;
        long tempoTotaleSecondi;
        long tempoIstantaneoMillisecondi;
        long tempoPartenzaMillisecondi;

        velocitaMassima = 0;
        velocitaMinima = 1000;
        dizionarioValoriVelocita = new Hashtable<Integer, Float>();
        linesVelocita = new ArrayList<Line>();
        final List<PointValue> speedValues = new ArrayList<PointValue>();

        contaRecordAltitudine = 1;
        contaRecordVelocita = 1;

        mSpeedGraphMinTime = 0;
        mSpeedGraphMaxTime = 0;

        ArrayList<TrackPoint> trackPoints = mTrackManager.getTrackPoints(mTrack,true);

        arrayDistanza= new Double[trackPoints.size()];
        arrayAltitudine= new int[trackPoints.size()];
        arrayIndice= new int[trackPoints.size()];
        arraySecondi= new int[trackPoints.size()];
        arrayVelocita= new float[trackPoints.size()];

        if ((trackPoints != null) && (trackPoints.size() > 0))
        {

            tempoTotaleSecondi = 0;
            tempoIstantaneoMillisecondi = 0;
            tempoPartenzaMillisecondi = 0;

            for (TrackPoint trackPoint : trackPoints) {

                // Truncation to int comes before the filter, so -0.7 becomes 0 and is dropped.
                // Example: 12.9 becomes 12, passes, and is then clamped to 0 outside the special
                // APPTYPE.
                altezza = (int) trackPoint.getAltitude();
                if ( (altezza != 0) && (altezza < 40000) ) {     // ci sono tracce con milioni di metri di altezza?!?!?!?!
                    // TerraMap non ammette altitudini negative, le altre app non ammettono profondita positive
                    if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") ? altezza < 0 : altezza > 0) {
                        altezza = 0;
                    }

                    distModulo = trackPoint.getDistMod();
                    mAltitudeGraphTotalDistance = mAltitudeGraphTotalDistance + distModulo;

                    // Exact time match; with several matches the last one wins, and a matching
                    // point dropped by the filter never sets the distance.
                    if (trackPoint.getTime() == mTouchedTrackPointTime) {
                        mTouchedTrackPointDistance = mAltitudeGraphTotalDistance;
                    }

                    dizionarioValoriAltitudine.put(mAltitudeGraphTotalDistance, altezza);

                    // Only points that pass the altitude filter are written, so after the loop
                    // only the first contaRecordAltitudine - 1 entries of arrayDistanza,
                    // arrayAltitudine and arrayIndice are filled. The rest stay null or 0. The speed
                    // arrays below get an entry for every point.
                    arrayDistanza[contaRecordAltitudine - 1] = mAltitudeGraphTotalDistance;
                    arrayAltitudine[contaRecordAltitudine - 1] = altezza;
                    arrayIndice[contaRecordAltitudine - 1] = contaRecordVelocita - 1;
                    contaRecordAltitudine = contaRecordAltitudine + 1;

                    // Only the chart values and extremes switch to feet for units other than km;
                    // the arrays and dictionary already hold the unconverted value. Example: -10
                    // becomes (int)(-32.8) = -32.
                    if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm) {
                        altezza = (int) (altezza * 3.280839895);
                    }
                    if (altezza > altitudineMassima){
                        altitudineMassima  = altezza ;
                    }
                    if (altezza < altitudideMinima){
                        altitudideMinima  = altezza ;
                    }
                    // x is the cumulative distance as float, y the possibly converted altitude.
                    altValues.add(new PointValue((float) mAltitudeGraphTotalDistance, altezza));
                }


                // Clamped to [0, track max speed] before storing. Example: with a max of 6.0, a
                // reading of 7.5 stores 6.0 and -1 stores 0.
                velocitaIstantanea = trackPoint.getSpeedMod();
                if (velocitaIstantanea < 0) {
                    velocitaIstantanea = 0;
                }
                if (velocitaIstantanea > mTrack.getMaxSpeed()) {
                    velocitaIstantanea = mTrack.getMaxSpeed();
                }

                tempoIstantaneoMillisecondi = trackPoint.getTime();
                // The first point defines time zero and both time bounds; later points get (time -
                // start) / 1000 in whole seconds, e.g. 61500 after the start gives 61. The upper
                // bound only grows, so an out-of-order point never lowers it.
                if (contaRecordVelocita == 1) {
                    mSpeedGraphMinTime = tempoIstantaneoMillisecondi;
                    mSpeedGraphMaxTime = tempoIstantaneoMillisecondi;

                    tempoTotaleSecondi = 0;  // gestisce il primo punto
                    tempoPartenzaMillisecondi = tempoIstantaneoMillisecondi;  // mette come riferimento temporale iniziale l'ora del primo punto
                } else {
                    tempoTotaleSecondi = (tempoIstantaneoMillisecondi - tempoPartenzaMillisecondi) / 1000; // gli altri punti in secondi
                    if (tempoIstantaneoMillisecondi > mSpeedGraphMaxTime) {
                        mSpeedGraphMaxTime = tempoIstantaneoMillisecondi;
                    }
                }

                dizionarioValoriVelocita.put((int) tempoTotaleSecondi, (float) velocitaIstantanea);
                arraySecondi[contaRecordVelocita - 1] = (int) tempoTotaleSecondi;
                arrayVelocita[contaRecordVelocita - 1] = (float) velocitaIstantanea;
                // From here on only the chart value and the speed extremes are converted; units
                // other than km, mi and the two nm kinds leave the speed unchanged.
                contaRecordVelocita = contaRecordVelocita + 1;

                // determino la velocita massima di tutta la traccia
                // ci serve per gestire la scala del grafico
                if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
                    velocitaIstantanea = 3.6 * velocitaIstantanea;
                } else if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitMi) {
                    velocitaIstantanea = 2.2369362920532 * velocitaIstantanea;
                } else if ((Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNm) || (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt)) {
                    velocitaIstantanea = 1.9435611405359934 * velocitaIstantanea;
                }
                if (velocitaIstantanea > velocitaMassima){
                    velocitaMassima = velocitaIstantanea;
                }
                if (velocitaIstantanea < velocitaMinima){
                    velocitaMinima = velocitaIstantanea;
                }
                // Reversed tracks add no speed points, though their speeds still set the extremes.
                if(!mTrack.isReversed()) {
                    speedValues.add(new PointValue((int) tempoTotaleSecondi, (float) velocitaIstantanea));
                }

            }  // fine ciclo sui trackpoint

        } // fine if con controllo trackpoint

        Log.v(TAG, "clicca su scritta dettagli traccia");

        // Outside the special APPTYPE, a minimum of 0 or more means no negative value was kept, so
        // the altitude block is hidden.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && altitudideMinima >= 0) {
            mDrawAltitudeGraph = false;
        }

        //Altitude chart
        Line altLine = new Line(altValues);
        // Palette colour 4 for the special APPTYPE and 0 otherwise; the line is filled and drawn
        // without point markers.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            altLine.setColor(ChartUtils.COLORS[4]);
        } else {
            altLine.setColor(ChartUtils.COLORS[0]);
        }
        altLine.setShape(ValueShape.CIRCLE);
        altLine.setCubic(false);
        altLine.setHasLabels(false);
        altLine.setHasLabelsOnlyForSelected(false);
        altLine.setHasLines(true);
        altLine.setFilled(true);
        altLine.setHasPoints(false);
        lines.add(altLine);

        // Axes are removed, so each chart shows only its filled line.
        mAltitudeGraphData = new LineChartData(lines);
        mAltitudeGraphData.setAxisXBottom(null);
        mAltitudeGraphData.setAxisYLeft(null);

        // Only the special APPTYPE's altitude data and the speed data set a base value; the depth
        // chart keeps the library default.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mAltitudeGraphData.setBaseValue(Float.NEGATIVE_INFINITY);
        }

        //Speed  chart
        Line speedLine = new Line(speedValues);
        speedLine.setColor(ChartUtils.COLORS[2]);
        speedLine.setShape(ValueShape.CIRCLE);
        speedLine.setCubic(false);
        speedLine.setFilled(true);
        speedLine.setHasLabels(false);
        speedLine.setHasLabelsOnlyForSelected(false);
        speedLine.setHasLines(true);
        speedLine.setHasPoints(false);
        linesVelocita.add(speedLine);

        mSpeedGraphData = new LineChartData(linesVelocita);
        mSpeedGraphData.setAxisXBottom(null);
        mSpeedGraphData.setAxisYLeft(null);
        mSpeedGraphData.setBaseValue(Float.NEGATIVE_INFINITY);

    }

    /**
     * Gives the altitude chart a minimum scale: height span at least 200, width at least 2000, and
     * the two kept close to 10 to 1. Bottom is the minimum altitude and left is 0. Example
     * (special APPTYPE): min 100, max 150, length 1000 give span 200 and width 2000, so right is
     * 2000 and top 300.
     */
    private void resetViewportAltezza() {
        final Viewport v = new Viewport(mAltitudeGraph.getMaximumViewport());
        v.bottom = altitudideMinima;
        v.left = 0;
        int dislivello = altitudineMassima - altitudideMinima;

        int lunghezzapercorso = (int) mAltitudeGraphTotalDistance;
        //se il dislivello è meno di 200m impostiamo 200m per il calcolo con lunghezza maggiore di 2km
        if (dislivello < 200) {
            dislivello = 200;
        }

        //se la lunghezza del tracciato è meno di 2km impostiamo 2km per il calcolo con dislivello di 200m
        if (lunghezzapercorso < 2000) {
            lunghezzapercorso = 2000;
        }

        // Integer division, so 2100/200 is 10 and goes to the else branch. Example: length 5000
        // with span 200 gives 25, so the span becomes 500 (capped at 600).
        if ((lunghezzapercorso / dislivello) > 10) {
            //se lunghezzapercorso/dislivello>10 allora il dislivello è un decimo di lunghezzapercorso, al massimo 600
            dislivello = (lunghezzapercorso / 10);
            if (dislivello > 600) {
                dislivello = 600;
            }
        } else {
            // altrimenti il rapporto è lunghezzapercorso=10*dislivello
            lunghezzapercorso = 10 * dislivello;

            if (lunghezzapercorso < 2000) {
                lunghezzapercorso = 2000;
            }
        }

        // The whole track always fits: when the scaled width isn't larger, right is the length
        // plus 1, e.g. 5000 gives 5001.
        if (lunghezzapercorso > mAltitudeGraphTotalDistance) {
            v.right = lunghezzapercorso;
        } else {
            v.right = (float) (mAltitudeGraphTotalDistance + 1);
        }

        // Only the special APPTYPE raises the top to min plus span; other types end at the
        // maximum, which stays 0 there because their values are clamped to 0 or below.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            if ((altitudideMinima + dislivello) > altitudineMassima) {
                v.top = altitudideMinima + dislivello;
            } else {
                v.top = altitudineMassima;
            }
        } else {
            v.top = altitudineMassima;
        }

        // Setting both viewports makes the chart start fully zoomed out to these bounds.
        mAltitudeGraph.setMaximumViewport(v);
        mAltitudeGraph.setCurrentViewport(v);
    }

    /**
     * Bottom is the minimum rounded half up, the top lies at least 11 units higher, and the width
     * is the time span in seconds but at least 360. Example: min 2.3 and max 8.0 give bottom 2 and
     * top 13; a 120 s track gets right 360.
     */
    private void resetViewportVelocita() {
        final Viewport v = new Viewport(mSpeedGraph.getMaximumViewport());
        v.bottom = ((int) (velocitaMinima + 0.5));
        if ((velocitaMassima - velocitaMinima) < 11) {
            v.top = ((int) (velocitaMinima + 0.5));
            v.top = v.top + 11;
        } else {
            v.top = ((int) (velocitaMassima + 0.5));
        }
        v.left = 0;
        v.right = (int) ((mSpeedGraphMaxTime - mSpeedGraphMinTime)/1000);

        if (v.right < 360) {
            v.right = 360;  // a 36 km/h una traccia di 1 km dura 1,66 minuti
        }

        mSpeedGraph.setMaximumViewport(v);
        mSpeedGraph.setCurrentViewport(v);
    }

    /**
     * Run by the navigation listener; writes remaining distance and time straight from the current
     * navigation object, the time as a plain string rather than the styled span updateUI uses.
     */
    private void updateNavRelatedInfo() {
        double routeRemaining = NavManager.get().getCurrentNavObject().getDistanceRemaining();
        Log.i("DEBUG ROUTE INFO", Utility.distanceString(routeRemaining,true));
        mTotalDistanceField.setText(Utility.spannableStringForUnits(Utility.distanceString(routeRemaining,true), getContext()));
        float navTimeRemaining = NavManager.get().getCurrentNavObject().getTimeRemaining();
        mTotalTimeField.setText(Utility.elapsedTimeString(navTimeRemaining));
        mTrack.initRouteIncrementalDatas();
    }

    public void sendActionMapCentered() {
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void sendActionTrackDeleted() {
        Intent intent = new Intent("Gec_Event_MarkerDeleted");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Registered in onResume only for route-mode-1 navigation; it refreshes just the distance and
     * time fields.
     */
    private NavManager.NavObjectChangeListener mRouteChangeListener = new NavManager.NavObjectChangeListener() {
        @Override
        public void onRouteChanged() {
            updateNavRelatedInfo();
        }
    };

    /**
     * Without either purchase flag, tags the activity intent with the routeexplorer feature and
     * opens the purchase info screen instead. Otherwise it adds a route explorer fragment with
     * this track's id and object type Track on top of the container, pushed on the back stack so
     * Back returns here.
     */
    private void startRouteExplorerInfo() {
        FragmentManager fm=getActivity().getSupportFragmentManager();
        if (!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased()) {
            getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature","routeexplorer");
            GlobalSettingsFragment.startMasterInfo(getActivity());
        }
        else {
            Bundle args = new Bundle();
            args.putLong(EXTRA_TRACK_ID, mTrack.getId());
            args.putString("com.ixvimex.RouteExplorer.navobjtype", "Track");

            Fragment _fragment = new RouteExplorerFragment();
            _fragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragmentContainer, _fragment).addToBackStack("RouteExplorer").commit();
        }
    }

	/**
	 * The detail screens all receive the same mTrackInfo bundle object, so a value one of them
	 * stores, as dettagliTracciaAltitudine does, is seen by the later ones too. Each is added on
	 * top of this fragment, not replacing it.
	 */
	public void dettagliTracciaSettaggi() {
        FragmentManager fm=getActivity().getSupportFragmentManager();

        Fragment _fragment = new TrackSettingsFragment();
    	_fragment.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, _fragment).addToBackStack("SettingsTrack").commit();
	}

	public void dettagliTracciaAltitudine() {
        FragmentManager fm=getActivity().getSupportFragmentManager();

        Fragment _fragment = new TrackAltitudeFragment();
        // Truncated to int; 0 when no point matched the touched time.
        mTrackInfo.putInt(EXTRA_TRACKPOINT_DISTANCE, (int)mTouchedTrackPointDistance);
        _fragment.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, _fragment).addToBackStack("AltitudeTrack").commit();
	}

	public void dettagliTracciaDurata() {
        FragmentManager fm=getActivity().getSupportFragmentManager();

        Fragment _fragment = new TrackDurationFragment();
        _fragment.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, _fragment).addToBackStack("DurationTrack").commit();
	}

    public void dettagliTracciaVelocita() {
        FragmentManager fm=getActivity().getSupportFragmentManager();

        Fragment _fragment = new TrackSpeedFragment();
        _fragment.setArguments(mTrackInfo);
        fm.beginTransaction().add(R.id.fragmentContainer, _fragment).addToBackStack("SpeedTrack").commit();
    }

	/**
	 * Navigation events go out through the application context, like the menu-closed event.
	 */
	private void sendNavigationStarted() {
		Intent intent = new Intent("Gec_Event_NavigationStarted");
    LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	private void sendNavigationEnded() {
		Intent intent = new Intent("Gec_Event_NavigationEnded");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

    /**
     * A settings change only refreshes the text; a trim reloads the track from the manager and
     * then rebuilds graphs, charts and views in the same order the reverse button uses. Actions
     * other than these two fall through unhandled.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String section = intent.getAction();
            switch (section) {
                case "Gec_Event_TrackSettingsChanged":
                    updateUI();
                    break;
                case "Gec_Event_Track_Trimmed":
                    // ricarica la traccia e ricalcola i grafici
                    mTrack= mTrackManager.getTrack(mTrack.getId());
                    calculateGraphsData();
                    refreshGraphsDiplay();
                    updateUI();
                    break;
            }
        }
    };

}
