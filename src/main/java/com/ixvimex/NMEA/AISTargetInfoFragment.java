/*
 * Shows a detail panel for one AIS target, picked by MMSI from the AISManager singleton and
 * redrawn every 1000 ms by a Handler loop. onCreate finds the MMSI in the fragment arguments or
 * the host activity's intent extras and looks up the target. onCreateView binds the views and
 * wires the buttons only when a target was found, then starts the refresh loop, which onPause
 * stops and onResume restarts. User actions change the target's friend and highlight flags or
 * delete it, and other screens learn of map centering, POI search, highlight changes and closing
 * through local broadcasts.
 */
package com.ixvimex.NMEA;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.support.Utility;

public class AISTargetInfoFragment extends Fragment {
    public static final String TAG = "AISTargetInfoFragment";
    /**
     * Intent or argument key whose int value is the target MMSI read in onCreate.
     */
    public static final String EXTRA_TARGET_ID = "com.ixvimex.nmea.ais_id";
    public static final String EXTRA_AISTARGET_CENTER_ONMAP = "com.ixvimex.TrackInfo.aisIsCentered";

    private AISManager mAISManager;
    /**
     * Fetched again from the manager on every updateUI; if it is null after onCreate, only the
     * back button gets wired.
     */
    private AISTarget mTarget;
    /**
     * -1 means no MMSI was passed; otherwise this is the key used for lookup, display and
     * deletion.
     */
    private int mTargetMmsi;
    private ImageButton mBack_ib, mTracked_ib,  mShowOnMap_ib, mDelete_ib;
    private int mColorButtonsResID;
    private SharedPreferences mPrefs;
    private Bundle mArgs;
    private TextView mBoatName_tv, mBoatType_tv, mTotalLength_tv, mCallSign_tv, mMMsi_tv, mAISClass_tv, mCPA_tv, mTCPA_tv, mSpeed_tv, mCourse_tv, mHeading_tv, mDistance_tv,mBearing_tv, mStatus_tv, mUpdatedOn_tv, mIsFriend_tv;
    private Switch mIsFriend_sw;
    private LinearLayout mTargetInfo_ll;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * posted refreshes run there and can touch views.
     */
    Handler mRefreshUIHandler = new Handler();
    /**
     * Milliseconds between two runs of the refresh runnable.
     */
    int delay = 1000;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Making arguments data available:
        mArgs = getArguments();
        // Fallback for when the fragment is created without arguments and reads the launching
        // intent instead.
        if(mArgs==null){ // if not passed to this fragment, taken from the calling activity
            mArgs=getActivity().getIntent().getExtras();
        }

        // Getting target MMSI from the arguments
        mTargetMmsi = -1;
        // getInt returns -1 when the key is absent, which keeps the "no target" meaning.
        if(mArgs != null)
            mTargetMmsi = mArgs.getInt(AISTargetInfoFragment.EXTRA_TARGET_ID, -1);

        // Getting color for the buttons
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        mAISManager = AISManager.get();
        // If the manager has no entry for this MMSI, mTarget stays null and the views are never
        // filled.
        if(mTargetMmsi != -1) {
            mTarget = mAISManager.getTarget(mTargetMmsi);
        } else {
            Log.i(TAG, "Called info with unexisting AIS target");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop so updateUI does not run while the fragment is not in the foreground.
        mRefreshUIHandler.removeCallbacks(mRefreshUIRunnable); // stop refresh ui
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mTarget != null) {
            // onCreateView has already posted the runnable, and the runnable re-posts itself, so
            // skipping this removal would leave two loops running and refresh twice per second.
            mRefreshUIHandler.removeCallbacks(mRefreshUIRunnable);
            mRefreshUIHandler.postDelayed(mRefreshUIRunnable, delay); // restart refresh ui
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Get file xml resource
        View v = inflater.inflate(R.layout.ais_target_info, container, false);

        // Getting the buttons and add action
        mBack_ib = (ImageButton)v.findViewById(R.id.ib_ais_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });
        // With no target, returning here keeps updateUI and the refresh loop from running, because
        // they read mTarget unchecked; onResume's null check covers the restart case.
        if(mTarget == null)
            return v;
        mTargetInfo_ll = (LinearLayout)v.findViewById(R.id.ll_targetInfo_targetinfo);
        // Links
        mBoatName_tv = (TextView)v.findViewById(R.id.tv_boatname_targetinfo);
        mBoatType_tv = (TextView)v.findViewById(R.id.tv_boattype_targetinfo);
        mTotalLength_tv = (TextView)v.findViewById(R.id.tv_totallength_targetinfo);
        mCallSign_tv = (TextView)v.findViewById(R.id.tv_callsign_targetinfo);
        mMMsi_tv = (TextView)v.findViewById(R.id.tv_mmsi_targetinfo);
        mAISClass_tv = (TextView)v.findViewById(R.id.tv_class_targetinfo);
        mCPA_tv = (TextView)v.findViewById(R.id.tv_cpa_targetinfo);
        mTCPA_tv = (TextView)v.findViewById(R.id.tv_tcpa_targetinfo);
        mSpeed_tv = (TextView)v.findViewById(R.id.tv_speed_targetinfo);
        mCourse_tv = (TextView)v.findViewById(R.id.tv_course_targetinfo);
        mHeading_tv = (TextView)v.findViewById(R.id.tv_heading_targetinfo);
        mDistance_tv = (TextView)v.findViewById(R.id.tv_distance_targetinfo);
        mBearing_tv = (TextView)v.findViewById(R.id.tv_bearing_targetinfo);
        mStatus_tv = (TextView)v.findViewById(R.id.tv_status_targetinfo);
        mUpdatedOn_tv = (TextView)v.findViewById(R.id.tv_updateon_targetinfo);
        mIsFriend_tv = (TextView)v.findViewById(R.id.tv_isfriend_targetinfo);

        // Friend switch
        mIsFriend_sw = (Switch)v.findViewById(R.id.sw_isfriend_targetinfo);
        mIsFriend_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mIsFriend_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // Initial state only; updateUI rewrites the switch from the target's flags right after.
        if(!mTarget.getIsFriendFromFriends())
            mIsFriend_sw.setChecked(false);
        else
            mIsFriend_sw.setChecked(true);
        mIsFriend_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateUI calls setChecked, which also fires this listener, so isPressed limits
                // writes to real user taps and stops programmatic refreshes from being stored back
                // into the target.
                if(buttonView.isPressed()) {
                    mTarget.setIsFriends(isChecked);
                }
                updateUI();
            }
        });
        // Highlight / unhighlight button
        mTracked_ib = (ImageButton)v.findViewById(R.id.ib_tracked_targetinfo);
        mTracked_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle highlight state
                if(mTarget.getIsHighlighted())
                    mTarget.setIsHighlighted(false);
                else
                    mTarget.setIsHighlighted(true);

                // Announces the new highlight state so a listener such as the map can redraw the
                // target's icon.
                sendActionHighlightedChanged();
                updateUI();
            }
        });
        // Show on map button:
        mShowOnMap_ib = (ImageButton)v.findViewById(R.id.ib_showonmap_targetinfo);
        mShowOnMap_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPOISonMap();
            }
        });
        // Delete button:
        mDelete_ib = (ImageButton)v.findViewById(R.id.ib_delete_targetinfo);
        mDelete_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing right after the delete removes the fragment, whose pause stops the
                // refresh loop from looking up the deleted MMSI again.
                mAISManager.deleteTargetByMmsi(mTargetMmsi);
                closeMyFragment(false);
            }
        });




        // Updating UI:
        updateUI();

        // Start the periodic UI refresh
        mRefreshUIHandler.postDelayed( mRefreshUIRunnable, delay);

        return v;
    }

    public void updateUI(){
        // Re-reading by MMSI picks up whatever object the manager now holds for this key instead
        // of a stale reference.
        mTarget = mAISManager.getTarget(mTargetMmsi);

        // Updating all fields
        mBoatName_tv.setText(mTarget.getNameMarker());

        // Show on map button is enabled only with valid coordinates
        if(myGeometryMath.areValidCoordinates(mTarget.getLatitude(), mTarget.getLongitude())) {
            mShowOnMap_ib.setEnabled(true);
            mShowOnMap_ib.setAlpha(1.0f);
        } else {
            // Without valid coordinates the show-on-map action is disabled and dimmed, so
            // showPOISonMap is only reachable for a target with a position.
            mShowOnMap_ib.setEnabled(false);
            mShowOnMap_ib.setAlpha(0.5f); // dim the icon to make it transparent
        }

        // A friend status coming from friends overrides the local choice: the switch is forced on,
        // hidden and disabled, and the label changes.
        if(mTarget.getIsFriendFromFriends()) {
            mIsFriend_sw.setChecked(true);
            mIsFriend_sw.setEnabled(false);
            mIsFriend_sw.setVisibility(View.GONE);
            mIsFriend_tv.setText(R.string.ls_aisfriendfromfriends);
        } else {
            // Otherwise the switch mirrors the target's own friend flag and stays editable.
            mIsFriend_sw.setChecked(mTarget.getIsFriend());
            mIsFriend_sw.setEnabled(true);
            mIsFriend_sw.setVisibility(View.VISIBLE);
            mIsFriend_tv.setText(R.string.ais_myfriend);
        }

        // Getting values:
        mBoatType_tv.setText(mTarget.mShipType);
        mTotalLength_tv.setText(Utility.distanceString(mTarget.mShipLength,false));
        mCallSign_tv.setText(mTarget.mCallSign);
        // The MMSI shown is the key this fragment was opened with, not a field read from the
        // target.
        mMMsi_tv.setText(String.format("%d", mTargetMmsi));
        mAISClass_tv.setText(getClassString(mTarget.mClassType));
        mCPA_tv.setText(Utility.distanceString(mTarget.mCpa,false));
        mTCPA_tv.setText(Utility.elapsedTimeString((float)mTarget.mTcpa));
        mSpeed_tv.setText(Utility.speedString(mTarget.getSpeed()));
        mCourse_tv.setText(Utility.directionString(mTarget.getCourse(),true));
        mHeading_tv.setText(Utility.directionString(mTarget.getHeading(),true));
        mDistance_tv.setText(Utility.distanceString(mTarget.getDistanceFromGPS(),false));
        mBearing_tv.setText(Utility.directionString(mTarget.getBearingFromGPS(),true));
        mStatus_tv.setText(mTarget.mNavStatusDescription);
        // The target's time since last update is cut to whole units by longValue before
        // formatting.
        mUpdatedOn_tv.setText("Last update " + Utility.elapsedTimeString(mTarget.getTimeFromLastUpdate().longValue()) + " sec ago");


        // Selecting button highlight / unhighlight
        if (mTarget.getIsHighlighted())
            mTracked_ib.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.highlight_yes,null));
        else
            mTracked_ib.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.highlight_no,null));
        // Set after every image change so each drawable is scaled to fit the button.
        mTracked_ib.setScaleType(ImageView.ScaleType.FIT_CENTER);

    }

    /**
     * Maps the class enum to a label: localized strings for A and B, fixed abbreviations for the
     * other four named cases, and the "unknown" string for any other value; a null classType makes
     * the switch throw a NullPointerException.
     */
    private String getClassString(AISTarget.ClassType classType) {
        String classString = getString(R.string.aisclass_unknown);
        switch(classType) {
            case CLASS_A: {
                classString = getString(R.string.aisclass_a);
                break;
            }
            case CLASS_B: {
                classString = getString(R.string.aisclass_b);
                break;
            }
            case CLASS_ATON: {
                classString = "ATON";
                break;
            }
            case CLASS_EPIRB: {
                classString = "EPIRB";
                break;
            }
            case CLASS_MOB: {
                classString = "MOB";
                break;
            }
            case CLASS_SART: {
                classString = "SART";
                break;
            }
        }
        return classString;
    }

    // Runnable for refresh things every certain time
    private Runnable mRefreshUIRunnable = new Runnable(){
        // Each run re-posts itself, so the loop continues until removeCallbacks cancels the
        // pending post.
        public void run(){
            updateUI();
            mRefreshUIHandler.postDelayed(this, delay);
        }
    };

    public void showPOISonMap() {
        // Sending showpois action:
        Intent i = new Intent("Gec_Event_POISSearch");
        // The type code and the MMSI, widened to long as the POI ID, tell the listener which item
        // to show.
        i.putExtra(String.valueOf("Gec_Message_PoisType"), 13);
        i.putExtra(String.valueOf("Gec_Message_PoisID"), (long)mTargetMmsi);
        // The search broadcast is sent before the centering one, so a listener receives the
        // selection before the centering request.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

        // Centering map:
        sendActionMapCentered();
    }

    public void sendActionMapCentered() {
        // Carries no extras; receivers react to the action alone.
        Intent i = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Removes this fragment and then broadcasts that the info menu closed; both branches of the
     * flag send that same broadcast.
     */
    private void closeMyFragment(boolean bSendPOIInfoCenteredAction){
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

        if(bSendPOIInfoCenteredAction)
            sendMainMenuClosedAction();

        else
            sendMainMenuClosedAction();
    }

    private void sendMainMenuClosedAction() {
        Intent i = new Intent("Gec_Event_Markerinfomenuclosed");
        // Uses the application context instead of getActivity(), so sending does not depend on the
        // fragment still being attached after its removal.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
    }

    private void sendActionHighlightedChanged() {
        // Carries no extras, so receivers must read the new highlight state from the shared AIS
        // data.
        Intent i = new Intent("Gec_Event_AISIconHighlightChanged");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
    }
}
