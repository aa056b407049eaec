/*
 * Runs a settings screen that binds a download switch, a display switch, a fading switch, four
 * date-range tabs and a month-count field to SharedPreferences keys, and sends a local broadcast
 * after each change. Layouts, view IDs and some colours and drawables are looked up by name at run
 * time. The download switch gates the display switch, and the display switch gates the fading
 * switch and the date tabs. Both main switches first check purchase state through GECServer.
 * Closing either pops the back stack or finishes the host activity.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.support.GECServer;

/**
 * Each boolean or int field mirrors one preference key, and it is updated before that key is
 * written, so redraws and broadcasts that follow see the new value.
 */
public class UsaceSettingsFragment extends Fragment {
	
    private static final String TAG = "UsaceSettingsFragment";
    private ImageButton mBackButton;

    private Switch mDisplay_sw = null;
    private Switch mFading_sw = null;
    /**
     * Mirrors "usaceIsOn"; enableUIWidgets reads it to decide whether the fading switch and date
     * tabs become usable.
     */
    private boolean mDisplayOn = false;
    /**
     * Mirrors "usaceFadingOn"; getImageID reads it to choose between the plain and "b" drawable
     * variants.
     */
    private boolean mFading = false;
    private TextView mFading_tv = null;
    private TextView mDisplay_tv = null;
    private TextView mDateAll_tv = null;
    private TextView mDate3yr_tv = null;
    private TextView mDate1yr_tv = null;
    private TextView mDateMonth = null;
    private TextView mDate_tv = null;
    private ImageView mUsaceImage = null;
    /**
     * Shown only while the months tab (mode 99) is selected, otherwise GONE.
     */
    private TextView mEditMonths = null;
    private int mImageID = 0;

    private Switch mDownload_sw = null;
    private boolean mDownloadOn = false;

    private SharedPreferences mPrefs;
    /**
     * Mirrors "usacedate"; this file sets it to 0, 1, 3 or 99, and getImageID and the tab styling
     * branch on it.
     */
    private int mDateMode = 0;
    /**
     * Colour resource for unselected tab text, resolved by name once per onCreateView; selected
     * tabs use white instead.
     */
    private int mColorButtonsResID = 0;
    private boolean mInitialDisplayOnSetting = false;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefs must be opened here because onCreateView reads from mPrefs straight away, and
        // onCreate always runs before it.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
      
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
    	Resources res = getResources();
        String pkgName = getActivity().getPackageName();
        // The layout is found by name; getIdentifier returns 0 when no resource of that name
        // exists.
        int layout_id = res.getIdentifier("settings_usace", "layout", pkgName);

        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color",
                getActivity().getPackageName());

        final View rootView = inflater.inflate(layout_id, container, false);
        
        // Read before the image is set and the tabs are styled further down, because both depend
        // on the saved mode.
        mDateMode = mPrefs.getInt("usacedate", 0);
        
        //start GUI
        int back_id = res.getIdentifier("ib_UsaceBack", "id", pkgName);
        mBackButton = (ImageButton) rootView.findViewById(back_id);
        mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Passing false pops the back stack instead of finishing the activity.
                closeMyFragment(false);
				
			}
		});
       

        mFading = mPrefs.getBoolean("usaceFadingOn", false);
        int fading_id = res.getIdentifier("sw_usace_fading", "id", pkgName);
        mFading_sw = (Switch) rootView.findViewById(fading_id);
        mFading_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mFading_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        
        int fadingtv_id = res.getIdentifier("tv_usace_fading", "id", pkgName);
        mFading_tv = (TextView) rootView.findViewById(fadingtv_id);
        
        // Set before the listener is attached, so restoring the saved state does not write prefs
        // or send a broadcast.
        mFading_sw.setChecked(mFading);
        
        mFading_sw.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
            	mFading = isChecked;
            	// mFading is assigned first because getImageID reads it; the drawable shown also
            	// depends on the current date mode.
            	mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));
            	
                // apply updates the in-memory prefs at once, so receivers of the broadcast below
                // that read this key see the new value.
                mPrefs.edit().putBoolean("usaceFadingOn", mFading).apply();
                sendUsaceFadingChanged();
            }
        });
        
        //texts
        int date_id = res.getIdentifier("tv_date", "id", pkgName);
        mDate_tv = (TextView) rootView.findViewById(date_id);
        
        int displayOn_id = res.getIdentifier("tv_usace_display", "id", pkgName);
        mDisplay_tv = (TextView) rootView.findViewById(displayOn_id);
        
        int dateAll_id = res.getIdentifier("tv_all", "id", pkgName);
        mDateAll_tv = (TextView) rootView.findViewById(dateAll_id);
        
        int date1yr_id = res.getIdentifier("tv_1year", "id", pkgName);
        mDate1yr_tv = (TextView) rootView.findViewById(date1yr_id);
        
        int date3yr_id = res.getIdentifier("tv_3year", "id", pkgName);
        mDate3yr_tv = (TextView) rootView.findViewById(date3yr_id);
        
        int dateMonths_id = res.getIdentifier("tv_months", "id", pkgName);
        mDateMonth = (TextView) rootView.findViewById(dateMonths_id);
        
        int editMonths_id = res.getIdentifier("edit_month_value", "id", pkgName);
        mEditMonths = (TextView) rootView.findViewById(editMonths_id);        
        // Hidden at first; the mode 99 branch further down shows it again through setEditMonths.
        mEditMonths.setVisibility(View.GONE);        
        
		mEditMonths.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// On gaining focus the field is cleared and the soft keyboard is asked to show, so
				// the user types a fresh number.
				if(hasFocus){
					mEditMonths.setText("");
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    	        	
		        	keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				}
				else{
					// On focus loss, empty text is left as it is and nothing is saved. Otherwise
					// the text is parsed: "abc" leaves -1 and "24" is 18 or more, and both restore
					// the stored "usacemonths" value. "6" is kept and saved.
					if(mEditMonths.getText().toString().length()>0){
						
						int mymonths = -1;
						
						try{
							mymonths = Integer.parseInt(mEditMonths.getText().toString());
						}
						catch(NumberFormatException nfe){
							
						}
						
						// Only unparsable text, -1 and values of 18 or more are rejected here; the
						// default of 0 and any other lower value pass.
						if((mymonths == -1) || (mymonths>=18)){
							mEditMonths.setText(String.valueOf(mPrefs.getInt("usacemonths", 0)));
						}
						else{
							mEditMonths.setText(String.valueOf(mymonths));
							// Unlike the editor-action path, this path saves the value but sends
							// no date-changed broadcast.
							mPrefs.edit().putInt("usacemonths",mymonths).apply();
						}
					}
				}
			}
		});
        
        mEditMonths.setOnEditorActionListener(new TextView.OnEditorActionListener(){
        	
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// Only the done, go and next IME actions are handled; other actions fall through
        		// to return false.
        		if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
        			
        			if(mEditMonths.getText().toString().length()>0){
						
						int mymonths = -1;
						
						try{
							mymonths = Integer.parseInt(mEditMonths.getText().toString());
						}
						catch(NumberFormatException nfe){
							
						}
						
						if((mymonths == -1) || (mymonths>=18)){
							mEditMonths.setText(String.valueOf(mPrefs.getInt("usacemonths", 0)));
						}
						else{
							mEditMonths.setText(String.valueOf(mymonths));
							
							mPrefs.edit().putInt("usacemonths",mymonths).apply();
							// Broadcast only after the value is stored, so listeners read the
							// updated month count.
							sendUsaceDateChanged();
						}
					}
					else{
						// Here, unlike on focus loss, submitting an empty field restores the
						// stored value.
						mEditMonths.setText(String.valueOf(mPrefs.getInt("usacemonths", 0)));
					}
        		}
				// Returning false leaves the action unconsumed, so the platform's default handling
				// for the IME action still runs.
				return false;
        	}
        });

        mDisplayOn = mPrefs.getBoolean("usaceIsOn", false);
        mInitialDisplayOnSetting = mPrefs.getBoolean("usaceIsOn", false);
        int display_id = res.getIdentifier("sw_usace_display", "id", pkgName);
        mDisplay_sw = (Switch) rootView.findViewById(display_id);
        mDisplay_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDisplay_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        // The display switch is live only when "usace" is among the active in-apps; otherwise it
        // is disabled and forced off further down.
        if(GECServer.get().listOfActiveInAppsContains("usace")){
            // Set before the listener is attached, so the initial state causes no broadcast;
            // setFadingWidget then enables or greys the sub-controls to match.
            mDisplay_sw.setChecked(mDisplayOn);
            setFadingWidget(mDisplayOn);

            mDisplay_sw.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Without the master purchase, mDisplayOn and the stored flag become false
                    // whatever isChecked is, and the change is still broadcast.
                    if(!GECServer.get().isMasterPurchased()){

                        mDisplayOn = false;
                        mPrefs.edit().putBoolean("usaceIsOn", false).apply();

                        setFadingWidget(false);
                        switchUsaceAction();
                    }
                    else{
                        mDisplayOn = isChecked;
                        mPrefs.edit().putBoolean("usaceIsOn", isChecked).apply();

                        // set sub-items enable on main switch check
                        setFadingWidget(mDisplayOn);

                        switchUsaceAction();
                    }
                }
            });

            mDisplay_sw.setEnabled(true);
        }
        else{
            mDisplay_sw.setEnabled(false);
            // No listener is attached on this branch, so the broadcast has to be sent explicitly
            // at the end. It runs each time the view is created.
            mDisplay_sw.setChecked(false);
            mDisplayOn = false;
            mPrefs.edit().putBoolean("usaceIsOn", false).apply();

            switchUsaceAction();
        }

        mDownloadOn = mPrefs.getBoolean("usaceDownloadOn", false);
        int download_id = res.getIdentifier("sw_usace_download", "id", pkgName);
        mDownload_sw = (Switch) rootView.findViewById(download_id);
        mDownload_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDownload_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        // Set before the listener is attached, as with the other switches.
        mDownload_sw.setChecked(mDownloadOn);

        // set sub-items enable on main switch check
        if(mDownloadOn){
            enableUIWidgets();
        }
        else{
            disableUIWidgets();
        }

        mDownload_sw.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(!GECServer.get().isMasterPurchased()){
                    // Without the purchase, the switch is reverted and the display flag is
                    // cleared. "usaceDownloadOn" is not written, and the master info screen is
                    // opened instead.
                    mDownload_sw.setChecked(false);

                    mDisplayOn = false;
                    mDownloadOn = false;
                    mPrefs.edit().putBoolean("usaceIsOn", false).apply();

                    startUsaceInfo(rootView);
                }
                else{

                    // set settings
                    mDownloadOn = isChecked;
                    mPrefs.edit().putBoolean("usaceDownloadOn", mDownloadOn).apply();

                    if(!isChecked) {
                        mDisplayOn = false;
                        mPrefs.edit().putBoolean("usaceIsOn", isChecked).apply();
                        // When the display listener is attached, this setChecked also runs it,
                        // which stores the same flag, updates the fading widgets and sends its own
                        // changed broadcast.
                        mDisplay_sw.setChecked(mDisplayOn);
                        // Runs after setChecked so the greyed state is what remains, whatever the
                        // display listener did.
                        disableUIWidgets();
                    }
                    else {
                        mDisplayOn = true;
                        mPrefs.edit().putBoolean("usaceIsOn", isChecked).apply();
                        mDisplay_sw.setChecked(mDisplayOn);

                        // mDisplayOn is already true at this point, so enableUIWidgets also turns
                        // on the fading switch and the date tabs.
                        enableUIWidgets();
                    }

                    switchUsaceAction();
                }
            }
        });

        int logo_id = res.getIdentifier("iv_UsaceSettings", "id", pkgName);
        mUsaceImage = (ImageView) rootView.findViewById(logo_id);
        // Both mDateMode and mFading are loaded by now, which getImageID needs.
        mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));
        
        // Restores the tab highlight for the saved mode. A stored value other than 0, 1, 3 or 99
        // leaves all four tabs styled as the layout defines them.
        if (mDateMode == 0) {
            mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_selected);
        	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
            mDateAll_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
            mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mEditMonths.setVisibility(View.GONE);  
        }
        if (mDateMode == 1) {
            mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_selected);
        	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
            mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDate1yr_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
            mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mEditMonths.setVisibility(View.GONE);  
        }
        
        if (mDateMode == 3) {
            mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_selected);
        	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
            mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mDate3yr_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
            mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            mEditMonths.setVisibility(View.GONE); 
        }
        
        if (mDateMode == 99) {
            mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
        	mDateMonth.setBackgroundResource(R.drawable.tab_bg_selected);
             mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
             mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
             mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
             mDateMonth.setTextColor(getActivity().getResources().getColor(R.color.white));
            // Mode 99 shows the month field filled with the stored count.
            setEditMonths(); 
        }
        
        // Each tab click follows the same steps: set the mode, redraw the image, restyle all four
        // tabs, save "usacedate", then broadcast. The "tv_all" tab uses mode 0.
        mDateAll_tv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDateMode = 0;
                mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));
                mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
                mDateAll_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
                mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mEditMonths.setVisibility(View.GONE);  
                mPrefs.edit().putInt("usacedate",mDateMode).apply();
                sendUsaceDateChanged();
            }
        });
        
        // The "tv_1year" tab stores mode 1.
        mDate1yr_tv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDateMode = 1;
                mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));
                mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
                mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate1yr_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
                mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mEditMonths.setVisibility(View.GONE);  
                mPrefs.edit().putInt("usacedate",mDateMode).apply();
                sendUsaceDateChanged();
            }
        });
        
        // The "tv_3year" tab stores mode 3.
        mDate3yr_tv.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDateMode = 3;
                mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));

                mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_selected);
            	mDateMonth.setBackgroundResource(R.drawable.tab_bg_unselected);
                mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate3yr_tv.setTextColor(getActivity().getResources().getColor(R.color.white));
                mDateMonth.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mEditMonths.setVisibility(View.GONE);  
                mPrefs.edit().putInt("usacedate",mDateMode).apply();
                sendUsaceDateChanged();
            }
        });
        
        // The "tv_months" tab stores mode 99. It reveals the month field instead of hiding it.
        mDateMonth.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDateMode = 99;
                mUsaceImage.setImageDrawable(getResources().getDrawable(getImageID()));

                mDateAll_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate1yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDate3yr_tv.setBackgroundResource(R.drawable.tab_bg_unselected);
            	mDateMonth.setBackgroundResource(R.drawable.tab_bg_selected);
                mDateAll_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate1yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDate3yr_tv.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                mDateMonth.setTextColor(getActivity().getResources().getColor(R.color.white));
                // The field is filled from "usacemonths", so the month count in effect is shown
                // before the mode change is saved and broadcast.
                setEditMonths();
                mPrefs.edit().putInt("usacedate",mDateMode).apply();
                sendUsaceDateChanged();
            }
        }); 
        
        return rootView;
    }
    
    /**
     * Picks the drawable by mode and fading. Mode 0 gives "master_usace_1", or "_1b" without
     * fading. Modes 1 and 99 give "master_usace_3" regardless of fading. Mode 3 and any other
     * value fall through to "_2" or "_2b"; for example, mode 3 with fading off gives
     * "master_usace_2b".
     */
    private int getImageID(){
    	
    	if(mDateMode==0){
    		if(mFading) {
    			return getActivity().getResources().getIdentifier("master_usace_1", "drawable",getActivity().getPackageName());
    		}
    		else {
    			return getActivity().getResources().getIdentifier("master_usace_1b", "drawable",getActivity().getPackageName());
    		}
    	}
    	if(mDateMode==1 || mDateMode == 99){
    		return getActivity().getResources().getIdentifier("master_usace_3", "drawable",getActivity().getPackageName());
    	}
    	if(mFading) {
    		return getActivity().getResources().getIdentifier("master_usace_2", "drawable",getActivity().getPackageName());
    	}
    	else {
    		return getActivity().getResources().getIdentifier("master_usace_2b", "drawable",getActivity().getPackageName());
    	}
		
    }
    
    /**
     * Overwrites any text in the field with the stored value, 0 if none was saved, each time the
     * months tab is selected.
     */
    private void setEditMonths(){
    	
    	mEditMonths.setVisibility(View.VISIBLE);
		mEditMonths.setText(String.valueOf(mPrefs.getInt("usacemonths", 0)));    		
    	
    }

    // open master info for the USACE feature
    private void startUsaceInfo(View view){
        // send string for new fragment
        getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "usace");
        // The feature key is placed on the hosting activity's own intent just before the master
        // info screen is started, so it must be set first.
        GlobalSettingsFragment.startMasterInfo(getActivity());
    }

    // un/lock UI when main switches disable/enable
    private void disableUIWidgets(){

        // settings section
        mDisplay_sw.setEnabled(false);
        // Unlike setFadingWidget(false), this also disables the display switch and greys its
        // label. It leaves the whole settings section inert while download is off.
        mFading_sw.setEnabled(false);
        mFading_tv.setTextColor(Color.GRAY);
        mDate_tv.setTextColor(Color.GRAY);
        mDisplay_tv.setTextColor(Color.GRAY);
        mDateAll_tv.setAlpha((float)0.5);
        mDateAll_tv.setEnabled(false);
        mDate3yr_tv.setAlpha((float)0.5);
        mDate3yr_tv.setEnabled(false);
        mDate1yr_tv.setAlpha((float)0.5);
        mDate1yr_tv.setEnabled(false);
        mDateMonth.setEnabled(false);
        mDateMonth.setAlpha((float)0.5);
    }

    /**
     * Re-enables only the display switch. The fading switch and date tabs follow mDisplayOn
     * through setFadingWidget, so they stay greyed while display is off.
     */
    private void enableUIWidgets(){

        // settings section
        mDisplay_sw.setEnabled(true);
        mDisplay_tv.setTextColor(getResources().getColor(R.color.background_help));
        setFadingWidget(mDisplayOn);
    }

    /**
     * Toggles the fading switch, its label, the date label and the four tabs together. Disabled
     * items get 0.5 alpha or grey text; mEditMonths is not touched.
     */
    private void setFadingWidget(boolean isSwitchUsaceOn){
        // settings section
        if(isSwitchUsaceOn) {
            mFading_sw.setEnabled(true);
            mFading_tv.setTextColor(getResources().getColor(R.color.background_help));
            mDate_tv.setTextColor(getResources().getColor(R.color.background_help));
            mDateAll_tv.setAlpha((float) 1);
            mDateAll_tv.setEnabled(true);
            mDate3yr_tv.setAlpha((float) 1);
            mDate3yr_tv.setEnabled(true);
            mDate1yr_tv.setAlpha((float) 1);
            mDate1yr_tv.setEnabled(true);
            mDateMonth.setEnabled(true);
            mDateMonth.setAlpha((float)1);
        } else {
            mFading_sw.setEnabled(false);
            mFading_tv.setTextColor(Color.GRAY);
            mDate_tv.setTextColor(Color.GRAY);
            mDateAll_tv.setAlpha((float) 0.5);
            mDateAll_tv.setEnabled(false);
            mDate3yr_tv.setAlpha((float) 0.5);
            mDate3yr_tv.setEnabled(false);
            mDate1yr_tv.setAlpha((float) 0.5);
            mDate1yr_tv.setEnabled(false);
            mDateMonth.setAlpha((float)0.5);
            mDateMonth.setEnabled(false);
        }
    }

	// download dialog
	private void openDownloadDialog(){

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(R.string.usace_download_hlp)
				.setTitle(R.string.usace_download)
				.setIcon(R.drawable.icon);

		// Confirming broadcasts the download request, then removes this fragment and finishes the
		// host activity.
		builder.setPositiveButton(R.string.download_all, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				downloadUsaceAction();
				closeMyFragment(true);
			}
		});

		// Does nothing beyond the dialog's default dismissal.
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        // 4. Show the dialog
        dialog.show();
    }

    /**
     * Removes this fragment in a transaction. With finish true the host activity ends; otherwise
     * the back stack is popped.
     */
    private void closeMyFragment(boolean finish){

        // close settings fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(UsaceSettingsFragment.this).commit();

        // close activity if needed
        if(finish){
            getActivity().finish();
        }
        else{
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Fragment has no back-press callback of its own, so this runs only when the host activity
     * calls it.
     */
    public void onBackPressed(){
        closeMyFragment(false);
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

    }

    /**
     * Sent after "usaceFadingOn" is saved; the extra carries only fixed text.
     * LocalBroadcastManager delivers it only to receivers in this process.
     */
    private void sendUsaceFadingChanged(){
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SetUsaceFading");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Sent after "usacedate" or "usacemonths" is saved, so receivers that read prefs get the new
     * values.
     */
    private void sendUsaceDateChanged(){
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SetUsaceDate");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void switchUsaceAction(){
        // Carries no extras; the new on/off state exists only in the prefs written just before
        // each call.
        Intent intent = new Intent("Gec_Event_UsaceChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // send request for USACE download
    private void downloadUsaceAction() {
        // Sent only from the download dialog's confirm button; it carries no extras.
        Intent intent = new Intent("Gec_Action_UsaceDownload");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
	
}
