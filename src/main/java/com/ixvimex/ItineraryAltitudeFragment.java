/*
 * Shows an itinerary's altitude profile. onCreate finds the track from the id argument and builds
 * chart data from the lines and distances held statically in ItineraryInfoFragment, with x labels
 * converted from metres to the chosen unit. onCreateView fills in the altitude summary, copies the
 * info chart's viewport and sets up a seek bar whose range is reset to the visible x span at each
 * touch. Moving the bar shows the distance and an interpolated altitude. Releasing it stores the
 * profile index that the centre-map button passes to TrackManager, mirrored for reversed tracks.
 * Those statics must already hold this itinerary's profile.
 */
package com.ixvimex;

import android.content.Intent;
import android.os.Bundle;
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
import com.ixvimex.support.Utility.lenghtUnitEnum;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Altitude profile of an itinerary, opened from ItineraryInfoFragment with its arguments. Like
 * TrackAltitudeFragment, but the chart data come from the ItineraryInfoFragment statics and an
 * itinerary cannot be cut: the user picks a point on the profile and can centre the map on it.
 */
public class ItineraryAltitudeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private LineChartView mAltChart;
	private LineChartData mAltitudeGraphData;
	private ImageButton mCenterMap_ib;
	private TextView mTextProgress;
	private SeekBar mBar;
	/**
	 * A disabled twin of mBar that copies its progress. It is shown only once dragging starts.
	 */
	private SeekBar mBarAsta;
	/**
	 * The visible x range in metres, captured at touch start. Bar progress is an offset from
	 * mMinAsseX.
	 */
	private int mMaxAsseX;
	private int mMinAsseX;
	/**
	 * The profile index chosen at the last release. It stays 0 until then.
	 */
	private int mCurrentTrackPointIndex;
	private Track mTrack;
	private TrackManager mTrackManager;
	private int mTextColorResID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The colour resource is looked up by name at run time.
		mTextColorResID = getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
		// Falls back to -1 when the argument is missing.
		long trackId = getArguments().getLong(ItineraryInfoFragment.EXTRA_TRACK_ID, -1);
		mTrackManager = TrackManager.get();
		mTrack = mTrackManager.getTrack(trackId);

		// metres to the chosen distance unit, for the x-axis labels
		double conversionFactor = 1.0;
		String unit = "m";
		if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitKm) {
			conversionFactor = 0.001;
			unit = "km";
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNm || Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNmmt) {
			// The factor from metres to nautical miles.
			conversionFactor = 0.0005398780945933315;
			unit = "NM";
		} else if (Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitMi) {
			conversionFactor = 0.000621371192237;
			unit = "mi";
		}
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		// Gives about ten labels, never closer than 1 m apart. For a total of 23,500 m the step is
		// 2350, so the km labels read "0.0", "2.4", "4.7", and so on. The compound += truncates
		// each step to an int.
		double stepXAxis = Math.max(1.0, ItineraryInfoFragment.mAltitudeGraphTotalDistance / 10.0);
		for (int i = 0; i < ItineraryInfoFragment.mAltitudeGraphTotalDistance; i += stepXAxis) {
			axisValues.add(new AxisValue(i).setLabel(String.format("%.1f", i * conversionFactor)));
		}
		Axis axisX = new Axis(axisValues);
		Axis axisY = new Axis().setHasLines(true);
		axisX.setTextColor(getResources().getColor(mTextColorResID, null));
		axisY.setTextColor(getResources().getColor(mTextColorResID, null));
		axisX.setName(getResources().getString(R.string.distance) + " (" + unit + ")");
		// Only the NM and mi units show feet. The other NM unit keeps metres.
		boolean feet = Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitNm || Utility.getDistanceUnit() == lenghtUnitEnum.lenghtUnitMi;
		axisY.setName(getResources().getString(R.string.altitude) + (feet ? " (ft)" : " (m)"));
		mAltitudeGraphData = new LineChartData(ItineraryInfoFragment.lines);
		mAltitudeGraphData.setAxisXBottom(axisX);
		mAltitudeGraphData.setAxisYLeft(axisY);
		mAltitudeGraphData.setBaseValue(Float.NEGATIVE_INFINITY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.track_altitude, container, false);
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMyFragment();
			}
		};
		v.findViewById(R.id.bottone_back).setOnClickListener(back);
		v.findViewById(R.id.ll_bottone_back).setOnClickListener(back);

		((TextView) v.findViewById(R.id.tvAltitudeInfoTitle)).setText(R.string.dislivello_traccia);
		((TextView) v.findViewById(R.id.tvAltitudeLabel)).setText(R.string.altitudine);
		((TextView) v.findViewById(R.id.tvAltProfileLabel)).setText(R.string.profilo_altimetrico);
		((TextView) v.findViewById(R.id.textViewAltMin)).setText(Utility.altString(mTrack.getAltitudeMin()));
		((TextView) v.findViewById(R.id.textViewAltMax)).setText(Utility.altString(mTrack.getAltitudeMax()));
		((TextView) v.findViewById(R.id.textViewAltDifference)).setText(Utility.altString(mTrack.getAltitudeDiff()));
		((TextView) v.findViewById(R.id.textViewUpDifference)).setText(Utility.altString(mTrack.getUpTotal()));
		((TextView) v.findViewById(R.id.textViewDownDifference)).setText(Utility.altString(mTrack.getDownTotal()));

		mAltChart = (LineChartView) v.findViewById(R.id.chart);
		mAltChart.setLineChartData(mAltitudeGraphData);
		// Turned off so the viewport set below is not recomputed from the data.
		mAltChart.setViewportCalculationEnabled(false);
		mAltChart.setZoomEnabled(true);
		// same ranges as the chart of ItineraryInfoFragment
		Viewport vp = new Viewport(ItineraryInfoFragment.mAltitudeGraph.getMaximumViewport());
		mAltChart.setMaximumViewport(vp);
		mAltChart.setCurrentViewport(vp);

		mBar = (SeekBar) v.findViewById(R.id.seekBar1);
		// A first range covering the whole distance. onStartTrackingTouch replaces it.
		mBar.setMax(ItineraryInfoFragment.mAltitudeGraphTotalDistance);
		mBar.setOnSeekBarChangeListener(this);
		mTextProgress = (TextView) v.findViewById(R.id.textViewProgress);
		mTextProgress.setVisibility(View.INVISIBLE);
		mBarAsta = (SeekBar) v.findViewById(R.id.seekBar2);
		mBarAsta.setEnabled(false);
		mBarAsta.setVisibility(View.INVISIBLE);
		// The bars are padded to start where the chart content starts, so bar positions line up
		// with the x axis.
		int chartMarginLeft = mAltChart.getChartComputator().getContentRectMinusAxesMargins().left;
		mBar.setPadding(chartMarginLeft, 0, mBar.getPaddingEnd(), 0);
		mBarAsta.setPadding(chartMarginLeft, 0, mBar.getPaddingEnd(), 0);

		mCenterMap_ib = (ImageButton) v.findViewById(R.id.ib_trackaltitude_showonmap);
		mCenterMap_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a reversed track the index is mirrored over arraySecondi. With length 100,
				// index 10 becomes 89.
				int ix = mCurrentTrackPointIndex;
				if (mTrack.isReversed()) {
					ix = ItineraryInfoFragment.arraySecondi.length - 1 - mCurrentTrackPointIndex;
				}
				mTrackManager.centerTrack(mTrack, ix);
				Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		});
		// The button works only in route mode 2. In any other mode it is disabled and dimmed to
		// 0.3.
		boolean idle = mTrack.getRouteMode() == 2;
		mCenterMap_ib.setEnabled(idle);
		mCenterMap_ib.setAlpha(idle ? 1.0f : 0.3f);
		// an itinerary is not cut
		v.findViewById(R.id.ib_trackaltitude_cut).setVisibility(View.GONE);
		return v;
	}

	/** Index of the profile point whose segment holds the given distance. */
	private int indexForDistance(int distance) {
		// Starts from the last chosen index, so a distance that no segment matches keeps that
		// choice. For arrayDistanza {0, 500, 1200, 2000} with a count of 4, a distance of 800
		// gives 1. A distance at or past the total gives count - 2.
		int index = mCurrentTrackPointIndex;
		for (int i = 0; i < ItineraryInfoFragment.contaRecordAltitudine - 1; i++) {
			if (distance >= ItineraryInfoFragment.mAltitudeGraphTotalDistance) {
				index = ItineraryInfoFragment.contaRecordAltitudine - 2;
			} else if (distance >= ItineraryInfoFragment.arrayDistanza[i] && distance < ItineraryInfoFragment.arrayDistanza[i + 1]) {
				index = i;
			}
		}
		return index;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progresso, boolean fromUser) {
		// Progress is an offset from the left edge of the visible range.
		int distance = progresso + mMinAsseX;
		String sDistance = Utility.distanceString((double) distance, true);
		mBarAsta.setProgress(progresso);
		// Past the end of the profile, no altitude is shown.
		if (distance > ItineraryInfoFragment.mAltitudeGraphTotalDistance) {
			mTextProgress.setText(sDistance + "   - - ");
			return;
		}
		int i = indexForDistance(distance);
		// On the last segment the altitude at point i is shown without interpolation.
		if (i + 2 >= ItineraryInfoFragment.contaRecordAltitudine) {
			mTextProgress.setText(sDistance + "   " + Utility.altString(ItineraryInfoFragment.arrayAltitudine[i]));
			return;
		}
		// linear interpolation between the two profile points around the distance
		int d0 = ItineraryInfoFragment.arrayDistanza[i], d1 = ItineraryInfoFragment.arrayDistanza[i + 1];
		int a0 = ItineraryInfoFragment.arrayAltitudine[i], a1 = ItineraryInfoFragment.arrayAltitudine[i + 1];
		// The long product guards against int overflow, and equal distances give a0. With d0 =
		// 500, d1 = 1200, a0 = 100 and a1 = 240, a distance of 800 gives 100 + 300 * 140 / 700 =
		// 160.
		int alt = d1 == d0 ? a0 : a0 + (int) ((long) (distance - d0) * (a1 - a0) / (d1 - d0));
		mTextProgress.setText(sDistance + "   " + Utility.altString(alt));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Both bars are sized to the x span visible now, so a full drag covers exactly what is on
		// screen after any zoom.
		Viewport v1 = new Viewport(mAltChart.getCurrentViewport());
		mMaxAsseX = (int) v1.right;
		mMinAsseX = (int) v1.left;
		mBar.setMax(mMaxAsseX - mMinAsseX);
		mBarAsta.setMax(mMaxAsseX - mMinAsseX);
		mTextProgress.setVisibility(View.VISIBLE);
		mBarAsta.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The secondary progress marks where the bar was released.
		seekBar.setSecondaryProgress(seekBar.getProgress());
		// Stores the index that the centre-map button uses.
		mCurrentTrackPointIndex = indexForDistance(seekBar.getProgress() + mMinAsseX);
	}

	private void closeMyFragment() {
		// Removes this fragment and then pops the back stack.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
