/*
 * Shows one image full screen with a back button. onCreate takes the image path from the fragment
 * arguments, or from the host activity's intent extras when there are none. onCreateView inflates
 * the layout and wires the tinted back button, and onResume loads the picture. The name "Legend"
 * selects a bundled legend drawable instead of a file, and onStop releases the picture only for
 * file images. Closing pops the back stack and sends a local broadcast so listeners learn the
 * marker info menu was closed.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;

import java.io.IOException;
import java.util.ArrayList;

public class MapObjectShowImageFragment extends Fragment {

	private ImageView mPhotoField; 
	private TextView mTextPhotoField; 
	private ImageButton mBack_ib;
	private int mColorButtonsResID;
	
	private ArrayList<MapObject> mMapObjectList;

	private MapObject mMapObject;
	
	private Bundle mMarkerInfo;
	private String mMapObjectImageFullName;

	/**
	 * Bundle key whose value is either an image file path or the word "Legend".
	 */
	public static final String MAPOBJECT_IMAGE = "com.ixvimex.mapObjectImage";


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
		
		mMarkerInfo = getArguments();

		//
		// Falling back to the activity intent extras when there are no arguments
		if ( mMarkerInfo == null ) {
			// Lets the fragment work both when added with arguments and when its activity was
			// started with extras.
			mMarkerInfo = getActivity().getIntent().getExtras();
		}
		//
		// Getting the full name of the image to show
		//
		mMapObjectImageFullName = 	mMarkerInfo.getString(MAPOBJECT_IMAGE);


	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		Resources mResources = getResources();
		String mPackageName = getActivity().getPackageName(); 

		// Inflate the layout for this fragment
		View v = inflater.inflate(
				mResources.getIdentifier("mapobject_image", "layout", mPackageName), 
				parent, 
				false); 
		//
		// Getting the UI control references
		mBack_ib = (ImageButton)v.findViewById(R.id.ib_legend_back);
		
		//
		//Apply the mask to the icon
		Drawable mDrawble = this.mBack_ib.getDrawable();
    	mDrawble.setColorFilter(getResources().getColor(this.mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);


		  
        //
        //Defining the BACK button "on click" event handler
		mBack_ib.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				closeMyFragment(false);
			}
		});

		mPhotoField = (ImageView) v.findViewById(
				mResources.getIdentifier("imageViewPhoto", "id", mPackageName));

		mTextPhotoField = (TextView)v.findViewById(R.id.textViewPhoto);
		// The caption view is hidden, so only the photo shows.
		mTextPhotoField.setVisibility(View.INVISIBLE);
		

		return v; 
	} 

	/**
	 * Asks PictureUtility for the file image, scaled to fit iMaxSize in both dimensions and
	 * correctly rotated. On IOException the bitmap stays null, and the returned BitmapDrawable is
	 * empty.
	 */
	private Drawable getSamplePhoto(int iMaxSize) {
		Context ctx = ApplicationContextProvider.getContext();
		String strPictureFilePath = mMapObjectImageFullName;
		Bitmap mBMap = null;
		
		try {
		    mBMap = PictureUtility.getCorrectlyOrientedImage(strPictureFilePath, iMaxSize, iMaxSize);
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Bridge photo","Problem while scaling and rotating the bitmap");
		}
		
		return new BitmapDrawable(ctx.getResources(), mBMap);
	}


	@Override
	public void onResume() { 

		super.onResume(); 

		// The image is loaded on every resume because onStop clears file images. Returning to this
		// fragment therefore decodes the file again.
		updateUI(); 
	} 


	public void updateUI() {

		// "Legend" acts as a sentinel: it shows the legenda drawable resource instead of reading a
		// file.
		if ( mMapObjectImageFullName.equals("Legend")  ) {
			Resources mResources = getResources();
			String mPackageName = getActivity().getPackageName(); 

			int imgid = mResources.getIdentifier("legenda", "drawable", mPackageName);
			mPhotoField.setImageResource(imgid);

		} else {
			// 600 pixels is the bound on both sides of the decoded photo.
			Drawable drawable = this.getSamplePhoto(600); 

			if (drawable != null) { 
				mPhotoField.setImageDrawable(drawable); 
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Only file images are cleaned up, because the legend comes from resources.
		if ( !mMapObjectImageFullName.equals("Legend")) {
		    PictureUtility.cleanImageView(mPhotoField);
		}
	}



	private void closeMyFragment(boolean exitApplication){
		// Removing MapObject Details fragment
		
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		
		if(exitApplication){
			getActivity().finish();
		}else{
			getActivity().getSupportFragmentManager().popBackStack();
			
			// The broadcast is sent only on the back-stack path, after the pop is requested.
			sendMainMenuClosedAction();
		}

	}
	
	//
	//Broadcasting that the marker info menu has been closed
	private void sendMainMenuClosedAction() {
		// Listeners register for this action string. LocalBroadcastManager keeps the event inside
		// the app process.
		Intent intent = new Intent("Gec_Event_Markerinfomenuclosed");
		LocalBroadcastManager broadCaster = LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext());
		broadCaster.sendBroadcast(intent);
		
	}
 
}
