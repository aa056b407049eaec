/*
 * Shows a summary of one recorded track: its start and end dates, the first and last point
 * coordinates, total, moving, uphill and downhill times, and total, uphill and downhill distances.
 * onCreate finds the track through the shared TrackManager, using the id passed in the fragment
 * arguments, and loads its point list. onCreateView then fills every text view from that track and
 * list, so both must be loaded in onCreate before the view is built. The back button removes the
 * fragment and pops the back stack.
 */
package com.ixvimex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.support.Utility;

import java.text.DateFormat;
import java.util.ArrayList;

public class TrackDurationFragment extends Fragment {
    private Track mTrack;
    private TrackManager mTrackManager;
    private ImageButton mBack_ib;
    private TextView mDate;
    private TextView mDateEnd;
    private TextView mCoordinateStart_tv;
    private TextView mCoordinateEnd_tv;
    private TextView mTotalTime;
    private TextView mTotalDistance;
    private TextView mTimeMoving;
    private TextView mUpMoving;
    private TextView mDownMoving;
    private TextView mUpDistance;
    private TextView mDownDistance;
    private int mColorButtonsResID;
    private SharedPreferences mPrefs;
    ArrayList<TrackPoint> mListTrackPoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button colour is looked up by resource name in the app's package at runtime, and
        // onCreateView uses it to tint the back icon.
        mColorButtonsResID =  getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        // The track id arrives under this argument key, with -1 as the default when the argument
        // is absent.
        long trackID = getArguments().getLong("com.ixvimex.TrackInfo.track_id", -1);
        mTrackManager = TrackManager.get();
        mTrack = mTrackManager.getTrack(trackID);

        // The points are loaded once here; onCreateView uses only the first and last of them.
        mListTrackPoints = mTrackManager.getTrackPoints(this.mTrack, true);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.track_duration, parent, false);
        mBack_ib = (ImageButton)view.findViewById(R.id.bottone_back);
        Drawable icon = mBack_ib.getDrawable();
        // SRC_ATOP recolours only the icon's opaque pixels, so the shape stays the same and takes
        // the button colour.
        icon.setColorFilter(getResources().getColor(this.mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false keeps the host activity open, so the fragment is only removed and
                // the back stack popped.
                closeMyFragment(false);
            }
        });

        // One formatter, with a long date and medium time in the default locale, is shared by the
        // start and end date fields.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        mDate = (TextView)view.findViewById(R.id.textViewDurationDate);
        mDate.setText(df.format(mTrack.getStartDate()));

        Log.d("TrackInfo", "TimeDebug : endDate " + df.format(mTrack.getEndDate()));

        mCoordinateStart_tv = (TextView) view.findViewById(R.id.tv_DurationCoordinateStart);
        // When the list is null or empty, the start coordinate view keeps its layout text;
        // otherwise the first point is taken as the start.
        if (mListTrackPoints != null && !mListTrackPoints.isEmpty()) {
            TrackPoint firstPosition = mListTrackPoints.get(0);
            String latitude = Utility.preferencesCoordinateLatitude(firstPosition.getLatitude());
            String longitude = Utility.preferencesCoordinateLongitude(firstPosition.getLongitude());
            mCoordinateStart_tv.setText(latitude + "    " + longitude);
        }

        mDateEnd = (TextView)view.findViewById(R.id.tv_DurationDateEnd);
        mDateEnd.setText(df.format(mTrack.getEndDate()));
        Log.d("TrackInfo", "TimeDebug : endDate " + df.format(mTrack.getEndDate()));

        mCoordinateEnd_tv = (TextView) view.findViewById(R.id.tv_DurationCoordinateEnd);
        if (mListTrackPoints != null && !mListTrackPoints.isEmpty()) {
            // The last point is the end position; size() - 1 is a valid index because the list was
            // just checked to be non-empty.
            TrackPoint lastPosition = mListTrackPoints.get(mListTrackPoints.size() - 1);
            String latEnd = Utility.preferencesCoordinateLatitude(lastPosition.getLatitude());
            String longEnd = Utility.preferencesCoordinateLongitude(lastPosition.getLongitude());
            mCoordinateEnd_tv.setText(latEnd + "    " + longEnd);
        }

        mTotalTime = (TextView)view.findViewById(R.id.textViewDurationTotalTime);
        mTotalTime.setText(Utility.formatDurationMillis(mTrack.getTotalTime()));
        mTimeMoving = (TextView)view.findViewById(R.id.textViewDurationTimeMoving);
        // The moving times are cast to long before formatting as milliseconds, so any fractional
        // part is dropped.
        mTimeMoving.setText(Utility.formatDurationMillis((long) mTrack.getSafeTimeMoving()));
        mUpMoving = (TextView)view.findViewById(R.id.textViewDurationUpMoving);
        mUpMoving.setText(Utility.formatDurationMillis((long) mTrack.getTimeMovingUp()));
        this.mDownMoving = (TextView)view.findViewById(R.id.textViewDurationDownMoving);
        mDownMoving.setText(Utility.formatDurationMillis((long) mTrack.getTimeMovingDown()));


        this.mTotalDistance = (TextView)view.findViewById(R.id.textViewDurationTotalDistance);
        // All three distances go through the same formatter with the same flag, so they display
        // consistently.
        this.mTotalDistance.setText(Utility.distanceString(mTrack.getTotalDistance(), true));
        this.mUpDistance  = (TextView)view.findViewById(R.id.textViewDurationUpDistance);
        this.mUpDistance.setText(Utility.distanceString(mTrack.getDistanceTotalUp(), true));
        this.mDownDistance = (TextView)view.findViewById(R.id.textViewDurationDownDistance);
        this.mDownDistance.setText(Utility.distanceString(mTrack.getDistanceTotalDown(), true));


        return view;
    }

    /**
     * Removes this fragment in its own transaction and then either finishes the activity or pops
     * the back stack, both of which the framework runs asynchronously. For example, close_activity
     * false leaves the activity running and returns to the previous back stack entry.
     */
    private void closeMyFragment(boolean close_activity) {
        FragmentManager mFm = getActivity().getSupportFragmentManager();
        FragmentTransaction mFt = mFm.beginTransaction();
        mFt.remove(this);
        mFt.commit();
        if (close_activity) getActivity().finish();
        else getActivity().getSupportFragmentManager().popBackStack();
    }
}
