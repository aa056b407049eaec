/*
 * Shows a track's speed over time as a line chart, with a seek bar to pick a moment, a readout of
 * the speed at that moment, and buttons that center the map on it or cut the track there. Most of
 * the chart state is static data on TrackInfoFragment: the time span in milliseconds, the line
 * list, the sample seconds and speeds, their count and a per-second speed map. That data must be
 * filled before this fragment is created. onCreate builds the axes and chart data, and
 * onCreateView binds the views, fixes the viewport and turns the incoming point time into a bar
 * position and a sample index. The seek bar callbacks then keep mCurrentTrackPointIndex current,
 * and the center and cut buttons (including trimTrackTask in the background) read it.
 */
package com.ixvimex;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.support.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The chart's x axis is measured in whole seconds from TrackInfoFragment.mSpeedGraphMinTime, so
 * axis labels, seek bar progress and arraySecondi all share that unit.
 */
public class TrackSpeedFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private ImageButton mBack_ib;
    private TextView mAvgSpeed;
    private TextView mMaxSpeed;
    private TextView mPaceTitle,mPaceCurrent,mPaceBest,mPaceAvg,mPaceWorst;
    private LineChartView mSpeedGraph;
    private LineChartData mSpeedGraphData;
    private SeekBar mBar;
    /**
     * A second seek bar that is disabled and only mirrors mBar's progress, so the chosen position
     * stays drawn as a marker.
     */
    private SeekBar mBarAsta;
    private TextView mTextProgress;
    /**
     * Left edge of the chart's visible x range in seconds, captured when the bar is set up; bar
     * progress plus this value gives seconds from the graph start.
     */
    private int mMinAsseX;
    private int mMaxAsseX;
    private Track mTrack;
    private TrackManager mTrackManager;
    private ImageButton mCenterMap_ib;
    private ImageButton mCutTrack_ib;
    private int mColorButtonsResID;
    /**
     * Epoch milliseconds of the point to preselect; 0 when the argument is absent, which makes the
     * offset below negative, so nothing is preselected.
     */
    private long mTrackPointTime;
    /**
     * Index into arraySecondi, in graph order, of the segment holding the selected second; the map
     * button and the trim task both read it.
     */
    private int mCurrentTrackPointIndex;
    /**
     * Device zone captured once, used only by the HH:mm:ss readout; the HH:mm axis labels use the
     * formatter's default zone.
     */
    private TimeZone mTimeZoneDevice;
    private Context mAppContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIdentifier looks the color up by name at runtime and yields 0 if no such resource
        // exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni","color",getActivity().getPackageName());
        mAppContext = getActivity().getApplicationContext();

        // Get arguments passed in
        Bundle args = getArguments();
        // The fragment needs an arguments bundle; without one this call throws. A missing track id
        // falls back to -1.
        long trackID = args.getLong("com.ixvimex.TrackInfo.track_id", -1);
        mTrackPointTime = args.getLong("com.ixvimex.TrackInfo.track_point_time", 0L);
        Log.d("SpeedFragment", "DebugSpeed, TrackPointTime: "+mTrackPointTime+" Start Time "+TrackInfoFragment.mSpeedGraphMinTime);

        // Cache global info
        mTrackManager=TrackManager.get();

        mTrack=mTrackManager.getTrack(trackID);

        mTimeZoneDevice=Calendar.getInstance().getTimeZone();

        mCurrentTrackPointIndex=0;

        List<AxisValue> axisXValues = new ArrayList<AxisValue>();
        // Span of the speed data in whole seconds; the axis, the seek bar and the viewport are all
        // sized from it.
        long difference=(TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000;
        SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

        // For spans over 10 seconds, labels are placed every span/10 seconds using integer
        // division. For example, 3600 s gives a label every 360 s at x = 0..3240, and 25 s gives
        // one every 2 s, so 13 labels. Shorter spans get just a start label at x=0 and an end
        // label at x=1.
        if (difference>10) {
            for (long i=0; i<difference; i+=difference/10) {
                String label=timeFormat.format(new Date(TrackInfoFragment.mSpeedGraphMinTime+i*1000));
                axisXValues.add(new AxisValue(i).setLabel(label));
            }
        } else{
            String label=timeFormat.format(new Date(TrackInfoFragment.mSpeedGraphMinTime));
            axisXValues.add(new AxisValue(0).setLabel(label));
            label=timeFormat.format(new Date(TrackInfoFragment.mSpeedGraphMaxTime));
            axisXValues.add(new AxisValue(1).setLabel(label));
        }

        //Inizializzo gli assi
        Axis axisX = new Axis(axisXValues).setTextColor(ChartUtils.COLOR_GREEN);

        Axis axisY = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_GREEN);

        axisX.setName(getResources().getString(R.string.time));
        // Both nautical-mile settings are labelled in knots; a unit matching none of the branches
        // leaves the y axis unnamed.
        if(Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitKm)
            axisY.setName(getResources().getString(R.string.velocita) + " (km/h)");
        else if(Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitNm||Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitNmmt)
            axisY.setName(getResources().getString(R.string.velocita) + " (kts)");
        else if(Utility.getDistanceUnit()==Utility.lenghtUnitEnum.lenghtUnitMi)
            axisY.setName(getResources().getString(R.string.velocita) + " (mph)");


        // Wraps the shared line list built by TrackInfoFragment, so the chart draws whatever lines
        // that fragment prepared.
        mSpeedGraphData = new LineChartData(TrackInfoFragment.linesVelocita);
        mSpeedGraphData.setAxisXBottom(axisX);
        mSpeedGraphData.setAxisYLeft(axisY);

        mSpeedGraphData.setBaseValue(Float.NEGATIVE_INFINITY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.track_speed, container, false);

        mBack_ib=(ImageButton)v.findViewById(R.id.bottone_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        mAvgSpeed=(TextView)v.findViewById(R.id.textViewAvgSpeed);
        mAvgSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getAverageSpeedTotal()),getContext()));

        mMaxSpeed=(TextView)v.findViewById(R.id.textViewMaxSpeed);
        mMaxSpeed.setText(Utility.spannableStringForUnits(Utility.speedString(mTrack.getMaxSpeed()), getContext()));
        
        // The pace panel is shown only when the app type constant matches this value; otherwise
        // its fields stay unset and are never used.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            v.findViewById(R.id.layoutPaceInfo).setVisibility(View.VISIBLE);

            mPaceTitle = (TextView) v.findViewById(R.id.textViewPaceTitle);

            if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
                mPaceTitle.setText(getResources().getString(R.string.andatura_km));
            } else {
                mPaceTitle.setText(getResources().getString(R.string.andatura_mi));
            }

            mPaceCurrent = (TextView) v.findViewById(R.id.textViewPaceCurrent);

            // A live current pace exists only for the track now being recorded; any other track
            // shows a zero elapsed time.
            if(TrackManager.get().currentTrackingTrackId()==mTrack.getId()) {

                if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
                    mPaceCurrent.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeCurrentKmPaceTime())
                            + " - " + Utility.speedString(mTrack.getSafeCurrentKmPaceSpeed()),getContext()));
                } else {
                    mPaceCurrent.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeCurrentMiPaceTime())
                            + " - " + Utility.speedString(mTrack.getSafeCurrentMiPaceSpeed()),getContext()));
                }
            }
            else{
                mPaceCurrent.setText(Utility.elapsedTimeString(0));
            }

            mPaceBest = (TextView) v.findViewById(R.id.textViewPaceBest);
            if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
                mPaceBest.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeMaxKmPaceTime())
                        + " - " + Utility.speedString(mTrack.getSafeMaxKmPaceSpeed()),getContext()));
            } else {
                mPaceBest.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeMaxMiPaceTime())
                        + " - " + Utility.speedString(mTrack.getSafeMaxMiPaceSpeed()),getContext()));
            }

            mPaceAvg = (TextView) v.findViewById(R.id.textViewPaceAvg);
            mPaceAvg.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeAveragePaceTime())
                    + " - " + Utility.speedString(mTrack.getSafeAveragePaceSpeed()),getContext()));

            mPaceWorst = (TextView) v.findViewById(R.id.textViewPaceWorst);
            if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
                mPaceWorst.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeMinKmPaceTime())
                        + " - " + Utility.speedString(mTrack.getSafeMinKmPaceSpeed()),getContext()));
            } else {
                mPaceWorst.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(mTrack.getSafeMinMiPaceTime())
                        + " - " + Utility.speedString(mTrack.getSafeMinMiPaceSpeed()), getContext()));
            }
        }

        mSpeedGraph=(LineChartView) v.findViewById(R.id.chartSpeed);
        mSpeedGraph.setLineChartData(mSpeedGraphData);
        // Automatic viewport calculation is off so the viewport set in resetViewportSpeed stays
        // fixed. Zoom is still allowed, and onStartTrackingTouch later reads the zoomed viewport.
        mSpeedGraph.setViewportCalculationEnabled(false);
        mSpeedGraph.setZoomEnabled(true);

        // Must follow setLineChartData, because resetViewportSpeed starts from the chart's maximum
        // viewport.
        resetViewportSpeed();

        mBar = (SeekBar) v.findViewById(R.id.seekBar1Speed);
        // One bar step per second of data. When a point is preselected below, this is replaced by
        // the viewport width.
        mBar.setMax((int)((TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000));
        mBar.setOnSeekBarChangeListener(this);

        mTextProgress=(TextView)v.findViewById(R.id.textViewProgressSpeed);
        mTextProgress.setVisibility(View.INVISIBLE);

        mBarAsta=(SeekBar)v.findViewById(R.id.seekBar2Speed);
        mBarAsta.setEnabled(false);
        mBarAsta.setVisibility(View.INVISIBLE);

        // Gives both bars the same left padding as the chart's plot area, so a thumb position
        // lines up with the matching x value on the graph.
        int padding = mSpeedGraph.getChartComputator().getContentRectMinusAxesMargins().left;
        int paddingEnd = mBar.getPaddingEnd();
        mBar.setPadding(padding,0,paddingEnd,0);
        mBarAsta.setPadding(padding,0,paddingEnd,0);

        //Se ho trovato un appropriato secondo da evidenziare sulle barra di scorrimento tra quelli con i valori della velocità, renderizzo la barra
        int secondsFromStart=(int)((mTrackPointTime-TrackInfoFragment.mSpeedGraphMinTime)/1000);
        if(secondsFromStart>0) {

            // Right after resetViewportSpeed the viewport runs from 0 to the span, or to at least
            // 360. So mMinAsseX is 0 here and the bar may be longer than the data.
            Viewport v1 = new Viewport(mSpeedGraph.getCurrentViewport());
            mMaxAsseX = (int) v1.right;
            mMinAsseX = (int) v1.left;

            mBar.setMax(mMaxAsseX - mMinAsseX);
            mBarAsta.setMax(mMaxAsseX - mMinAsseX);

            mTextProgress.setVisibility(View.VISIBLE);
            mBarAsta.setVisibility(View.VISIBLE);

            mBar.setProgress(secondsFromStart - mMinAsseX);
            mBarAsta.setProgress(secondsFromStart - mMinAsseX);

            // Finds the segment i with arraySecondi[i] <= secondsFromStart < arraySecondi[i+1]. The loop does
            // not break on a match, so the last match wins. A time past the span selects the last
            // record.
            for(int i=0;i<TrackInfoFragment.contaRecordVelocita-2;i++){

                // This check does not depend on i, so an out-of-range time ends the loop on its
                // first pass. When contaRecordVelocita is below 3 the loop never runs and the
                // index stays 0.
                if(secondsFromStart>(int)((TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000)){
                    mCurrentTrackPointIndex = TrackInfoFragment.contaRecordVelocita-1;
                    break;
                }
                if(secondsFromStart>=TrackInfoFragment.arraySecondi[i]&&secondsFromStart<TrackInfoFragment.arraySecondi[i+1]){
                    mCurrentTrackPointIndex = i;
                }
            }
        }
        
        mCenterMap_ib=(ImageButton)v.findViewById(R.id.ib_trackspeed_showonmap);
        mCenterMap_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pointIndex=mCurrentTrackPointIndex;

                // For a reversed track, the index is mirrored across arraySecondi before it
                // reaches the track manager. For example, length 100 and index 10 give 89.
                if(mTrack.isReversed()){
                    pointIndex=TrackInfoFragment.arraySecondi.length-1-mCurrentTrackPointIndex;
                }


                mTrackManager.centerTrack(mTrack,pointIndex);
                sendActionMapCentered();
            }
        });

        mCutTrack_ib=(ImageButton)v.findViewById(R.id.ib_trackspeed_cut);
        mCutTrack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cutting needs a point strictly inside the series, so both sides of the cut keep
                // at least one point; taps at the first or last index do nothing.
                if((mCurrentTrackPointIndex>0)&&(mCurrentTrackPointIndex<TrackInfoFragment.arraySecondi.length-1)) {
                    // Uses the platform fragment manager rather than the support one, because
                    // DialogPopup is shown through an android.app.FragmentTransaction.
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

                    final DialogPopup dp = DialogPopup.newInstanceRecPopup(22, v.getLeft(), v.getTop());
                    
                    dp.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int value) {
                            // The popup's value is the trim mode that doInBackground handles: 1
                            // splits, 2 trims after the point, 3 trims before it. execute runs
                            // onPreExecute at once, while the activity is still attached, and only
                            // then does the fragment close.
                            trimTrackTask task =new trimTrackTask();
                            task.execute(value);

                            closeMyFragment(false);
                        }
                    });

                    dp.show(ft, "popup");
                }
            }
        });

        updateUI();
        
        return v;
    }

    private void updateUI() {
        // Route mode 2: buttons are active
        if (mTrack.getRouteMode()==2) {
            mCenterMap_ib.setAlpha(1f);
            mCenterMap_ib.setEnabled(true);
            mCutTrack_ib.setAlpha(1f);
            mCutTrack_ib.setEnabled(true);
        }
        else {
            mCenterMap_ib.setAlpha(0.3f);
            mCenterMap_ib.setEnabled(false);
            mCutTrack_ib.setAlpha(0.5f);
            mCutTrack_ib.setEnabled(false);
        }
    }

    /**
     * Removes this fragment, then either finishes the whole activity or pops the back stack. Every
     * caller here passes false.
     */
    private void closeMyFragment(boolean goToMap) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        if (goToMap) {
            getActivity().finish();
        }
        else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void resetViewportSpeed(){
        Viewport v = new Viewport(mSpeedGraph.getMaximumViewport());
        // The y range starts at the minimum speed rounded half up and is at least 11 units tall.
        // For example, min 3.4 and max 9.0 give bottom 3 and top 14, while min 2.6 and max 30.2
        // give bottom 3 and top 30.
        v.bottom = (int)(TrackInfoFragment.velocitaMinima+0.5);
        if((TrackInfoFragment.velocitaMassima-TrackInfoFragment.velocitaMinima)<11){
            v.top = (int)(TrackInfoFragment.velocitaMinima+0.5)+11;
        }else {
            v.top = (int)(TrackInfoFragment.velocitaMassima+0.5);
        }
        v.left = 0;
        v.right = (int)((TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000);

        // The x range is at least 360 seconds, so a 120 s track is drawn over 0..360 with empty
        // space on the right.
        if(v.right<360)
            v.right=360;

        // Setting both the maximum and current viewports makes the chart start fully zoomed out to
        // the same range.
        mSpeedGraph.setMaximumViewport(v);
        mSpeedGraph.setCurrentViewport(v);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Progress counts from the viewport's left edge, so adding mMinAsseX turns it into seconds
        // from the graph start.
        int secondsFromStart = progress+mMinAsseX;
        mBarAsta.setProgress(progress);
        // A second that has a recorded sample shows that speed directly; any other second falls
        // through to interpolation between neighbouring samples.
        if(TrackInfoFragment.dizionarioValoriVelocita.containsKey(secondsFromStart)){
            Date payloadTime=new Date(secondsFromStart*1000+TrackInfoFragment.mSpeedGraphMinTime);
            SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss");
            timeFormat.setTimeZone(mTimeZoneDevice);
            String timeString=timeFormat.format(payloadTime);

            mTextProgress.setText(" "+Utility.spannableStringForTimeString(timeString,getContext())+ "    " +
                    Utility.spannableStringForUnits(Utility.speedString(TrackInfoFragment.dizionarioValoriVelocita.get(secondsFromStart)),getContext()));
        }else{
            // Scans segments [arraySecondi[i], arraySecondi[i+1]). A second beyond the span shows
            // its time with dashes instead of a speed. A second that falls in no segment leaves
            // the readout text unchanged.
            for(int i=0;i<TrackInfoFragment.contaRecordVelocita-1;i++){
                if(secondsFromStart>(int)((TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000)){
                    Date payloadTime=new Date(secondsFromStart*1000+TrackInfoFragment.mSpeedGraphMinTime);
                    SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss");
                    timeFormat.setTimeZone(mTimeZoneDevice);
                    String timeString=timeFormat.format(payloadTime);
                    mTextProgress.setText(" "+timeString+"     - - - ");

                    break;
                }else if(secondsFromStart>=TrackInfoFragment.arraySecondi[i]&&secondsFromStart<TrackInfoFragment.arraySecondi[i+1]){

                    // Straight-line interpolation using the absolute slope, added from the lower
                    // end or subtracted from the higher one. For example, samples 4 at 10 s and 9
                    // at 20 s give slope 0.5, so 14 s reads 4 + 2 = 6. With 9 at 10 s and 4 at 20
                    // s, 14 s reads 9 − 2 = 7.
                    float cateto1=0,cateto2=0;
                    float valoreIntermedio=0;
                    float tangente=0;
                    cateto1=Math.abs(TrackInfoFragment.arrayVelocita[i+1]-TrackInfoFragment.arrayVelocita[i]);
                    Log.v("PROVA", "Cateto Y: " + cateto1);
                    cateto2=Math.abs(TrackInfoFragment.arraySecondi[i+1]-TrackInfoFragment.arraySecondi[i]);
                    Log.v("PROVA", "Cateto X: "+cateto2);
                    tangente=cateto1/cateto2;
                    Log.v("PROVA", "tangente: "+tangente);
                    valoreIntermedio=tangente*(secondsFromStart-TrackInfoFragment.arraySecondi[i]);
                    Log.v("PROVA", "valore intermedio: "+valoreIntermedio);
                    if(TrackInfoFragment.arrayVelocita[i]<TrackInfoFragment.arrayVelocita[i+1]) {
                        valoreIntermedio+=TrackInfoFragment.arrayVelocita[i];
                        Date payloadTime=new Date(secondsFromStart*1000+TrackInfoFragment.mSpeedGraphMinTime);
                        SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss");
                        timeFormat.setTimeZone(mTimeZoneDevice);
                        String timeString=timeFormat.format(payloadTime);
                        mTextProgress.setText(" "+timeString+"    " +Utility.speedString(valoreIntermedio));
                    }else{
                        valoreIntermedio=TrackInfoFragment.arrayVelocita[i]-valoreIntermedio;
                        Date payloadTime=new Date(secondsFromStart*1000+TrackInfoFragment.mSpeedGraphMinTime);
                        SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss");
                        timeFormat.setTimeZone(mTimeZoneDevice);
                        String timeString=timeFormat.format(payloadTime);
                        mTextProgress.setText(" "+timeString+"    " +Utility.speedString(valoreIntermedio));
                    }
                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Each new drag rescales both bars to the current, possibly zoomed, viewport. For example,
        // a view of 600..1200 gives a bar of 600 steps, and progress 100 means second 700.
        Viewport v = new Viewport(mSpeedGraph.getCurrentViewport());

        mMaxAsseX = (int)v.right;
        mMinAsseX = (int)v.left;

        mBar.setMax(mMaxAsseX-mMinAsseX);
        mBarAsta.setMax(mMaxAsseX-mMinAsseX);

        mTextProgress.setVisibility(View.VISIBLE);
        mBarAsta.setVisibility(View.VISIBLE);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Secondary progress keeps the released position visible on the bar.
        seekBar.setSecondaryProgress(seekBar.getProgress());

        int secondsFromStart = seekBar.getProgress()+mMinAsseX;

            // Unlike the search in onCreateView, the upper bound here is inclusive. A second equal
            // to arraySecondi[i+1] matches both segment i and segment i+1 when the loop reaches
            // both, and because the last match wins, the later segment is kept.
            for(int i=0;i<TrackInfoFragment.contaRecordVelocita-2;i++){
                if(secondsFromStart>(int)((TrackInfoFragment.mSpeedGraphMaxTime-TrackInfoFragment.mSpeedGraphMinTime)/1000)){
                    mCurrentTrackPointIndex = TrackInfoFragment.contaRecordVelocita-1;
                    break;
                }else if(secondsFromStart>=TrackInfoFragment.arraySecondi[i]&&secondsFromStart<=TrackInfoFragment.arraySecondi[i+1]){
                    mCurrentTrackPointIndex = i;
                }
            }
    }

    public void sendActionMapCentered() {
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        // Local broadcasts reach only receivers inside this app process that registered for this
        // action string.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void sendTrackTrimmedMessage() {
        Intent intent = new Intent("Gec_Event_Track_Trimmed");
        // Uses the application context cached in onCreate, because this runs when the trim task
        // finishes, after the fragment has already been closed and may no longer have an activity.
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    public void sendTrackTrimStartMessage() {
        Intent intent = new Intent("Gec_Event_Track_Trim_started");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The trim runs off the main thread, and the two broadcasts around it run on the main thread.
     * The selected index is read from the fragment's field while the task runs.
     */
    class trimTrackTask extends AsyncTask<Integer, Void, Void> {
        
        @Override
        protected Void doInBackground(Integer... params) {
            
            Integer mode  = params[0];

            // For a forward track, the range is the points before the selected one. For a reversed
            // track, the index is mirrored and the range runs from just after it to the end; for
            // example, length 100 and index 10 give 90..99. Both cases cover the points that come
            // before the selection on the graph.
            if(mode==3){ // trim prima
                if(!mTrack.isReversed()) {
                    mTrackManager.trimTrack(mTrack, 0, mCurrentTrackPointIndex - 1);
                }
                else{
                    int index=TrackInfoFragment.arraySecondi.length-1-mCurrentTrackPointIndex;
                    mTrackManager.trimTrack(mTrack, index+1, TrackInfoFragment.arraySecondi.length-1);
                }
            }

            // This mirrors mode 3: the points after the selection on the graph are the trailing
            // range of a forward track, or the leading range of a reversed track.
            if(mode==2){ // trim dopo
                if(!mTrack.isReversed()) {
                    mTrackManager.trimTrack(mTrack, mCurrentTrackPointIndex+1, TrackInfoFragment.arraySecondi.length-1);
                }
                else{
                    int index=TrackInfoFragment.arraySecondi.length-1-mCurrentTrackPointIndex;
                    mTrackManager.trimTrack(mTrack,0,index-1);
                }
            }

            // A split duplicates the track, passes the copy the range that mode 3 would use and
            // passes the original the range that mode 2 would use. The selected point itself is in
            // neither range. Modes other than 1, 2 and 3 pass nothing to the track manager.
            if(mode==1){ // split
                Track newTrack=mTrackManager.duplicateTrack(mTrack,"X");

                if(!mTrack.isReversed()) {
                    mTrackManager.trimTrack(newTrack, 0, mCurrentTrackPointIndex - 1);
                    mTrackManager.trimTrack(mTrack, mCurrentTrackPointIndex+1, TrackInfoFragment.arraySecondi.length-1);
                }
                else {
                    int index=TrackInfoFragment.arraySecondi.length-1-mCurrentTrackPointIndex;
                    mTrackManager.trimTrack(newTrack, index+1, TrackInfoFragment.arraySecondi.length-1);
                    mTrackManager.trimTrack(mTrack, 0, index-1);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            sendTrackTrimStartMessage();
        }

        @Override
        protected void onPostExecute(Void result) {
            sendTrackTrimmedMessage();
        }

    }
}
