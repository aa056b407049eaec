package com.ixvimex;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.tide.TCManager;
import com.ixvimex.weather.WeatherManager;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class MapFragment extends Fragment implements MobileAppConstants,
        myIOrientationConsumer, ActivityCompat.OnRequestPermissionsResultCallback,
        ComponentCallbacks2, TouchEventListener {

    private GPSServiceReceiver mGPSReceiver;
    private boolean mIsTideSimulation;
    private LinearLayout mLSinfo_ll;
    private LinearLayout mLayoutGPSInfo;
    private SharedPreferences mPrefs;
    private TCManager mTCManager;

    // Tide clock params
    private DatePicker m_dp_tidesim_predictionDate;
    private DatePicker.OnDateChangedListener m_dp_tidesim_predictionDate_listener;
    private TimePicker.OnTimeChangedListener m_dp_tidesim_predictionHour_listener;
    private TimePicker m_dp_tidesim_predictionHour;
    private ImageButton m_ib_tidesim_nextDay;
    private ImageButton m_ib_tidesim_previousDay;
    private LinearLayout m_tidesim_toobar_fl;
    private TextView m_tv_tidesim_date;
    private TextView m_tv_tidesim_hour;
    private TextView m_tv_tidesim_time;
    private LinearLayout m_ll_tidesim_nextDay;
    private LinearLayout m_ll_tidesim_previousDay;
    private ImageButton m_ib_tidesim_previousHour;
    private ImageButton m_ib_tidesim_nextHour;
    private TextView m_tv_tidesim_0h;
    private TextView m_tv_tidesim_42h;
    private LinearLayout m_ll_tidesim_nextHour;
    private LinearLayout m_ll_tidesim_previousHour;
    private SeekBar m_tidesim_bar;
    SeekBar.OnSeekBarChangeListener m_tidesim_bar_listener;
    private ImageButton m_tidesim_cancel;
    private LinearLayout m_ll_tideSimulation;
    private long mTidesimEpochTimeSec;
    private long mTidesimStartTimeSec;

    // Tide Clock Date Formatter
    private DateFormat mDfshort;
    private DateFormat mDflong;
    private DateFormat mDfmedium;
    Calendar mCalendar;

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

}
