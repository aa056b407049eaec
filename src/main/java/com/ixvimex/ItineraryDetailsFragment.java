/*
 * Shows the details of one track. onCreateView reads a track id from the fragment arguments, looks
 * the track up through the TrackManager singleton, and fills a column of title labels plus
 * matching value labels. The values come from the track's total distance and from the first object
 * of the JSON array the track stores as a string. The title labels are set before the track is
 * checked, so they appear even when no track is found. The back button hands control to
 * closeMyFragment, which removes the fragment and pops the back stack.
 */
package com.ixvimex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.support.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryDetailsFragment extends Fragment{

	/**
	 * Argument key for the track id, passed as a long. Missing arguments or a missing key both
	 * give -1, which means no track.
	 */
	public static final String EXTRA_TRACK_ID = "com.ixvimex.TrackInfo.track_id";
	
	private TrackManager mTrackManager;
	private Track mTrack;
	
	ImageButton mBack_ib;
	private int mColorButtonsResID;
    
	private TextView source;
    private TextView name;
    private TextView starting;
    private TextView ending;
    private TextView length;
    private TextView duration;
    private TextView difficulty;
    



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.itinerary_details_new, parent, false);

		// The button colour is looked up by resource name at runtime and is used only to tint the
		// back icon.
		mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

		//
		// Extracting the user data
		long trackId = getArguments() != null ? getArguments().getLong(EXTRA_TRACK_ID, -1) : -1;


		//
		// Getting the singleton instance of the track manager
		mTrackManager = TrackManager.get();
		//
		// Getting the selected Track
		if(trackId != -1){
			// Only ids other than -1 are looked up; otherwise mTrack stays null.
			mTrack = mTrackManager.getTrack(trackId);
		}

		mBack_ib = (ImageButton)v.findViewById(R.id.ib_itinerary_det_back);

		Drawable mDrawble = this.mBack_ib.getDrawable();
		// SRC_ATOP paints the button colour over the icon's opaque pixels only, so the icon's
		// shape and transparency are kept.
		mDrawble.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);

		mBack_ib.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Passing false pops the back stack instead of finishing the host activity.
				closeMyFragment(false);
			}

		});

		source = (TextView)v.findViewById(R.id.sourceTitleLabel);
		source.setText(R.string.source_title);

		name= (TextView)v.findViewById(R.id.nameTitleLabel);
		name.setText(R.string.name_title);

		starting= (TextView)v.findViewById(R.id.startingTitleLabel);
		starting.setText(R.string.starting_title);

		ending= (TextView)v.findViewById(R.id.endingTitleLabel);
		ending.setText(R.string.ending_title);

		length= (TextView)v.findViewById(R.id.lengthTitleLabel);
		length.setText(R.string.length_title);

		duration= (TextView)v.findViewById(R.id.durationTitleLabel);
		duration.setText(R.string.duration_title);

		difficulty = (TextView)v.findViewById(R.id.difficultyTitleLabel);
		difficulty.setText(R.string.difficulty_title);

		// Without a track, only the title labels are filled and the value labels keep whatever the
		// layout gives them.
		if (mTrack == null) {
			return v;
		}
		
		TextView tvLengthFiledLabel= (TextView)v.findViewById(R.id.lengthFieldLabel);
		// The length value is formatted by Utility from the track's total distance, not taken from
		// the JSON.
		tvLengthFiledLabel.setText(Utility.distanceString(mTrack.getTotalDistance(), true));
		
		ImageView img = (ImageView) v.findViewById(R.id.logoImage);
		String jsonstring=mTrack.getJsonstring();
		try {
			// The track's metadata is a JSON array string, and only index 0 is read. A malformed
			// string or a missing key throws JSONException, which stops filling at that point.
			JSONArray json = new JSONArray(jsonstring);
			JSONObject jsonObj =	json.getJSONObject(0);
			
			//NAME
			TextView tvNameFieldLabel= (TextView)v.findViewById(R.id.nameFieldLabel);
			tvNameFieldLabel.setText(jsonObj.getString("name"));
			
			//STARTING
			TextView tvStartingFieldLabel = (TextView)v.findViewById(R.id.startingFieldLabel);
			tvStartingFieldLabel.setText(jsonObj.getString("startlocation"));
			
			//ENDING
			TextView tvEndingFieldLabel= (TextView)v.findViewById(R.id.endingFieldLabel);
			tvEndingFieldLabel.setText(jsonObj.getString("endlocation"));
			
			//DURATION
			TextView tvDurationFieldLabel = (TextView)v.findViewById(R.id.durationFieldLabel);
			
			//DIFFICULTY
			TextView tvDifficultyFieldLabel = (TextView)v.findViewById(R.id.difficultyFieldLabel);
			
			// A time of "???" marks an unknown duration; the label then shows the same extended
			// string used for difficulty level 0.
			if (jsonObj.getString("time").equals("???")){
				tvDurationFieldLabel.setText(R.string.difficoltà_0_estesa);
			} 
			else tvDurationFieldLabel.setText(jsonObj.getString("time"));
			//MANAGEMENT DIFFICULTY ITINERARY TEXT
			if (jsonObj.getString("difficulty").equals("0")) {
				// Each difficulty code from "0" to "5" maps to its own extended string. Any other
				// value leaves the label as the layout set it.
				tvDifficultyFieldLabel.setText(R.string.difficoltà_0_estesa); 
			} 
			else if(jsonObj.getString("difficulty").equals("1")) { 
				tvDifficultyFieldLabel.setText(R.string.difficoltà_1_estesa);
			} 
			else if(jsonObj.getString("difficulty").equals("2")) { 
				tvDifficultyFieldLabel.setText(R.string.difficoltà_2_estesa); 
			} 
			else if(jsonObj.getString("difficulty").equals("3")) { 
				tvDifficultyFieldLabel.setText(R.string.difficoltà_3_estesa); 
			} 
			else if(jsonObj.getString("difficulty").equals("4")) { 
				tvDifficultyFieldLabel.setText(R.string.difficoltà_4_estesa); 
			} 
			else if(jsonObj.getString("difficulty").equals("5")) { 
				tvDifficultyFieldLabel.setText(R.string.difficoltà_5_estesa); 
			}

			// When logo is "1", the "images/" prefix is removed from the sourcelogo path and the
			// rest is resolved under dirIMAGEFH. For example, "images/park.png" becomes dirIMAGEFH
			// + "/park.png".
			if (jsonObj.getString("logo").equals("1"))
			{ 
				String logopath =jsonObj.getString("sourcelogo").replace("images/", "");
				String imgPath =MobileAppConstants.dirIMAGEFH + "/" + logopath;
				Bitmap artistImage = BitmapFactory.decodeFile(imgPath);
				
				artistImage = BitmapFactory.decodeFile(imgPath);

				// decodeFile returns null for a file it cannot decode, and setting a null bitmap
				// leaves the logo view empty.
				img.setImageBitmap(artistImage);
			}


		} catch (JSONException e) {
			// JSON errors are only logged. The view is still returned, with the fields filled
			// before the failure.
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Removes this fragment in a transaction. It then either finishes the host activity or pops
	 * the back stack, depending on exitApplication.
	 */
	private void closeMyFragment(boolean exitApplication){
		// Removing Itinerary Detail fragment
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if(exitApplication){
			getActivity().finish();
		}else{
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	

	
}
