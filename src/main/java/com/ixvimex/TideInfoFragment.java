/*
 * Shows tide predictions for one station over a window running from 4 hours before to 28 hours
 * after a selected time, either as a line chart with a scrubbing seek bar or as a dated list of
 * events. onCreate resolves the station from an ID in the fragment arguments or the host intent,
 * asks XTideConnector for data at the selected time, and builds the chart points and list rows.
 * The date picker, the previous/next day buttons, the time-zone tabs and the graph/text switch
 * each change shared state (selected seconds, time zone or mode) and then call redrawGraph.
 * redrawGraph rebuilds points, axis, seek bar ranges, viewport, the now marker and the event list
 * in that order. Seek bar positions are minute offsets from the window start, and each
 * prediction's array index is read as the same minute offset.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import andxtidelib.Event;
import andxtidelib.EventType;
import andxtidelib.StationType;
import andxtidelib.UnitType;
import andxtidelib.XTideConnector;

import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Also acts as the listener for the main scrubbing seek bar, so the three callbacks below receive
 * only that bar's events.
 */
public class TideInfoFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public static final String EXTRA_TIDESTATION_ID =
            "com.ixvimex.Tide.tide_id";
    /**
     * Absolute minute offsets, from mTideGraphMinTime, that the scrubbing bar currently spans;
     * onStartTrackingTouch narrows them to the visible viewport and redrawGraph resets them to the
     * full window.
     */
    private int                mMinAsseX;
    private int                mMaxAsseX;
    private LineChartView      mTideGraph;
    private LineChartData      mTideGraphData;
    private SeekBar            mBar, mBarAsta, mBarAstaFixed;
    private TextView           mTextProgress, mStationNameField;
    private Bundle             mArguments;
    /**
     * Allocated in onCreate; the half-hour rows shown in text mode are built by initializeEvents
     * and stored in mEventsDatas.
     */
    private ArrayList<EventsData> mHalfHourEventsDatas;
    private ArrayList<EventsData> mEventsDatas;
    private EventsDataAdapter                mEventsDataAdapter;
    private ListView                         mEventsDataListView;
    /**
     * Epoch seconds bounding the plotted window; set in calculateGraphsData and read by the now
     * marker, the axis labels and the event filter.
     */
    private long               mTideGraphMinTime, mTideGraphMaxTime;
    private TCStationData      mTCStation;
    /**
     * Extremes of the current predictions, used by resetViewportTide to pad the vertical range.
     */
    private double             mTideMax, mTideMin ;
    /**
     * Maps a prediction's index (its minute offset in the window) to its value, so
     * onProgressChanged can look up the level under the seek bar and reject positions past the end
     * of the data.
     */
    private Hashtable<Integer, Double> dizionarioValori;
    /**
     * The device zone is captured once in onCreate, and the station zone is parsed from the
     * station's timezone text; the tabs switch between them.
     */
    private TimeZone           mTimeZoneDevice,mTimeZoneStation ;
    private SharedPreferences  mPrefs;
    private TCManager          mTCManager;
    private boolean            mUseStationTimeZone;
    private final String       TAG = "TideInfoFragment";
    /**
     * Passed on every fetch that covers the whole window; single-point lookups elsewhere pass 2
     * instead.
     */
    private int                options = 6;

    /**
     * mEpochTimeSec is the user's selected instant, moved by the date picker and the day buttons;
     * mNowTimeSec is the wall clock, refreshed only in redrawGraph.
     */
    private long               mEpochTimeSec, mNowTimeSec;
    private DateFormat         mDflong          = DateFormat.getDateInstance(DateFormat.LONG);
    private DateFormat         mDfshort         = new SimpleDateFormat("HH:mm");
    /**
     * The calendar and both formats are always re-zoned together, so date math, axis labels and
     * list grouping share one zone.
     */
    private Calendar           mCalendar        = Calendar.getInstance();
    private TextView           m_tv_yourtime, m_tv_stationtime;
    private TextView           m_tv_tide_graph, m_tv_tide_textual;
    private ImageButton        m_ib_tide_graph, m_ib_tide_textual, mBackButton;
    /**
     * True shows the chart; false hides it and adds half-hour samples to the event list.
     */
    private boolean            mGraphMode = true;
    private DatePicker         m_dp_predictionDate;
    private ImageButton        m_ib_previousDay, m_ib_nextDay;
    private LinearLayout       m_ll_previousDay, m_ll_nextDay, m_ll_GraphTide;
    /**
     * Colour resource looked up by name in onCreate and used for the selected tab text and the
     * active mode button.
     */
    private int                mColorButtonsResID;
    private TextView           m_tv_Date;
    private DatePicker.OnDateChangedListener m_dp_predictionDate_listener;
    /**
     * Becomes true only when TCManager exists and a station ID was supplied; onCreateView closes
     * the fragment when it is false.
     */
    private boolean            isTcManagerInizialized = false;

    @Override
    public void onCreate (Bundle savedInstanceState){
        // Without this setup the later views have no data, so every failure path leaves
        // isTcManagerInizialized false for onCreateView to handle.
        super.onCreate(savedInstanceState);
        Log.i("TRACK_INFO_FRAG", "Start onCreate");

        mArguments = getArguments();
        // Falls back to the hosting activity's intent extras, so the fragment works both when
        // added with arguments and when it is the activity's only content.
        if (mArguments == null)
            mArguments=getActivity().getIntent().getExtras();
        // A missing extra yields -1, which skips all station setup below.
        long id = mArguments.getLong(EXTRA_TIDESTATION_ID,-1);

        mTimeZoneDevice = Calendar.getInstance().getTimeZone();
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs",
                Context.MODE_PRIVATE);

        // Whole seconds since the epoch; the selected time starts at the current instant, so the
        // now marker initially sits 240 minutes into the window.
        mEpochTimeSec = Calendar.getInstance().getTime().getTime()/1000;
        mNowTimeSec = mEpochTimeSec;

        mTCManager = TCManager.get();
        if (mTCManager == null) {
            Log.e(TAG, "TCManager hasn't been initialized correctly ");
            Toast.makeText(getContext(),R.string.error, Toast.LENGTH_LONG).show();
        }
        else {
            // getIdentifier resolves the colour by name at runtime and returns 0 if no such
            // resource exists.
            mColorButtonsResID = getActivity().getResources().getIdentifier(
                    "blu_bottoni",
                    "color",
                    getActivity().getPackageName());

            if (id != -1) {
                mTCStation = mTCManager.findTCStationDataByID(id);
                // first force the correct units for prediction calculation
                if (Utility.getDepthUnit()== Utility.depthUnitEnum.depthUnitFeet)
                    XTideConnector.getInstance().setUnits (UnitType.FEET);
                else
                    XTideConnector.getInstance().setUnits (UnitType.METERS);
                // Must run before calculateGraphsData, which reads the station data's predictions
                // array.
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                // Both containers must exist before calculateGraphsData, which clears the map and
                // writes lines into the chart data.
                dizionarioValori = new Hashtable<>();
                mTideGraphData = new LineChartData();
                // Keeps only the text after the first colon; with no colon indexOf gives -1, so
                // the whole string is used. For example ":America/New_York" becomes
                // "America/New_York". TimeZone.getTimeZone returns GMT for an ID it does not
                // recognise.
                mTimeZoneStation = TimeZone.getTimeZone(mTCStation.getStationData().timezone.substring(mTCStation.getStationData().timezone.indexOf(":")+1,mTCStation.getStationData().timezone.length()));
                // The saved choice decides which zone the calendar and both formats start in.
                mUseStationTimeZone = mPrefs.getBoolean("tc_use_station_timezone", false);
                if (mUseStationTimeZone) {
                    mCalendar.setTimeZone(mTimeZoneStation);
                    mDflong.setTimeZone(mTimeZoneStation);
                    mDfshort.setTimeZone(mTimeZoneStation);
                }
                else
                {
                    mCalendar.setTimeZone(mTimeZoneDevice);
                    mDflong.setTimeZone(mTimeZoneDevice);
                    mDfshort.setTimeZone(mTimeZoneDevice);
                }
                // Order matters: calculateGraphsData sets mTideGraphMinTime and mTideGraphMaxTime,
                // which initializeEvents needs to decide whether to add the now row.
                calculateGraphsData(mEpochTimeSec);
                mEventsDatas = new ArrayList<EventsData>();
                mHalfHourEventsDatas = new ArrayList<EventsData>();
                updateEventsDatas();

                // Created here but attached only when startDateSelector initialises the picker.
                m_dp_predictionDate_listener = new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(DatePicker arg0, int year, int month, int day)
                    {
                        // Keeps the time of day of the current selection and swaps only the date.
                        // For example, a selection at 14:30:00 moved to another day stays at
                        // 14:30:00 in the calendar's current zone; month is zero-based in both
                        // DatePicker and Calendar.
                        mCalendar.setTime(new Date(mEpochTimeSec * 1000));
                        int hours   = mCalendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = mCalendar.get(Calendar.MINUTE);
                        int seconds = mCalendar.get(Calendar.SECOND);
                        mCalendar.set(year, month, day, hours, minutes, seconds);
                        mEpochTimeSec = mCalendar.getTimeInMillis()/1000;
                        // Refetches for the new instant before redrawing, because redrawGraph
                        // plots whatever predictions the station data holds.
                        XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                        redrawGraph (mEpochTimeSec);
                        // The long date follows the formats' zone, so it can differ from the
                        // picked day when the zones differ.
                        m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
                    }
                };

                // Set last, so any failure earlier in this branch leaves the flag false.
                isTcManagerInizialized = true;
            }
            else {
                // With no valid ID the flag stays false and onCreateView removes the fragment.
                Log.i(TAG, "Called info with unexisting ID");
            }
        }
    }

    @Override
    public void onPause()
    {
        // The tab handlers already write the preference on each click; this writes the in-memory
        // choice again only when the stored value differs.
        boolean prefsUseStationTimeZone = mPrefs.getBoolean("tc_use_station_timezone", false);
        if (mUseStationTimeZone != prefsUseStationTimeZone) {
            mPrefs.edit().putBoolean("tc_use_station_timezone", mUseStationTimeZone).apply();
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated even on failure because onCreateView must return a view; the closing
        // transaction then removes it.
        View v = inflater.inflate(R.layout.tide_graph_layout, container, false);

        if (!isTcManagerInizialized)
        {
            // Removes this fragment, pops the back stack and broadcasts the close action.
            closeMyFragment(false);
            return v;
        }

        m_ll_GraphTide = (LinearLayout) v.findViewById(R.id.ll_chartTide);

        mStationNameField = (TextView)v.findViewById(R.id.tv_tideInfo_StationName);
        // Needs mTCStation, which is set only when the flag above is true.
        mStationNameField.setText(mTCStation.getName());

        m_dp_predictionDate = (DatePicker) v.findViewById(R.id.dp_predictionDate);
        m_tv_Date = (TextView) v.findViewById(R.id.tvTideInfoDate);
        m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
        m_tv_Date.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Acts as a toggle: the first tap initialises and shows the picker at the selected
                // date, the next tap hides it.
                if (m_dp_predictionDate.getVisibility() == View.GONE)
                {
                    startDateSelector ();
                    m_dp_predictionDate.setVisibility(View.VISIBLE);
                    m_dp_predictionDate.setEnabled(true);
                    m_dp_predictionDate.setCalendarViewShown(false);
                    m_dp_predictionDate.setAlpha(0.8f);
                }
                else
                    m_dp_predictionDate.setVisibility(View.GONE);
            }
        });

        m_tv_yourtime = (TextView) v.findViewById(R.id.tv_yourtime);
        m_tv_stationtime = (TextView) v.findViewById(R.id.tv_stationtime);
        // to initialize the buttons
        if (mUseStationTimeZone)
        {
            // Selected tab gets the filled background and white text; the other gets the outline
            // and the looked-up colour.
            m_tv_stationtime.setBackgroundResource(R.drawable.tab_bg_selected_textview);
            m_tv_stationtime.setTextColor(Color.WHITE);
            m_tv_yourtime.setBackgroundResource(R.drawable.tab_bg_unselected);
            m_tv_yourtime.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
        }
        else
        {
            m_tv_yourtime.setBackgroundResource(R.drawable.tab_bg_selected_textview);
            m_tv_yourtime.setTextColor(Color.WHITE);
            m_tv_stationtime.setBackgroundResource(R.drawable.tab_bg_unselected);
            m_tv_stationtime.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
        }

        m_tv_yourtime.setOnClickListener(new View.OnClickListener()
                                         {
                                             public void onClick(View v)
                                             {
                                                 // Writes the preference immediately and re-zones the
                                                 // shared calendar and formats. The predictions are
                                                 // not refetched because they are indexed by minute
                                                 // from the window start, so only labels, date
                                                 // grouping and the now marker change.
                                                 mUseStationTimeZone = false;
                                                 mPrefs.edit().putBoolean("tc_use_station_timezone", false).apply();
                                                 m_tv_yourtime.setBackgroundResource(R.drawable.tab_bg_selected_textview);
                                                 m_tv_yourtime.setTextColor(Color.WHITE);
                                                 m_tv_stationtime.setBackgroundResource(R.drawable.tab_bg_unselected);
                                                 m_tv_stationtime.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                                                 mCalendar.setTimeZone(mTimeZoneDevice);
                                                 mDflong.setTimeZone(mTimeZoneDevice);
                                                 mDfshort.setTimeZone(mTimeZoneDevice);
                                                 redrawGraph (mEpochTimeSec);
                                             }
                                         }
        );
        m_tv_stationtime.setOnClickListener(new View.OnClickListener()
                                            {
                                                public void onClick(View v)
                                                {
                                                    // Mirror of the device-zone tab, using the station
                                                    // zone parsed in onCreate.
                                                    mUseStationTimeZone = true;
                                                    mPrefs.edit().putBoolean("tc_use_station_timezone", true).apply();
                                                    m_tv_stationtime.setBackgroundResource(R.drawable.tab_bg_selected_textview);
                                                    m_tv_stationtime.setTextColor(Color.WHITE);
                                                    m_tv_yourtime.setBackgroundResource(R.drawable.tab_bg_unselected);
                                                    m_tv_yourtime.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                                                    mCalendar.setTimeZone(mTimeZoneStation);
                                                    mDflong.setTimeZone(mTimeZoneStation);
                                                    mDfshort.setTimeZone(mTimeZoneStation);
                                                    redrawGraph (mEpochTimeSec);
                                                }
                                            }
        );

        mTideGraph= (LineChartView)v.findViewById(R.id.chartTide);
        mTideGraph.setLineChartData(mTideGraphData);

        // With automatic viewport calculation off, the chart keeps the bounds set in
        // resetViewportTide instead of fitting to the data.
        mTideGraph.setViewportCalculationEnabled(false);
        // Zoom starts disabled here, but resetViewportTide turns zoom and scroll on right after.
        mTideGraph.setZoomEnabled(false);

        resetViewportTide();

        mBar = (SeekBar)v.findViewById(R.id.seekBar1Tide);
        // The window spans 115200 seconds, so the bar gets 1920 steps, one per minute.
        mBar.setMax((int)(mTideGraphMaxTime-mTideGraphMinTime)/60);
        Log.d("Viewport" , "grandezza progress: " + ((mTideGraphMaxTime-mTideGraphMinTime)/60));
        mBar.setOnSeekBarChangeListener(this);

        mTextProgress = (TextView)v.findViewById(R.id.tvProgressTide);

        mBarAsta = (SeekBar)v.findViewById(R.id.seekBarAstaTide);
        mBarAsta.setEnabled(false);
        // Mirrors mBar's position but stays disabled and hidden until the user starts dragging.
        mBarAsta.setVisibility(View.INVISIBLE);

        // 240 minutes is the 4-hour lead of the window, so the bar starts on the selected time.
        mBar.setProgress(240);

        mBarAstaFixed = (SeekBar)v.findViewById(R.id.seekBarAstaFixTide);
        mBarAstaFixed.getThumb().setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_ATOP);
        mBarAstaFixed.setMax((int)(mTideGraphMaxTime-mTideGraphMinTime)/60);
        // Disabled so the user cannot drag the now marker.
        mBarAstaFixed.setEnabled(false);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.cursoreseek);
        Drawable cursore = new BitmapDrawable(getResources(), bitmap);
        // The cursor bitmap replaces the default thumb on the now marker, tinted so it stands
        // apart from the scrubbing bar.
        cursore.setColorFilter(getResources().getColor(R.color.green_fluo), PorterDuff.Mode.SRC_ATOP);
        mBarAstaFixed.setThumb(cursore);

        drawNowBar();

        m_ib_previousDay   = (ImageButton) v.findViewById(R.id.ib_1drewind);
        m_ll_previousDay   = (LinearLayout) v.findViewById(R.id.ll_1drewind);
        m_ib_nextDay    = (ImageButton) v.findViewById(R.id.ib_1dforward);
        m_ll_nextDay    = (LinearLayout) v.findViewById(R.id.ll_1dforward);
        // setup buttons
        m_ib_previousDay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Moves by a fixed 86400 seconds rather than a calendar day, so the time of day
                // shown shifts by the offset change on a day when the chosen zone changes its UTC
                // offset.
                mEpochTimeSec -= 86400; // -1 day
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                redrawGraph (mEpochTimeSec);
                m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
            }
        });
        // The surrounding layout repeats the button's action, so taps on either move the day.
        m_ll_previousDay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mEpochTimeSec -= 86400; // -1 day
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                redrawGraph (mEpochTimeSec);
                m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
            }
        });
        // Same steps as the previous-day handlers with the sign reversed.
        m_ib_nextDay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mEpochTimeSec += 86400; // +1 day
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                redrawGraph (mEpochTimeSec);
                m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
            }
        });
        m_ll_nextDay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mEpochTimeSec += 86400; // +1 day
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mEpochTimeSec, options);
                redrawGraph (mEpochTimeSec);
                m_tv_Date.setText(mDflong.format(new Long(mEpochTimeSec * 1000)));
            }
        });

        mEventsDataListView = (ListView) v.findViewById(R.id.lv_tide_events);
        // ArrayAdapter keeps the given list object itself, so updateEventsDatas can clear and
        // refill mEventsDatas in place and notifyDataSetChanged is enough to refresh the rows.
        mEventsDataAdapter = new EventsDataAdapter(v.getContext(), mEventsDatas);
        mEventsDataListView.setAdapter(mEventsDataAdapter);

        m_tv_tide_graph = (TextView) v.findViewById(R.id.tv_tide_graph);
        m_tv_tide_textual  = (TextView) v.findViewById(R.id.tv_tide_textual);
        m_ib_tide_graph = (ImageButton) v.findViewById(R.id.ib_tide_graph);
        m_ib_tide_textual = (ImageButton) v.findViewById(R.id.ib_tide_textual);

        // The image button and its label trigger the same mode change. Each redraw rebuilds the
        // event list, so switching mode adds or removes the half-hour rows.
        m_ib_tide_graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraphMode = true;
                drawSwitchButtons();
                redrawGraph(mEpochTimeSec);
            }
        });
        m_tv_tide_graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraphMode = true;
                drawSwitchButtons();
                redrawGraph(mEpochTimeSec);
            }
        });
        m_tv_tide_textual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraphMode = false;
                drawSwitchButtons();
                redrawGraph(mEpochTimeSec);
            }
        });
        m_ib_tide_textual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGraphMode = false;
                drawSwitchButtons();
                redrawGraph(mEpochTimeSec);
            }
        });
        // Applies the initial mode's colours and chart visibility before the view is shown.
        drawSwitchButtons();

        mBackButton = (ImageButton) v.findViewById(R.id.ib_tide_bottone_back);
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeMyFragment(false);
            }
        });

        // Queued on the chart's message queue, so the margins are set after onCreateView returns
        // instead of during inflation.
        mTideGraph.post(() -> {
            alignSeekBar(mBarAsta);
            alignSeekBar(mBarAstaFixed);
            alignSeekBar(mBar);
        });

        return v;
    }

    /**
     * With all set the whole activity finishes; otherwise only this fragment is removed and the
     * close broadcast tells listeners it has gone.
     */
    private void closeMyFragment (boolean all) {
        getActivity().getSupportFragmentManager().beginTransaction().
                remove(this).commit();
        if (all) {
            getActivity().finish();
        }
        else {
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction ();
        }
    }

    private void sendMainMenuClosedAction () {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // this exact action string get it.
        Intent i = new Intent("GEc.Event" + ".closeTide");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
    }

    /**
     * Graph mode shows the chart container; text mode hides it with GONE so the event list takes
     * the space. The active button and label get the looked-up colour and the inactive pair gets
     * the translucent grey.
     */
    private void drawSwitchButtons()
    {
        if (mGraphMode) {
            m_ll_GraphTide.setVisibility(View.VISIBLE);
            m_tv_tide_graph.setTextColor(getResources().getColor(mColorButtonsResID));
            m_ib_tide_graph.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            m_tv_tide_textual.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            m_ib_tide_textual.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        }
        else {
            m_ll_GraphTide.setVisibility(View.GONE);
            m_tv_tide_graph.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            m_ib_tide_graph.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            m_tv_tide_textual.setTextColor(getResources().getColor(mColorButtonsResID));
            m_ib_tide_textual.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void startDateSelector()
    {
        // Reads the date parts in the calendar's current zone, so the picker opens on the date the
        // user currently sees.
        mCalendar.setTime(new Date(mEpochTimeSec * 1000));
        int day   = mCalendar.get(Calendar.DAY_OF_MONTH);
        int year  = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        // init both sets the date and attaches the listener, so picker changes only take effect
        // after the first opening.
        m_dp_predictionDate.init(year, month, day, m_dp_predictionDate_listener);
        m_dp_predictionDate.setVisibility(View.VISIBLE);
        m_dp_predictionDate.setEnabled(true);
        m_dp_predictionDate.setCalendarViewShown(false);
        m_dp_predictionDate.setAlpha(0.8f);
    }

    /**
     * The bounds are strict, so a now equal to either window edge hides the marker. The progress
     * is whole minutes since the window start; for example, a now 4 hours after the window start
     * gives 240.
     */
    private void drawNowBar (){
        mBarAstaFixed.setMax((int)(mTideGraphMaxTime-mTideGraphMinTime)/60);
        mBarAstaFixed.setEnabled(false);
        if ((mNowTimeSec > mTideGraphMinTime) && (mNowTimeSec <mTideGraphMaxTime)) {
            mBarAstaFixed.setProgress((int)(mNowTimeSec-mTideGraphMinTime)/60);
            mBarAstaFixed.setVisibility(View.VISIBLE);
        }
        else
            mBarAstaFixed.setVisibility(View.INVISIBLE);
    }

    /**
     * Callers must refetch station data first when the selected time changes; the zone and mode
     * handlers skip that because the predictions stay valid.
     */
    private void redrawGraph (long date) {
        // Refreshing the wall clock here keeps the now marker and now row current.
        mNowTimeSec = Calendar.getInstance().getTime().getTime()/1000;
        calculateGraphsData(date);

        // todo alignSeekBar(mBar) deve essere chiamato nel onLayoutChange del graph
        mTideGraph.post(() -> {
            alignSeekBar(mBarAsta);
            alignSeekBar(mBarAstaFixed);
            alignSeekBar(mBar);
        });
        // Converts the bar's position back to an absolute minute before the range is reset. For
        // example, a viewport starting at minute 600 with progress 100 keeps the cursor at minute
        // 700.
        int prog = mMinAsseX + mBar.getProgress();
        mMinAsseX = 0;
        // A redraw always returns to the full 1920-minute window, matching the viewport
        // resetViewportTide sets below.
        mMaxAsseX = (int)(mTideGraphMaxTime-mTideGraphMinTime)/60;
        mBar.setMax(mMaxAsseX);
        mBarAsta.setMax(mMaxAsseX);

        // force onProgressChanged to refresh the progress labels
        mBar.setProgress(prog+1);
        mBar.setProgress(prog);

        resetViewportTide();
        drawNowBar();
        updateEventsDatas();
        mEventsDataAdapter.notifyDataSetChanged();
    }
    
    /**
     * Shifts a seek bar's left edge by an estimate of the chart's left axis label column: the
     * width of a one-character bold label at 12sp plus a 4dp margin. All three bars get the same
     * margin, so their thumbs line up with each other and with the plot.
     */
    private void alignSeekBar(SeekBar seekBar) {
        // To get the dp value of label mWidth .
        float density = getResources().getDisplayMetrics().density;
        float spScale = getResources().getDisplayMetrics().scaledDensity;

        int labelMargin = ChartUtils.dp2px(density, 4);
      
        String tempLabel = String.valueOf(1);

        // Init paint for draw axis value.
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The size is in scaled pixels, so the margin follows the user's font-size setting.
        float labelTextSize = 12 * spScale;
        mTextPaint.setTextSize(labelTextSize);

        float mWidth = mTextPaint.measureText(tempLabel) + labelMargin;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
        params.leftMargin = (int) mWidth;

        // Setting the layout params again makes the bar request a new layout with the changed
        // margin.
        seekBar.setLayoutParams(params);
    }

    /**
     * epochDay is the selected instant in seconds, not a day count. The window runs from 4 hours
     * before it to 28 hours after it.
     */
    private void calculateGraphsData(long epochDay) {


        // Starting values for the scan below; with all predictions between 0 and 1000 both are
        // replaced by real extremes.
        mTideMax = 0.0;
        mTideMin = 1000.0;

        dizionarioValori.clear();
        List<Line> mLines = new ArrayList<Line>();
        List<PointValue> value=new ArrayList<PointValue>();
        // For example, a selected time of 100000 gives a window from 85600 to 200800, 1920 minutes
        // wide.
        mTideGraphMinTime = epochDay -4*3600;
        mTideGraphMaxTime = epochDay + 28*3600;


        double vett[] = mTCStation.getStationData().predictions;
        int xAxis[] = new int[mTCStation.getStationData().predictions.length];
        double yAxis []= new double[mTCStation.getStationData().predictions.length];
        // tmp stays 0 for the first value and then rises by one, so each point's x equals its
        // array index.
        int i=1;
        int tmp=0;
        for (double a: vett){
            Log.d("GraphData", "Index: " + (i-1) + ", Time: " + (long)((i-1)*1000) + ", Tide: " + a);
            if(i!=1){
                tmp = tmp +1;
            }

            // Stored under the same index used as the x coordinate, which is what
            // onProgressChanged looks up.
            dizionarioValori.put(tmp,a);
            xAxis[i-1] = tmp;
            yAxis[i-1] = a;

            i++;
            Log.d("GraphData","Min Tide: " + mTideMin);
            Log.d("GraphData","Max Tide: " + mTideMax);
            if(a>mTideMax)mTideMax=a;
            if(a<mTideMin)mTideMin=a;

            value.add(new PointValue(tmp,(float)a));


        }
        
        Line line = new Line(value);
        ArrayList<PointValue> values2 = new ArrayList<PointValue>();

        for(int q=0;q<10;q++){
            values2.add(new PointValue(q+480,(float)(mTideMax+3)));
        }

        line.setColor(ChartUtils.COLORS[0]);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        // Only tide stations get a filled area under the curve; other station types are drawn as a
        // bare line.
        if (mTCStation.getStation().getType() == StationType.STATION_TYPE_TIDE){
            line.setFilled(true);
        } else {
            line.setFilled(false);
        }
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setStrokeWidth(1);
        line.setHasLines(true);
        // Points are hidden, so a series sampled every minute reads as one continuous line.
        line.setHasPoints(false);
        mLines.add(line);

        // Replaces the previous lines, so each redraw shows only the current series.
        mTideGraphData.setLines(mLines);

        // Axis labels are formatted in mDfshort's zone, so they must be rebuilt after every zone
        // change.
        setTideGraphAxis();

        //valore della base del grafico per le barre
        mTideGraphData.setBaseValue(0.0f);

    }

    /**
     * Starts from the current maximum viewport only to copy its type; all four edges are then
     * overwritten.
     */
    private void resetViewportTide() {
        final Viewport v = new Viewport(mTideGraph.getMaximumViewport());
        // Pads the curve by 1.0 below the lowest value and 0.7 above the highest. For example,
        // values from 0.2 to 1.5 give a range of -0.8 to 2.2.
        v.bottom = (float)(mTideMin-1.0);
        v.top = (float)(mTideMax+0.7);
        v.left = 0;
        v.right = 1920+1;  // 1920 minutes: from 4 hours before to 28 hours after the selected time
        Log.d("Viewport", "Bottom: " + v.bottom + ", Top: " + v.top );
        Log.d("Viewport", "Left: " + v.left + ", Right: " + v.right );
        // Both maximum and current viewports are set, so any earlier zoom or scroll is discarded.
        mTideGraph.setMaximumViewport(v);
        mTideGraph.setCurrentViewport(v);
        // Enabling zoom and scroll is why onStartTrackingTouch must read the visible range instead
        // of assuming the whole window.
        mTideGraph.setZoomEnabled(true);
        mTideGraph.setScrollEnabled(true);
    }

    private void setTideGraphAxis () {

        // X axis with one value per minute, labelled every four hours

        int minutiDiPrevisione = (int)((mTideGraphMaxTime-mTideGraphMinTime)/60);
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        // Walks each minute of the window but labels only times that isGoodHour accepts, so a full
        // window gets about eight labels, at four-hour marks in the formats' zone.
        for (int i = 0; i < minutiDiPrevisione;i=i+1) {
            Date date = new Date((mTideGraphMinTime+i*60)*1000);
            String labelOra = mDfshort.format(date);
            if(isGoodHour(labelOra)){
                 axisValues.add(new AxisValue(i).setLabel(labelOra));
            }
        }

        Axis axisX = new Axis(axisValues);
        Axis axisY = new Axis().setHasLines(true).setTextColor(getResources().getColor(R.color.background_help));
        axisY.setTypeface(getResources().getFont(R.font.montserrat_regular));
        axisX.setHasLines(true).setTextColor(getResources().getColor(R.color.background_help));
        axisX.setTypeface(Typeface.DEFAULT_BOLD);
        axisX.setTypeface(getResources().getFont(R.font.montserrat_regular));
        mTideGraphData.setAxisXBottom(axisX);
        mTideGraphData.setAxisYLeft(axisY);
    }

    /**
     * Relies on the HH:mm pattern of mDfshort for the colon split. For example "08:00" passes,
     * while "08:30" and "09:00" do not.
     */
    private boolean isGoodHour (String ora) {
        boolean flag;
        String minuti = ora.substring(ora.indexOf(":")+1,ora.length());
        String ore = ora.substring(0,ora.indexOf(":"));

        flag = minuti.equals("00") && (ore.equals("00") || ore.equals("04") || ore.equals("08") || ore.equals("12") || ore.equals("16") || ore.equals("20"));

        return flag;
    }

    /**
     * Fires for user drags and for setProgress calls from redrawGraph. The shadow bar is moved
     * first, so it follows even when no prediction exists at that position.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int positionStation;



        // Progress is relative to the range chosen at touch start, so adding mMinAsseX gives the
        // absolute minute used for the lookup and the time math.
        positionStation=mMinAsseX+progress;
        mBarAsta.setProgress(progress);

        // Positions past the last prediction have no key, so the labels are left unchanged there.
        if(dizionarioValori.containsKey(positionStation)){
            // For example, minute 700 of a window starting at 85600 gives 85600 + 42000 = 127600
            // seconds.
            Date date = new Date((mTideGraphMinTime + positionStation*60)*1000);
            String oraString = mDfshort.format(date);

            if (mTCStation.getStation().getType() == StationType.STATION_TYPE_TIDE ) {
                String h;
                if(Utility.getDepthUnit() == Utility.depthUnitEnum.depthUnitFeet) {
                    h = Utility.depthString (dizionarioValori.get(positionStation)*0.3048000000012192);
                } else
                    h = Utility.depthString (dizionarioValori.get(positionStation));

                mTextProgress.setText(" " +  Utility.spannableStringForTimeString(oraString, getContext()) + "    " +  Utility.spannableStringForUnits(h, getContext()));
            }
            else {// not a tide station: recompute the prediction at this time
                // Non-tide stations are not read from the map; a single prediction is fetched for
                // this exact instant and its text is formatted through TCManager.
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), (positionStation*60)+mTideGraphMinTime, 2);
                String voto = mTCManager.getTideString(mTCStation.getStationData().prediction);
                mTextProgress.setText(" " + Utility.spannableStringForTimeString(oraString, getContext()) + "    " + Utility.spannableStringForUnits(voto, getContext()));
            }
            // The date label follows the cursor, so dragging past midnight in the chosen zone
            // changes the displayed day.
            m_tv_Date.setText(mDflong.format(new Long((positionStation*60 + mTideGraphMinTime) * 1000)));
        }

    }

    /**
     * Fits the bar's full travel to the visible part of the chart. For example, a viewport from
     * minute 600 to 1080 gives a max of 480, so the thumb can only reach the visible minutes.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        final Viewport v = new Viewport(mTideGraph.getCurrentViewport());
        mMaxAsseX = (int)v.right;
        mMinAsseX = (int)v.left;
        mBar.setMax(mMaxAsseX-mMinAsseX);
        mBarAsta.setMax(mMaxAsseX-mMinAsseX);
        mTextProgress.setVisibility(View.VISIBLE);
        mBarAsta.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is reset here, so mMinAsseX keeps the viewport's left edge until redrawGraph or the
     * next touch.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Rebuilds the shared row list in place from the sorted events, inserting a header row before
     * the first event and whenever the long date differs from the previous event's.
     */
    private void updateEventsDatas () {
        mEventsDatas.clear();
        ArrayList<Event> array = new ArrayList<>();
        initializeEvents (array);
        String olddate="";

        for (int i=0;i<array.size();i++){

            // Grouping uses mDflong's zone. For example, events at 23:00 on one day and 01:00 on
            // the next give header, event, header, event.
            if(!(olddate.equals(mDflong.format(array.get(i).getDate())))){

                olddate=mDflong.format(array.get(i).getDate());
                EventsData dataheader= new EventsData(mDflong.format(array.get(i).getDate()));
                mEventsDatas.add(dataheader);

            }
            EventsData data;
            // The now event built in initializeEvents carries " Now" in its name, which selects
            // row type 2 and its highlighted style.
            if (array.get(i).getName().contains("Now"))
                data = new EventsData(mDfshort.format(array.get(i).getDate()), mTCManager.getTideString(array.get(i).getName()), 2, array.get(i).getType());
            else
                data = new EventsData(mDfshort.format(array.get(i).getDate()), mTCManager.getTideString(array.get(i).getName()), 1, array.get(i).getType());
            mEventsDatas.add(data);

        }
    }


    /**
     * Collects the rows to show: the station's non-null events, an optional now row, and the
     * half-hour samples in text mode, sorted by date.
     */
    private void initializeEvents (ArrayList<Event> array) {
        array.clear();

        for (int i = 0; i < mTCStation.getStationData().events.length;i++){
            if (mTCStation.getStationData().events[i]!=null)
                array.add(mTCStation.getStationData().events[i]);
        }
        // Same strict window test as drawNowBar, so the now row and the now marker appear
        // together.
        if ((mNowTimeSec > mTideGraphMinTime) && (mNowTimeSec < mTideGraphMaxTime)) {
            // Fetches a single prediction at the current instant, whose text becomes the now row's
            // description.
            XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), mNowTimeSec, 2);
            Event e = new Event (mTCStation.getStationData().prediction + " Now", new Date(mNowTimeSec * 1000), EventType.EVENT_TYPE_DETAIL);
            array.add(e);
        }
        if (!mGraphMode) {
            // Both ends are inclusive, so the 115200-second window gives 64 steps of 1800 seconds
            // and 65 samples.
            for (long i =mTideGraphMinTime;i<=mTideGraphMaxTime;i = i+1800) {
                XTideConnector.getInstance().getStationData(mTCStation.getStationData(), mTCStation.getStation(), i, 2);
                Event e = new Event(mTCStation.getStationData().prediction, new Date(i * 1000), EventType.EVENT_TYPE_DETAIL);
                array.add(e);
            }
        }

        // Collections.sort is stable, so events with equal dates keep their insertion order:
        // station events, then the now row, then the samples.
        Collections.sort(array, new Comparator<Event>() {
            @Override
            public int compare(Event o1, Event o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
    }

    /**
     * One list row: date holds the long date for a header or the HH:mm time for the other rows.
     */
    private class EventsData {

        EventType   typeevent;
        int         type; // 0: header; 1: data; 2: current time
        String      date, description;

        /**
         * Data or now row; typeevent picks the description colour in the adapter.
         */
        public EventsData (String date, String description, int type, EventType te) {
            this.date = date;
            this.description = description;
            this.type = type;
            this.typeevent = te;
        }
        /**
         * Header row with an empty description and the normal event type.
         */
        public EventsData (String date) {
            this.date= date;
            this.description = "";
            this.type = 0;
            this.typeevent = EventType.EVENT_TYPE_NORMAL;
        }
    }

    /**
     * Each row inflates one layout that holds both a date block and an event block; the row type
     * decides which one is visible.
     */
    private class EventsDataAdapter extends ArrayAdapter<EventsData>
    {
        public EventsDataAdapter(Context context, ArrayList<EventsData> eventsDatas) {
            super(context, 0, eventsDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            EventsData eventsData = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.tide_event_list_element, parent, false);
            // INVISIBLE keeps the hidden block's space, so header and event rows are the same
            // height.
            if (eventsData.type==0) {
                convertView.findViewById(R.id.ll_tide_event_date).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.ll_tide_event_element).setVisibility(View.INVISIBLE);
            }
            else {
                convertView.findViewById(R.id.ll_tide_event_date).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.ll_tide_event_element).setVisibility(View.VISIBLE);
            }

            TextView tvDate = (TextView) convertView.findViewById(R.id.tv_tide_event_date);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_tide_event_element_time);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_tide_event_element_description);
            // Colours, background and typeface are reset on every bind because convertView is
            // reused; otherwise a recycled now row would keep its highlight.
            convertView.findViewById(R.id.ll_tide_event_element).setBackgroundColor(getResources().getColor(R.color.white));
            tvTime.setTextColor(getResources().getColor(R.color.background_help));
            tvDescription.setTextColor(getResources().getColor(R.color.background_help));
            tvDescription.setTypeface(Typeface.DEFAULT);

            switch (eventsData.type) {
                case 1:
                    // Only data rows are styled by event type; types without a case keep the
                    // defaults set above.
                    switch (eventsData.typeevent) {

                    case EVENT_TYPE_DANGER:
                        tvDescription.setTextColor((getResources().getColor(R.color.dark_red)));
                        tvDescription.setTypeface(getResources().getFont(R.font.montserrat_regular));
                        break;
                    case EVENT_TYPE_NORMAL:
                        tvDescription.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                        tvDescription.setTypeface(getResources().getFont(R.font.montserrat_regular));
                        break;
                    case EVENT_TYPE_SAFE:
                        tvDescription.setTextColor(getResources().getColor(R.color.background_help));
                        tvDescription.setTypeface(Typeface.DEFAULT_BOLD);
                        tvDescription.setTypeface(getResources().getFont(R.font.montserrat_regular));
                        break;
                    }
                    break;
                // The now row gets the shaped background and white text instead of the white
                // default.
                case 2:
                    convertView.findViewById(R.id.ll_tide_event_element).setBackground(getResources().getDrawable(R.drawable.layer_shape_verde));
                    tvTime.setTextColor(getResources().getColor(R.color.white));
                    tvDescription.setTextColor(getResources().getColor(R.color.white));
                    tvDescription.setTypeface(getResources().getFont(R.font.montserrat_regular));
                    break;
            }

            // Both views receive the same string; only the block the row type made visible shows
            // it.
            tvDate.setText(eventsData.date);
            tvTime.setText(eventsData.date);
            tvDescription.setText(eventsData.description);

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
