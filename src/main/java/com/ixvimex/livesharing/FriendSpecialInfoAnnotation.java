package com.ixvimex.livesharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myMarker;

/**
 * Map marker showing the special info icon (avatar with border and info) of a friend, on the
 * avatar layer of FriendsManager. Its id is the friend's key, so FriendsManager removes it with
 * deleteAnnotationByID(marker.getGECId()). Modelled on Sail250TallShipSpecialInfoAnnotation.
 */
public class FriendSpecialInfoAnnotation extends myMarker {

	private Friend mFriend;

	public FriendSpecialInfoAnnotation(Friend friend) {
		super(friend.objectKey(), friend.markerType());
		mFriend = friend;

		SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		setPosition(mFriend.getPosition());

		Drawable markerDrawable = mFriend.specialInfoIcon();
		if (markerDrawable != null)
			setIcon(markerDrawable, mFriend.specialInfoIconName());

		setShowTitle(prefs.getBoolean("draw_markernames", false), mFriend.zoomLevelForNames());
	}

	@Override
	public boolean showTitle() {
		// a friend drawn with its own label gets no second title from this marker
		if (!mFriend.needLabel()) {
			return super.showTitle();
		}
		return false;
	}

	@Override
	public int getColor() {
		int colorRGB = mFriend.targetColor();
		return Color.argb(mFriend.iconOpacity(), Color.red(colorRGB), Color.green(colorRGB), Color.blue(colorRGB));
	}

	@Override
	public String getTitle() {
		return mFriend.labelString();
	}

	@Override
	public String getDescription() {
		return mFriend.getDescriptionMarker();
	}
}
