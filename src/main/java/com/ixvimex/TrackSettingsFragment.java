/*
 * Shows and edits one stored track's settings: name, description, a line color chosen from a grid
 * of image buttons, and a visibility switch. onCreate fetches the track from the TrackManager
 * singleton by the id in the fragment arguments, and onCreateView fills the widgets from it and
 * wires their listeners. Each color click stores a numeric color code on the track, each switch
 * change stores visibility, and both persist through TrackManager.updateTrack and then send a
 * local broadcast. onPause writes the text fields and switch back the same way, so typed edits are
 * saved when the fragment leaves the foreground.
 */
package com.ixvimex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.data.Track;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Color selection works like a radio group built from plain image buttons. The selected button
 * gets the change_button_selector background, and every other button gets a transparent one. The
 * track holds one integer color code, with 1 to 7 and 11 to 19 in use.
 */
public class TrackSettingsFragment extends Fragment {
    /**
     * Argument key for the id of the track to edit, read as a long in onCreate.
     */
    public static final String EXTRA_TRACK_ID = "com.ixvimex.TrackInfo.track_id";
    public static final String EXTRA_TRACK_CENTER_ONMAP = "com.ixvimex.TrackInfo.trackIsCentered";

    private ImageButton mBack_ib;
    private EditText mNameField;
    private EditText mDescriptionField;
    private ImageButton mRedColorButton;
    private ImageButton mYellowColorButton;
    private ImageButton mGreenColorButton;
    private ImageButton mCyanColorButton;
    private ImageButton mMagentaColorButton;
    private ImageButton mWhiteColorButton;
    private ImageButton mBlacColorButton;
    private ImageButton mGreenFluocolorButton;
    private ImageButton mBlueLightColorButton;
    private ImageButton mBluColorButton;
    private ImageButton mBrownColorButton;
    private ImageButton mPurplecolorButton;
    private ImageButton mverdoneColorButton;
    private ImageButton mBurgundyColorbutton;
    private ImageButton mOchreColorButton;
    private ImageButton mOrangeColorButton;

    /**
     * View id of the most recently clicked color button, or -1 before any click in this instance.
     */
    private int selectedColorId = -1;
    private LinearLayout mColorRadioButton;
    /**
     * Maps enum constants from RouteSettingsFragment.id_radioButtonColor to color button view ids.
     * It stays null until createListRadioButton runs at the end of onCreateView.
     */
    private HashMap<Enum, Integer> mColorRadiobuttonIdList;
    private int mColorButtonsResID;
    /**
     * Track being edited, shared by every listener and by onPause. Changes to it are saved only
     * through mTrackManager.updateTrack.
     */
    private Track mTrack;
    /**
     * Every color button found in onCreateView, used by setBackGroundButton to clear the highlight
     * from all but the chosen one.
     */
    private ArrayList<ImageButton> listRadioButton;
    private Switch mShowSwitch;
    private TrackManager mTrackManager;

    public enum id_radioButtonColor {
        RED, GREEN, BLACK,WHITE, MAGENTA,YELLOW,CYAN,GREENFLUO,BLU,BROWN,BURGUNDY,OCHRE,ORANGE,PURPLE,VERDONE
    }

    /**
     * Runs before onCreateView, so mTrack is already loaded when the views are filled from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getActivity().getPackageName();
        // getIdentifier resolves a resource by name at run time and returns 0 when no color named
        // blu_bottoni exists in the package.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", packageName);

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle. If the id is absent, -1 is passed
        // to the lookup.
        long trackId = args.getLong(EXTRA_TRACK_ID, -1);
        mTrackManager = TrackManager.get();
        // onCreateView uses mTrack without a check, so the lookup must find a track for this id.
        mTrack = mTrackManager.getTrack(trackId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the layout and fills each widget from mTrack. It gives every color button a click
     * listener that skips the click when its own code is already current. It marks the button for
     * the stored code, attaches the visibility listener, and builds the button map and list last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_settings, container, false);

        mBack_ib = (ImageButton)view.findViewById(R.id.ib_tracksettings_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false removes this fragment and pops the back stack, leaving the host
                // activity running.
                closeMyFragment(false);
            }
        });

        mNameField = (EditText)view.findViewById(R.id.editTextTrackSettingsName);
        mNameField.setText(mTrack.getName());
        // Tour tracks keep their name
        if(mTrack.getIsTour() == 1)
            mNameField.setKeyListener(null);

        mDescriptionField = (EditText) view.findViewById(R.id.editTextTrackSettingsDescription);
        mDescriptionField.setText(mTrack.getDescription());

        mRedColorButton = (ImageButton)view.findViewById(R.id.RadioButtonRed);
        // Tinting with SRC_IN keeps the icon's shape and replaces its pixels with the given color.
        // Red comes from a color resource, while the next few buttons use Color constants.
        mRedColorButton.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        mRedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Color code 1 means red. Clicking red while the track is already red does
                // nothing. Otherwise the step order is: highlight this button, look up its view
                // id, clear the others, then store code 1 through updateColor. updateColor saves
                // and broadcasts, and then this listener broadcasts again.
                if(mTrack.getColor() != 1) {
                    mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    // The map is filled by createListRadioButton at the end of onCreateView. That
                    // runs before the view is returned, so the map exists before any click can
                    // arrive.
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.RED);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mYellowColorButton = (ImageButton)view.findViewById(R.id.RadioButtonYellow);
        mYellowColorButton.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
        mYellowColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yellow is code 2. The guard compares against the stored code, not
                // selectedColorId, so it also holds for a color saved in an earlier session.
                if(mTrack.getColor() != 2) {
                    mYellowColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.YELLOW);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mGreenColorButton = (ImageButton)view.findViewById(R.id.RadioButtonGreen);
        mGreenColorButton.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        mGreenColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTrack.getColor() != 3) {
                    mGreenColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.GREEN);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mCyanColorButton = (ImageButton)view.findViewById(R.id.RadioButtonCyan);
        mCyanColorButton.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
        mCyanColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cyan uses code 12, not 4. Code 4 belongs to blue, so these guard numbers must
                // match the codes that updateColor writes.
                if(mTrack.getColor() != 12) {
                    mCyanColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.CYAN);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mMagentaColorButton = (ImageButton)view.findViewById(R.id.RadioButtonMagenta);
        mMagentaColorButton.setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
        mMagentaColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Magenta is code 5, the same number updateColor assigns for RadioButtonMagenta.
                if(mTrack.getColor() != 5) {
                    mMagentaColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.MAGENTA);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mWhiteColorButton = (ImageButton)view.findViewById(R.id.RadioButtonWhite);
        mWhiteColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // White is code 6. This button gets no color filter, so it shows its drawable's
                // own colors.
                if(mTrack.getColor() != 6) {
                    mWhiteColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.WHITE);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mBlacColorButton = (ImageButton)view.findViewById(R.id.RadioButtonBlack);
        mBlacColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Black is code 7, the last of the low codes. Codes 8 to 10 have no button, and
                // the highlight switch below shows them as red.
                if(mTrack.getColor() != 7) {
                    mBlacColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.BLACK);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mGreenFluocolorButton = (ImageButton)view.findViewById(R.id.RadioButtonGreenFluo);
        mGreenFluocolorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Green fluo is code 15.
                if(mTrack.getColor() != 15) {
                    mGreenFluocolorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.GREENFLUO);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mBlueLightColorButton = (ImageButton)view.findViewById(R.id.RadioButtonBlueLight);
        mBlueLightColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blue light is code 11. Its map key BLUELIGHT is looked up in
                // RouteSettingsFragment.id_radioButtonColor, like every other key here.
                if(mTrack.getColor() != 11) {
                    mBlueLightColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.BLUELIGHT);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mBluColorButton = (ImageButton)view.findViewById(R.id.RadioButtonBlue);
        mBluColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blue is code 4.
                if(mTrack.getColor() != 4) {
                    mBluColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.BLU);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mBrownColorButton = (ImageButton)view.findViewById(R.id.RadioButtonBrown);
        mBrownColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brown is code 13.
                if(mTrack.getColor() != 13) {
                    mBrownColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.BROWN);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mBurgundyColorbutton = (ImageButton)view.findViewById(R.id.RadioButtonBurgundy);
        mBurgundyColorbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Burgundy is code 14.
                if(mTrack.getColor() != 14) {
                    mBurgundyColorbutton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.BURGUNDY);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mOchreColorButton= (ImageButton)view.findViewById(R.id.RadioButtonOchre);
        mOchreColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ochre is code 16.
                if(mTrack.getColor() != 16) {
                    mOchreColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.OCHRE);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mOrangeColorButton= (ImageButton)view.findViewById(R.id.RadioButtonOrange);
        mOrangeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orange is code 17.
                if(mTrack.getColor() != 17) {
                    mOrangeColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.ORANGE);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mPurplecolorButton = (ImageButton)view.findViewById(R.id.RadioButtonPurple);
        mPurplecolorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Purple is code 18.
                if(mTrack.getColor() != 18) {
                    mPurplecolorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.PURPLE);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mverdoneColorButton = (ImageButton)view.findViewById(R.id.RadioButtonVerdone);
        mverdoneColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verdone is code 19, the highest code in use.
                if(mTrack.getColor() != 19) {
                    mverdoneColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(RouteSettingsFragment.id_radioButtonColor.VERDONE);
                    setBackGroundButton(selectedColorId);
                    updateColor(selectedColorId);
                    sendSettingsChanged();
                }
            }
        });

        mColorRadioButton = (LinearLayout)view.findViewById(R.id.radioGroupTrackSettingsColor);
        // Highlight the button of the track's current color code
        switch(mTrack.getColor()){
            case 1:
                mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 2:
                mYellowColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 3:
                mGreenColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 12:
                mCyanColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 5:
                mMagentaColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 6:
                mWhiteColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 7:
                mBlacColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 15:
                mGreenFluocolorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 11:
                mBlueLightColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 4:
                mBluColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 13:
                mBrownColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 14:
                mBurgundyColorbutton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 16:
                mOchreColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 17:
                mOrangeColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 18:
                mPurplecolorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            case 19:
                mverdoneColorButton.setBackgroundResource(R.drawable.change_button_selector);
                break;
            default:
                mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);
        }

        mShowSwitch = (Switch)view.findViewById(R.id.checkBoxVisibleTrack);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // fire a save and broadcast.
        mShowSwitch.setChecked(mTrack.isVisible());
        mShowSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mShowSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        mShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the switch itself rather than isChecked. Both hold the new state here,
                // since the listener fires after the change.
                mTrack.setIsVisible(mShowSwitch.isChecked());
                mTrackManager.updateTrack(mTrack);
                sendSettingsChanged();
            }
        });

        // Must run after every button above is found, because the list stores these references. A
        // button still null at this point would be stored as null.
        createListRadioButton();
        return view;
    }

    /**
     * Saves on every pause, even if nothing changed, and always sends the broadcast afterwards.
     * The name is read back from mNameField, which for tour tracks still holds the original text.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The edit fields are saved only here, not as the user types.
        mTrack.setName(mNameField.getText().toString());
        mTrack.setDescription(mDescriptionField.getText().toString());
        mTrack.setIsVisible(mShowSwitch.isChecked());
        mTrackManager.updateTrack(mTrack);
        sendSettingsChanged();
    }

    /**
     * Removes this fragment in its own transaction. It then either finishes the whole activity or
     * pops the last back stack entry, depending on closeActivity.
     */
    private void closeMyFragment(boolean closeActivity)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // commit() schedules the removal asynchronously, so it is applied later on the main
        // thread, not at this call.
        fragmentTransaction.remove(TrackSettingsFragment.this).commit();

        if (closeActivity)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Sends a local, in-process broadcast with only an action string and no extras. Receivers
     * learn that something changed and must read the track again to find what.
     */
    private void sendSettingsChanged(){
        Intent intent = new Intent("Gec_Event_TrackSettingsChanged");
        // Uses the application context from ApplicationContextProvider instead of the fragment's
        // activity.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
    /**
     * Builds the enum-to-view-id map used by the click listeners and the list of all 16 buttons
     * used to clear highlights. Both map and list hold 16 entries, one per color button.
     */
    private void  createListRadioButton(){
        mColorRadiobuttonIdList = new HashMap<Enum, Integer>();
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.GREEN, R.id.RadioButtonGreen);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.RED, R.id.RadioButtonRed);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.WHITE, R.id.RadioButtonWhite);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.BLACK, R.id.RadioButtonBlack);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.MAGENTA, R.id.RadioButtonMagenta);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.CYAN, R.id.RadioButtonCyan);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.BROWN, R.id.RadioButtonBrown);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.BLU, R.id.RadioButtonBlue);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.BURGUNDY, R.id.RadioButtonBurgundy);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.OCHRE, R.id.RadioButtonOchre);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.ORANGE, R.id.RadioButtonOrange);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.GREENFLUO, R.id.RadioButtonGreenFluo);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.BLUELIGHT, R.id.RadioButtonBlueLight);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.PURPLE, R.id.RadioButtonPurple);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.VERDONE, R.id.RadioButtonVerdone);
        mColorRadiobuttonIdList.put(RouteSettingsFragment.id_radioButtonColor.YELLOW, R.id.RadioButtonYellow);

        // Order does not matter. setBackGroundButton visits every button and compares view ids,
        // not positions.
        listRadioButton = new ArrayList<ImageButton>();
        listRadioButton.add(mBluColorButton);
        listRadioButton.add(mRedColorButton);
        listRadioButton.add(mGreenColorButton);
        listRadioButton.add(mBlacColorButton);
        listRadioButton.add(mBrownColorButton);
        listRadioButton.add(mPurplecolorButton);
        listRadioButton.add(mBurgundyColorbutton);
        listRadioButton.add(mCyanColorButton);
        listRadioButton.add(mGreenFluocolorButton);
        listRadioButton.add(mBlueLightColorButton);
        listRadioButton.add(mMagentaColorButton);
        listRadioButton.add(mOchreColorButton);
        listRadioButton.add(mOrangeColorButton);
        listRadioButton.add(mYellowColorButton);
        listRadioButton.add(mWhiteColorButton);
        listRadioButton.add(mverdoneColorButton);

    }

    /**
     * Clears the highlight on every button whose view id differs from id. The clicked button set
     * its own selector background just before this call, so it stays the only highlighted one. If
     * id matches no button, for example -1, every button is cleared.
     */
    private void setBackGroundButton(int id) {
        for (int i=0;i<listRadioButton.size();i++){
            final ImageButton imageButton = listRadioButton.get(i);
            if(imageButton.getId() != id)
                imageButton.setBackgroundResource(R.color.full_transparent);
        }
    }
    /**
     * Converts a color button view id into the stored color code. For example, RadioButtonCyan
     * becomes 12 and RadioButtonBrown becomes 13. An id matching no button falls through to code
     * 1, the same red fallback the highlight switch uses.
     */
    private void updateColor(int id){
        if(id == R.id.RadioButtonRed)
            mTrack.setColor(1);
        else if(id == R.id.RadioButtonYellow)
            mTrack.setColor(2);
        else if(id == R.id.RadioButtonGreen)
            mTrack.setColor(3);
        else if(id == R.id.RadioButtonBlue)
            mTrack.setColor(4);
        else if(id == R.id.RadioButtonMagenta)
            mTrack.setColor(5);
        else if(id == R.id.RadioButtonWhite)
            mTrack.setColor(6);
        else if(id == R.id.RadioButtonBlack)
            mTrack.setColor(7);
        else if(id == R.id.RadioButtonBlueLight)
            mTrack.setColor(11);
        else if(id == R.id.RadioButtonBurgundy)
            mTrack.setColor(14);
        else if(id == R.id.RadioButtonOchre)
            mTrack.setColor(16);
        else if(id == R.id.RadioButtonOrange)
            mTrack.setColor(17);
        else if(id == R.id.RadioButtonCyan)
            mTrack.setColor(12);
        else if(id == R.id.RadioButtonBrown)
            mTrack.setColor(13);
        else if(id == R.id.RadioButtonPurple)
            mTrack.setColor(18);
        else if(id == R.id.RadioButtonVerdone)
            mTrack.setColor(19);
        else if(id == R.id.RadioButtonGreenFluo)
            mTrack.setColor(15);
        else
            mTrack.setColor(1);

        // Copies the switch state into the track too, so this save also keeps the current
        // visibility along with the new color.
        mTrack.setIsVisible(mShowSwitch.isChecked());
        // Saves the whole track object, including any name or description already set on it. It
        // does not read the text fields, so unsaved typed edits are not included here.
        mTrackManager.updateTrack(mTrack);
        sendSettingsChanged();
    }
}
