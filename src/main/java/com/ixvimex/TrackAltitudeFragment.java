/*
 * Shows a full-screen altitude profile, or a depth profile in the non-TerraMap build, for one
 * track. It reuses the line series, sample arrays, lookup map and viewport that TrackInfoFragment
 * keeps in static fields, so that fragment must have built its graph first. onCreate loads the
 * Track through TrackManager and builds the chart axes. onCreateView fills in the min/max and
 * climb/descent texts, lines the seek bar up with the chart and can place it on a distance passed
 * in the arguments. Dragging the bar shows the distance and an interpolated altitude, and
 * releasing it sets the current track point index. The center-on-map and cut buttons then act on
 * that index, with cutting run by a background task that announces its start and end through local
 * broadcasts.
 */
package com.ixvimex;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.support.Utility;
import com.ixvimex.support.Utility.lenghtUnitEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The fragment is the change listener only for mBar; mBarAsta is driven from here and never
 * reports back.
 */
public class TrackAltitudeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private LineChartView mAltChart;
	private LineChartData mAltitudeGraphData;
	private ImageButton mBack_ib;
	private TextView mAltDiff;
	private TextView mUpDiff;
	private TextView mDownDiff;
	private TextView mAltProfileLabel_tv;
	private TextView mAltitudeInfoTitle_tv;
	private TextView mAltitudeLabel_tv;
	private TextView mAltMaxLabel_tv;
	private TextView mAltMinLabel_tv;
	private LinearLayout mBottomBar_ll;
	private LinearLayout mAltitudeInfo_ll;
	private LinearLayout mAltitudeDiff_ll;
	private LinearLayout mAltMinMax_ll;
	private LinearLayout mAltCumulative_ll;
	private LinearLayout mAltCumulativeInfo_ll;
	private LinearLayout mAltGraph_ll;
    private ImageButton mCenterMap_ib;
    private ImageButton mCutTrack_ib;
    
	private TextView mTextProgress;
	private TextView mAltMin;
	private TextView mAltMax;
	private SeekBar mBar;
	private SeekBar mBarAsta;
	/**
	 * Bounds of the chart's visible X range, in the chart's distance units, taken from the current
	 * viewport; seek bar progress is always an offset from mMinAsseX.
	 */
	private int mMaxAsseX;
	private int mMinAsseX;
	/**
	 * Index of the selected point in the order of TrackInfoFragment's arrays, which is display
	 * order; it is mirrored before use when the track is reversed.
	 */
	private int mCurrentTrackPointIndex;
    private Track mTrack;
    private TrackManager mTrackManager;
    private TimeZone mTimeZoneDevice;
    /**
     * Distance to preselect on the profile; 0, the default when the argument is missing, means no
     * preselection.
     */
    private int mTrackPointDistance;
    private int mTextColorResID;
    private int mColorButtonsResID;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Colors are resolved by name at runtime, so these names must exist among the package's
		// color resources.
		Resources res = getActivity().getResources() ;
		mColorButtonsResID  = res.getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
		
		
		Bundle b = getArguments();
        // Every later step dereferences mTrack, so the caller must pass the id of an existing
        // track.
        long trackId = b.getLong("com.ixvimex.TrackInfo.track_id", -1);
        mTrackManager = TrackManager.get();
        mTrack = mTrackManager.getTrack(trackId);
		mTrackPointDistance = b.getInt("com.ixvimex.TrackInfo.track_point_distance", 0);
		mTextColorResID  = res.getIdentifier("text_color", "color", getActivity().getPackageName());
		  
		Calendar cal = Calendar.getInstance();
		mTimeZoneDevice = cal.getTimeZone();
		
		// Stays 0 unless a distance is preselected or the bar is released, and 0 keeps the cut
		// action from doing anything.
		mCurrentTrackPointIndex = 0;
		
		// fattore di conversione dai metri all'unita di distanza scelta
		double conversionFactor = 1.0;
		// Any unit not matched here keeps the factor at 1.0, so the X labels show the raw chart
		// values.
		if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitKm) {
			conversionFactor = 0.001;
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNm || Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNmmt) {
			conversionFactor = 0.0005398780945933315;
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitMi) {
			conversionFactor = 0.000621371192237;
		}
		
		List<AxisValue> axisValues = new ArrayList<AxisValue>();

		// Ten ticks span the distance: with a total of 8000 and km units, the step is 800 and the
		// labels run 0.0, 0.8 … 7.2. The end value gets no tick because the test is strict, and a
		// total of 0 gives no ticks at all.
		double stepXAxis = TrackInfoFragment.mAltitudeGraphTotalDistance / 10.0;
		for (float i = 0; i < TrackInfoFragment.mAltitudeGraphTotalDistance; i += stepXAxis) {
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			axisValues.add(new AxisValue(i).setLabel(String.format("%.1f", i * conversionFactor)));
		}
		Axis axisX = new Axis(axisValues);
		Axis axisY = new Axis().setHasLines(true);
		String headingStringYAxis = new String();

		
		// Built from the series prepared by TrackInfoFragment, so both charts plot the same data.
		mAltitudeGraphData = new LineChartData(TrackInfoFragment.lines);
		mAltitudeGraphData.setAxisXBottom(axisX);
		mAltitudeGraphData.setAxisYLeft(axisY);
		
		String headingY_Label;

		// APPTYPE picks between altitude mode (TerraMap) and depth mode here and in every later
		// branch of this class.
		if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			axisX.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			axisY.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			headingY_Label = getResources().getString(R.string.altitude);
			mAltitudeGraphData.setBaseValue(Float.NEGATIVE_INFINITY);
		} else {
			axisX.setTextColor(ChartUtils.COLOR_BLUE);
			axisY.setTextColor(ChartUtils.COLOR_BLUE);
			headingY_Label = getResources().getString(R.string.elem_depth_label);
		}
		
		// Nautical miles come in two variants that differ only in the Y unit, feet or meters; any
		// other unit leaves both axes unnamed.
		if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitKm) {
			axisX.setName(getResources().getString(R.string.distance) + " (km)");
			axisY.setName(headingY_Label + " (m)");
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNm) {
			axisX.setName(getResources().getString(R.string.distance) + " (NM)");
			axisY.setName(headingY_Label + " (ft)");
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNmmt) {
			axisX.setName(getResources().getString(R.string.distance) + " (NM)");
			axisY.setName(headingY_Label + " (m)");
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitMi) {
			axisX.setName(getResources().getString(R.string.distance) + " (mi)");
			axisY.setName(headingY_Label + " (ft)");

		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.track_altitude, container, false);
		mBack_ib = (ImageButton) v.findViewById(R.id.bottone_back);
		// The back button and the layout around it both close the fragment without finishing the
		// activity.
		mBack_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});
		v.findViewById(R.id.ll_bottone_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});
		
		mAltitudeInfo_ll = (LinearLayout) v.findViewById(R.id.llAltitudeInfo);
		mAltitudeInfoTitle_tv = (TextView) v.findViewById(R.id.tvAltitudeInfoTitle);
		mAltitudeLabel_tv = (TextView) v.findViewById(R.id.tvAltitudeLabel);
		mAltitudeDiff_ll = (LinearLayout) v.findViewById(R.id.llAltDifference);
		mAltMinMax_ll = (LinearLayout) v.findViewById(R.id.llAltMinMax);
		mAltMinLabel_tv = (TextView) v.findViewById(R.id.tvAltMinLabel);
		mAltMaxLabel_tv = (TextView) v.findViewById(R.id.tvAltMaxLabel);
		mAltCumulative_ll = (LinearLayout) v.findViewById(R.id.llAltCumulative);
		mAltCumulativeInfo_ll = (LinearLayout) v.findViewById(R.id.llAltCumulativeInfo);
		mAltProfileLabel_tv = (TextView) v.findViewById(R.id.tvAltProfileLabel);
		mAltGraph_ll = (LinearLayout) v.findViewById(R.id.llAltGraph);
		mBottomBar_ll = (LinearLayout) v.findViewById(R.id.ll_trackaltitude_bottombar);
		mAltMin = (TextView) v.findViewById(R.id.textViewAltMin);
		mAltMax = (TextView) v.findViewById(R.id.textViewAltMax);

		// Altitude mode shows the difference and cumulative rows; depth mode hides them and
		// restyles the backgrounds.
		if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			mAltitudeInfoTitle_tv.setText(R.string.dislivello_traccia);
			mAltitudeLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltitudeLabel_tv.setText(R.string.altitudine);
			mAltitudeDiff_ll.setVisibility(View.VISIBLE);
			mAltMinLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltMaxLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltCumulative_ll.setVisibility(View.VISIBLE);
			mAltCumulativeInfo_ll.setVisibility(View.VISIBLE);
			mAltProfileLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltProfileLabel_tv.setText(R.string.profilo_altimetrico);
			
			mAltMin.setText(Utility.altString(mTrack.getAltitudeMin()));
			mAltMax.setText(Utility.altString(mTrack.getAltitudeMax()));
			
		} else {
			mAltitudeInfo_ll.setBackgroundColor(getActivity().getResources().getColor(R.color.background_menu, null));
			mAltitudeInfoTitle_tv.setText(R.string.depth_info);
			mAltitudeLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltitudeLabel_tv.setText(R.string.elem_depth_label);
			mAltitudeDiff_ll.setVisibility(View.GONE);
			mAltMinLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltMaxLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltCumulative_ll.setVisibility(View.GONE);
			mAltCumulativeInfo_ll.setVisibility(View.GONE);
			mAltProfileLabel_tv.setTextColor(getActivity().getResources().getColor(mTextColorResID, null));
			mAltProfileLabel_tv.setText(R.string.depth_profile);
			mAltGraph_ll.setBackground(getActivity().getResources().getDrawable(R.drawable.layer_shape_depth, null));
			
			// in profondita il minimo mostrato corrisponde all'altitudine massima e viceversa
			String sMin = Utility.depthStringHiResForBob(mTrack.getAltitudeMax());
			Spannable spMin = Utility.spannableStringForUnits(sMin, getContext());
			mAltMin.setText(spMin);
			
			String sMax = Utility.depthStringHiResForBob(mTrack.getAltitudeMin());
			Spannable spMax = Utility.spannableStringForUnits(sMax, getContext());
			mAltMax.setText(spMax);

			mBottomBar_ll.setBackgroundColor(getActivity().getResources().getColor(R.color.background_menu, null));
			
		}
		
		mAltDiff = (TextView) v.findViewById(R.id.textViewAltDifference);
		// The second setText replaces this raw number with the formatted one.
		mAltDiff.setText(String.valueOf(mTrack.getAltitudeDiff()));
		mAltDiff.setText(Utility.altString(mTrack.getAltitudeDiff()));
		
		mUpDiff = (TextView) v.findViewById(R.id.textViewUpDifference);
        String sUpTotal = Utility.altString(mTrack.getUpTotal());
        mUpDiff.setText(sUpTotal);
        
        mDownDiff = (TextView) v.findViewById(R.id.textViewDownDifference);
        String sDownTotal = Utility.altString(mTrack.getDownTotal());
        mDownDiff.setText(sDownTotal);
        
		mAltChart = (LineChartView) v.findViewById(R.id.chart);
		mAltChart = (LineChartView) v.findViewById(R.id.chart);
        mAltChart.setLineChartData(mAltitudeGraphData);
        // Automatic viewport calculation is off so that the range set by resetViewport is kept and
        // zoom starts from it.
        mAltChart.setViewportCalculationEnabled(false);
        mAltChart.setZoomEnabled(true);

		// Must run after the data is attached and auto calculation is off, or the viewport would
		// be recomputed from the data.
		resetViewport();

		mBar = (SeekBar) v.findViewById(R.id.seekBar1);
		// Provisional range covering the whole distance; onStartTrackingTouch replaces it with the
		// visible range.
		mBar.setMax((int)TrackInfoFragment.mAltitudeGraphTotalDistance);
		mBar.setOnSeekBarChangeListener(this);
		
		mTextProgress = (TextView) v.findViewById(R.id.textViewProgress);
		mTextProgress.setVisibility(View.INVISIBLE);
		
		mBarAsta = (SeekBar) v.findViewById(R.id.seekBar2);
		// mBarAsta only mirrors mBar's progress as an indicator, so it is disabled to keep the
		// user from dragging it.
		mBarAsta.setEnabled(false);
		
		// Left padding equal to the chart's axis margin puts progress 0 under the chart's left
		// content edge, so thumb and plot line up horizontally.
		int chartMarginLeft = mAltChart.getChartComputator().getContentRectMinusAxesMargins().left;
		int barRight = mBar.getPaddingEnd();
		
		mBar.setPadding(chartMarginLeft,0,barRight,0);
		mBarAsta.setPadding(chartMarginLeft,0,barRight,0);
		mBarAsta.setVisibility(View.INVISIBLE);
		
		// For a preselected distance of 3000 with a viewport of 0 to 8000, both bars get max 8000
		// and progress 3000. setProgress also calls onProgressChanged, which fills in the readout
		// text.
		if (mTrackPointDistance > 0) {
			Viewport v1 =  new Viewport(mAltChart.getCurrentViewport());

	    	mMaxAsseX = (int) v1.right;
			mMinAsseX = (int) v1.left;
			mBar.setMax(mMaxAsseX - mMinAsseX);
			mBarAsta.setMax(mMaxAsseX - mMinAsseX);
			mTextProgress.setVisibility(View.VISIBLE);
			mBarAsta.setVisibility(View.VISIBLE);
        	
        	// posiziono sul track point corretto
			mBar.setProgress(mTrackPointDistance - mMinAsseX);
			mBarAsta.setProgress(mTrackPointDistance - mMinAsseX);
			// set corretto indice track point corrente
			for (int i = 0; i < TrackInfoFragment.contaRecordAltitudine-1; i++) {
				if (mTrackPointDistance > TrackInfoFragment.mAltitudeGraphTotalDistance) {
					mCurrentTrackPointIndex = TrackInfoFragment.contaRecordVelocita-1;
				} else if (mTrackPointDistance >= TrackInfoFragment.arrayDistanza[i]) {
					if (mTrackPointDistance < TrackInfoFragment.arrayDistanza[i+1]) {
						mCurrentTrackPointIndex = TrackInfoFragment.arrayIndice[i];
					}
				}
			}
		}

		mCenterMap_ib = (ImageButton) v.findViewById(R.id.ib_trackaltitude_showonmap);
		mCenterMap_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int ix = 0;
				// For a reversed track the stored order runs opposite to the arrays here, so with
				// 100 points, displayed index 10 maps to stored index 89.
				ix = mCurrentTrackPointIndex;
				if (mTrack.isReversed()) {
					ix = TrackInfoFragment.arraySecondi.length -1 - mCurrentTrackPointIndex;
				}
				mTrackManager.centerTrack(mTrack, ix);
			
				sendActionMapCentered();
				
			}
		});
				
		mCutTrack_ib = (ImageButton) v.findViewById(R.id.ib_trackaltitude_cut);
		mCutTrack_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an interior point can be a cut point, so each side of the cut keeps at
				// least one point.
				if (mCurrentTrackPointIndex > 0 && mCurrentTrackPointIndex < TrackInfoFragment.arraySecondi.length-1) {
					android.app.FragmentManager fm = getActivity().getFragmentManager();
					int top = view.getTop();
					int left = view.getLeft();
        			FragmentTransaction ft = fm.beginTransaction();
					DialogPopup dp = DialogPopup.newInstanceRecPopup(22, left, top);
					dp.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
						@Override
						public void returnValue(int value) {
							
							// The popup's value picks the operation (see trimTrackTask), and the
							// fragment closes right away while the task carries on.
							new trimTrackTask().execute(value);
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
	
	/**
	 * Runs the cut off the UI thread. Being an inner class, it reads mTrack and
	 * mCurrentTrackPointIndex when it runs. Each case passes TrackManager index ranges on the side
	 * being cut and leaves the current point itself outside them. On a reversed track the ranges
	 * are mirrored: with 100 points and current index 10, ix is 89, and the beginning cut covers
	 * stored 90 to 99, which are displayed points 0 to 9.
	 */
	class trimTrackTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			
			Integer value = params[0];
			int ix = 0;
			
			// taglio dell'inizio della traccia
			if (value == 3) {
				if (!mTrack.isReversed()) {
					mTrackManager.trimTrack(mTrack, 0, mCurrentTrackPointIndex-1);				
				} else {
					ix = TrackInfoFragment.arraySecondi.length - 1 - mCurrentTrackPointIndex;
					mTrackManager.trimTrack(mTrack, ix+1, TrackInfoFragment.arraySecondi.length-1);					
				}
			}
			
			// taglio della fine della traccia
			if (value == 2) {
				if (!mTrack.isReversed()) {
					mTrackManager.trimTrack(mTrack, mCurrentTrackPointIndex+1, TrackInfoFragment.arraySecondi.length-1);				
				} else {
					ix = TrackInfoFragment.arraySecondi.length - 1 - mCurrentTrackPointIndex;
					mTrackManager.trimTrack(mTrack, 0, ix-1);					
				}
			}

			// divisione della traccia in due
			if (value == 1) {
				// The split trims the duplicate on one side of the point and the original on the
				// other.
				Track mTrackToTrim = mTrackManager.duplicateTrack(mTrack, "X");
				if (!mTrack.isReversed()) {
					mTrackManager.trimTrack(mTrackToTrim, 0, mCurrentTrackPointIndex-1);
					mTrackManager.trimTrack(mTrack, mCurrentTrackPointIndex+1, TrackInfoFragment.arraySecondi.length-1);
				} else {
					ix = TrackInfoFragment.arraySecondi.length - 1 - mCurrentTrackPointIndex;
					mTrackManager.trimTrack(mTrackToTrim, ix+1, TrackInfoFragment.arraySecondi.length-1);
					mTrackManager.trimTrack(mTrack, 0, ix-1);					
				}
			}
			
			return null;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	// onPreExecute and onPostExecute run on the UI thread, so listeners get the start and
	    	// end notices there.
	    	sendTrackTrimStartMessage();
	    }
	    
		@Override
		protected void onPostExecute(Void result) {
	    	sendTrackTrimmedMessage();
		}
	}
	
	private void updateUI() {
		// Disabled buttons are dimmed through alpha so their state is visible.
		if (mTrack.getRouteMode() == 2) {
            // centra e taglia attivi solo con routeMode 2
            mCenterMap_ib.setAlpha(1.0f);
            mCenterMap_ib.setEnabled(true);
            mCutTrack_ib.setAlpha(1.0f);
            mCutTrack_ib.setEnabled(true);
        } else {
            mCenterMap_ib.setAlpha(0.3f);
            mCenterMap_ib.setEnabled(false);
            mCutTrack_ib.setAlpha(0.5f);
            mCutTrack_ib.setEnabled(false);
		}
	}

	/**
	 * Removes this fragment, then either finishes the host activity or pops the back stack; every
	 * call in this class passes false.
	 */
	private void closeMyFragment(boolean closeActivity) {
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if (closeActivity) {
			getActivity().finish();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	
	/**
	 * Both the maximum and the current viewport take TrackInfoFragment's maximum range, so this
	 * chart opens fully zoomed out on the same extent as that graph.
	 */
	private void resetViewport() {
        // copio i limiti del viewport massimo del grafico di TrackInfoFragment
        final Viewport v = new Viewport(mAltChart.getMaximumViewport());
 
        Viewport infoMaxViewport = TrackInfoFragment.mAltitudeGraph.getMaximumViewport();
        
        v.bottom = infoMaxViewport.bottom;
        v.top = infoMaxViewport.top;
        v.left = infoMaxViewport.left;
        v.right = infoMaxViewport.right;

        mAltChart.setMaximumViewport(v);
        mAltChart.setCurrentViewport(v);

	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progresso, boolean fromUser) {

		// inizializzo la stringa di progresso
		String sDistance = new String();

		// Progress counts from the left edge of the visible range: with mMinAsseX 2000, progress
		// 350 means distance 2350.
		int exactValueKeyInMap = progresso + mMinAsseX;
		
		// faccio diciamo un'interpolazione lineare
		
		sDistance = Utility.distanceString((double) exactValueKeyInMap, true);
		
		mBarAsta.setProgress(progresso);
		// The map is keyed by whole distances, so an exact hit needs no interpolation.
		if (TrackInfoFragment.dizionarioValoriAltitudine.containsKey(exactValueKeyInMap)) {
			// c'e' la chiave esatta nel dizionario, non serve nessun intermedio
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
				mTextProgress.setText(sDistance + "   " + Utility.altString(TrackInfoFragment.dizionarioValoriAltitudine.get(exactValueKeyInMap)));
			} else {
				mTextProgress.setText(sDistance + "   " + Utility.depthStringHiResForBob(TrackInfoFragment.dizionarioValoriAltitudine.get(exactValueKeyInMap)));
			}
			
		} else {
			// devo interpolare
			for (int i = 0; i < TrackInfoFragment.contaRecordAltitudine-1; i++) {
				if (exactValueKeyInMap > TrackInfoFragment.mAltitudeGraphTotalDistance) {
					// piu' avanti di cosi' non si riesce ad andare
					mTextProgress.setText(sDistance + "   - - ");
				} else if (exactValueKeyInMap >= TrackInfoFragment.arrayDistanza[i]) {
					if (exactValueKeyInMap < TrackInfoFragment.arrayDistanza[i+1]) {
						int cateto;
						double distanza;
						cateto = Math.abs(TrackInfoFragment.arrayAltitudine[i+1] - TrackInfoFragment.arrayAltitudine[i]);
						Log.v("PROVA","Cateto Y: "+cateto);
						distanza = Math.abs(TrackInfoFragment.arrayDistanza[i+1] - TrackInfoFragment.arrayDistanza[i]);
						Log.v("PROVA","Cateto X: "+distanza);
						// tangente con angolo incluso del segmento del track
						float tangente = (float) cateto / (float) distanza;
						Log.v("PROVA","tangente: "+tangente);
						int valoreIntermedio = (int) ((exactValueKeyInMap - TrackInfoFragment.arrayDistanza[i]) * tangente);
						Log.v("PROVA","valore intermedio: "+valoreIntermedio);
						
						if (TrackInfoFragment.arrayAltitudine[i] < TrackInfoFragment.arrayAltitudine[i+1]) {
							int valoreInterpolato = 0;
							valoreInterpolato = valoreIntermedio + TrackInfoFragment.arrayAltitudine[i];
							if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
								mTextProgress.setText(sDistance + "   " + Utility.altString(valoreInterpolato));
							} else {
								mTextProgress.setText(sDistance + "   " + Utility.depthStringHiResForBob(valoreInterpolato));
							}
							
						} else {
							// in questo caso ordinate del punto della retta sono prese da quelle iniziali decrescendo
							int valoreInterpolato = 0;
							valoreInterpolato = TrackInfoFragment.arrayAltitudine[i] - valoreIntermedio;
							if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
								mTextProgress.setText(sDistance + "   " + Utility.altString(valoreInterpolato));
							} else {
								mTextProgress.setText(sDistance + "   " + Utility.depthStringHiResForBob(valoreInterpolato));
							}
						}
					}
				}
			}
			
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The visible range is read again on every touch, so after zooming the whole bar spans
		// only what is on screen.
		Viewport v1 =  new Viewport(mAltChart.getCurrentViewport());
		Log.v("PROVA","Asse x da "+v1.left+" a "+v1.right);
    	mMaxAsseX = (int) v1.right;
		mMinAsseX = (int) v1.left;
		mBar.setMax(mMaxAsseX - mMinAsseX);
		mBarAsta.setMax(mMaxAsseX - mMinAsseX);
		mTextProgress.setVisibility(View.VISIBLE);
		mBarAsta.setVisibility(View.VISIBLE);

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		int currentProgress = seekBar.getProgress();
		int distanzaDelProgress;

		// The secondary progress marks where the thumb was released.
		seekBar.setSecondaryProgress(seekBar.getProgress());
		distanzaDelProgress = currentProgress + mMinAsseX;

		// Same segment search as in onCreateView; the result is the index that the center and cut
		// actions use.
		for (int i = 0; i < TrackInfoFragment.contaRecordAltitudine-1; i++) {
			if (distanzaDelProgress > TrackInfoFragment.mAltitudeGraphTotalDistance) {
				// piu' avanti di cosi' non si riesce ad andare
				mCurrentTrackPointIndex = TrackInfoFragment.contaRecordVelocita-1;
				
			} else if (distanzaDelProgress >= TrackInfoFragment.arrayDistanza[i]) {
				if (distanzaDelProgress < TrackInfoFragment.arrayDistanza[i+1]) {
					mCurrentTrackPointIndex = TrackInfoFragment.arrayIndice[i];
				}
			}
		}
	
	}
	
	// invio un intent che notifica che la mappa e' stata centrata
	public void sendActionMapCentered() {
		// Receivers must register for this exact action string on the same LocalBroadcastManager.
		Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	// invio un intent che notifica che la traccia e' stata tagliata
	public void sendTrackTrimmedMessage() {
		// Sent after the background cut completes, from onPostExecute.
		Intent intent = new Intent("Gec_Event_Track_Trimmed");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	// invio un intent che notifica che il taglio della traccia e' iniziato
	public void sendTrackTrimStartMessage() {
		// Sent from onPreExecute, before any trimming starts.
		Intent intent = new Intent("Gec_Event_Track_Trim_started");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

}
