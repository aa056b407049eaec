/*
 * Resolves the friend again on every refresh rather than once: onCreate only stores the name and
 * the serialized fallback, onCreateView wires the three buttons and fills the views once, and
 * onResume starts a self-reposting one-second Runnable that onPause removes. updateUI is the
 * single place that sets mFriend and every text, so the chat and show-on-map handlers act on
 * whichever friend the last refresh found. showOnMap sends two local broadcasts, then sets the
 * result and finishes the host activity.
 */
package com.ixvimex.livesharing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.support.Utility;

/**
 * Details of one live-sharing friend: avatar, captain and boat, last update, speed, course,
 * distance and bearing, boat data and phone, refreshed every second. The friend is looked up by
 * the extra com.ixvimex.livesharing.friendname, falling back to the serialized copy in
 * com.ixvimex.livesharing.friendserialized. "Show on map" centres the map on the friend and
 * returns com.ixvimex.livesharing.FriendIsCentered = true so the lists underneath close too.
 */
public class FriendInfoFragment extends Fragment {
    public static final String EXTRA_FRIEND_NAME = "com.ixvimex.livesharing.friendname";
    public static final String EXTRA_FRIEND_SERIALIZED = "com.ixvimex.livesharing.friendserialized";
    public static final String EXTRA_FRIEND_CENTER_ONMAP = "com.ixvimex.livesharing.FriendIsCentered";

    private String mFriendName;
    private Friend mSerializedFriend;
    /**
     * Reassigned by each updateUI call: the live friend from FriendsManager when one matches
     * mFriendName, otherwise mSerializedFriend, possibly null.
     */
    private Friend mFriend;
    private View mView;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * updateUI runs on that thread.
     */
    private final Handler mRefreshHandler = new Handler();
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateUI();
            // Reposting itself keeps the refresh going every 1000 ms until onPause removes the
            // callback.
            mRefreshHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments take priority over the host activity's intent extras; when both are
        // null, both friend fields stay null and only an empty name is shown.
        Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
        if (args != null) {
            mFriendName = args.getString(EXTRA_FRIEND_NAME);
            String json = args.getString(EXTRA_FRIEND_SERIALIZED);
            if (json != null) mSerializedFriend = Friend.fromJSONString(json, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.friend_info, container, false);
        mView.findViewById(R.id.ib_friendinfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without setting a result, so the caller does not receive the
                // centred flag.
                getActivity().finish();
            }
        });
        mView.findViewById(R.id.ib_friendinfo_showonmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap();
            }
        });
        mView.findViewById(R.id.ib_friendinfo_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFriend != null && FriendsManager.get() != null) FriendsManager.get().startChat(mFriend, true, null);
            }
        });
        // Fills the views at once, because the refresh loop's first tick comes only one second
        // after onResume.
        updateUI();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mRefreshHandler.postDelayed(mRefreshRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops updates while paused and avoids a second loop when onResume
        // posts it again.
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
    }

    private void updateUI() {
        // Looking the friend up by name on each tick picks up new positions and other data held by
        // FriendsManager.
        Friend live = (FriendsManager.get() != null && mFriendName != null) ? FriendsManager.get().getFriend(mFriendName) : null;
        mFriend = live != null ? live : mSerializedFriend;
        // Without a friend, only the name from the extra is shown; setText turns a null name into
        // an empty string.
        if (mFriend == null || mView == null) {
            if (mView != null) setText(R.id.tv_friendinfo_name, mFriendName);
            return;
        }
        // A null avatar leaves whatever image the view already shows.
        if (mFriend.getAvatar() != null) ((ImageView) mView.findViewById(R.id.iv_friendinfo_avatar)).setImageDrawable(mFriend.getAvatar());
        setText(R.id.tv_friendinfo_name, mFriend.getNameMarker());
        setText(R.id.tv_friendinfo_boatname, mFriend.getBoatName());
        setText(R.id.tv_friendinfo_update, mFriend.updateString());
        // The same validity check drives both the position text and whether show-on-map is
        // enabled.
        boolean valid = myGeometryMath.areValidCoordinates(mFriend.getLatitude(), mFriend.getLongitude());
        setText(R.id.tv_friendinfo_position, valid ? Utility.preferencesCoordinateStamp(mFriend.getLatitude(), mFriend.getLongitude()) : "- - -");
        setText(R.id.tv_friendinfo_speed, Utility.speedString(mFriend.getSpeed()));
        setText(R.id.tv_friendinfo_course, Utility.directionString(mFriend.getCourse(), true));
        setText(R.id.tv_friendinfo_distance, Utility.distanceString(mFriend.getDistanceFromGPS(), false));
        setText(R.id.tv_friendinfo_bearing, Utility.directionString((float) mFriend.getBearingFromGPS(), true));
        // Only positive measurements are added; for example length 12 and beam 4 with draft 0 give
        // the two distance strings joined by " x ", and a missing length leaves the text starting
        // with " x ".
        String boat = "";
        if (mFriend.getBoatLength() > 0) boat += Utility.distanceString(mFriend.getBoatLength(), false);
        if (mFriend.getBoatBeam() > 0) boat += " x " + Utility.distanceString(mFriend.getBoatBeam(), false);
        if (mFriend.getBoatDraft() > 0) boat += " | " + Utility.depthString(mFriend.getBoatDraft());
        setText(R.id.tv_friendinfo_boat, boat);
        setText(R.id.tv_friendinfo_phone, mFriend.getPhoneNumber());
        ImageButton showOnMap = (ImageButton) mView.findViewById(R.id.ib_friendinfo_showonmap);
        showOnMap.setEnabled(valid);
        showOnMap.setAlpha(valid ? 1.0f : 0.5f);
        // Chat is offered only for a friend found live who is not the user; the serialized
        // fallback always hides it.
        mView.findViewById(R.id.ib_friendinfo_chat).setVisibility(live != null && !live.isMySelf() ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires mView to be set; null text is shown as an empty string.
     */
    private void setText(int id, CharSequence text) {
        ((TextView) mView.findViewById(id)).setText(text == null ? "" : text);
    }

    private void showOnMap() {
        // The button is disabled for invalid coordinates, but a tap can still come while no friend
        // was resolved.
        if (mFriend == null) return;
        // The centring broadcast is sent before the search broadcast that carries the friend's
        // type, id and name.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("Gec_Event_MapCenteredOnUserData"));
        Intent search = new Intent("Gec_Event_POISSearch");
        search.putExtra("Gec_Message_PoisType", 69);
        // The MMSI is cast so the extra is stored as a long.
        search.putExtra("Gec_Message_PoisID", (long) mFriend.getMmsi());
        search.putExtra("Gec_Message_PoisName", mFriend.getUserName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(search);
        Intent result = new Intent();
        result.putExtra(EXTRA_FRIEND_CENTER_ONMAP, true);
        // The result is set before finish so it reaches the caller.
        getActivity().setResult(android.app.Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
