/*
 * Shows and edits one stored marker: its name, description, colour and visibility. onCreate loads
 * the marker through MarkerManager using the id in the fragment arguments. onCreateView fills the
 * fields and wires eighteen colour buttons and a visibility switch, and onPause writes every field
 * back. The chosen colour is kept in selectedDraw as an index from 1 to 18. Three parallel tables
 * turn that index into a GCMarkerData colour code (the highlight switch in onCreateView,
 * updateColor and the onPause switch), so all three must keep the order of button1 to button18.
 * Each colour tap and switch toggle saves the marker at once and sends a local broadcast.
 */
package com.ixvimex;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment per il settaggio dei marker (cambio colore, nome, visibilita')
 */
public class MarkerSettingsFragment extends Fragment {
    /**
     * Marker being edited. It is fetched once in onCreate and changed in place by every handler
     * before it is passed to MarkerManager.updateMarker.
     */
    private GCMarkerData mMarkerData;
    private static final String TAG = "MarkerSettingsFragment";
    public static final String EXTRA_MARKER_CENTER_ONMAP = "com.ixvimex.MarkerInfo.MarkerIsCentered";
    /**
     * Argument key for the marker id, stored as a long; onCreate reads it with -1 as the fallback
     * when it is absent.
     */
    public static final String EXTRA_MARKER_ID = "com.ixvimex.TrackInfo.marker_id";
    /**
     * True only when the app type equals TerraMap, ignoring case; onCreateView then hides the two
     * rows of special colours.
     */
    private boolean mTerraFlag = false;

    private EditText mDescriptionField;
    /**
     * Index from 1 to 18 of the highlighted colour button. It starts at 5, so a marker whose
     * colour matches no case in onCreateView's switch is written as magenta by onPause.
     */
    private int selectedDraw = 5; //default

    /**
     * Colour buttons in order, button1 to button18. createListRadioButton fills the list, and
     * setBackGroundButton walks it to clear the other highlights.
     */
    private ArrayList<ImageButton> listRadioButton;
    /**
     * Maps each colour enum value to the resource id of its button view, so a click handler can
     * look up which view id keeps the highlight.
     */
    private HashMap<Enum, Integer> mColorRadiobuttonIdList;
    private int mColorButtonsResID;
    /**
     * View id of the button tapped last, passed to setBackGroundButton; it is -1 until the first
     * tap.
     */
    private int color_2=-1;


    private RadioGroup mColorRadioButton;
    private ImageButton mBack_ib;
    private ImageButton button1, button2,button3,button4,button5,button6,button7,button8,button9,button10,button11,button12,button13,button14,button15,button16,button17,button18;
    private Switch mShowSwitch;
    /**
     * Marker store obtained in onCreate; every save in this fragment goes through its
     * updateMarker.
     */
    private MarkerManager mMarkerManager;
    private EditText mNameField;
    /**
     * Name at load time. onPause restores it when the name field is left empty, so clearing the
     * field does not erase the name.
     */
    private String mOriginalName;

    public interface Callbacks {
        void onMarkerUpdated();
    }



    /**
     * Runs before onCreateView, so the marker and the TerraMap flag are ready when the views are
     * filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Resolved by name at runtime; getIdentifier returns 0 when no colour resource has that
        // name.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());


        // Reads the marker id from the arguments, or -1 if the caller put none there; getArguments
        // itself must not be null.
        long markerId = getArguments().getLong(EXTRA_MARKER_ID, -1);

        mMarkerManager = MarkerManager.get(getActivity(), null);
        // The marker is used without a null check in every handler below, so the id must name a
        // marker the manager holds.
        mMarkerData = mMarkerManager.getMarkerData(markerId);

        // Case-insensitive match on the app type; any other value leaves all eighteen colours
        // visible.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            mTerraFlag = true;
    }


    /**
     * Inflates the layout and binds each view by resource name. It then highlights the marker's
     * current colour and registers all listeners; the lookup map and the button list are built
     * last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Resources resources = getResources();
        String packageName = getActivity().getPackageName();

        // The layout and all view ids are looked up by name with getIdentifier, so renaming one in
        // the XML breaks the lookup at runtime, not at compile time.
        View v = inflater.inflate(resources.getIdentifier("marker_settings", "layout", packageName), parent, false);




        mBack_ib = (ImageButton) v.findViewById(resources.getIdentifier("ib_markerinfo_back", "id", packageName));
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false takes the phone path: remove this fragment and pop the back stack instead
                // of finishing the activity. onPause still runs as the fragment leaves, so the
                // edits are saved.
                closeMyFragment(false);
            }
        });



        mNameField = (EditText)v.findViewById(resources.getIdentifier("editTextMarkerSettingsName", "id", packageName));
        // The loaded name goes both into the field and into mOriginalName, the fallback onPause
        // uses for an empty field.
        mNameField.setText(mMarkerData.getName());
        mOriginalName = mMarkerData.getName();



        // Button n matches selectedDraw n everywhere in this class; the switches below and in
        // onPause depend on this numbering.
        button1 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton1", "id", packageName));
        button2 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton2", "id", packageName));
        button3 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton3", "id", packageName));
        button4 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton4", "id", packageName));
        button5 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton5", "id", packageName));
        button6 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton6", "id", packageName));
        button7 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton7", "id", packageName));
        button8 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton8", "id", packageName));
        button9 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton9", "id", packageName));
        button10 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton10", "id", packageName));
        button11 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton11", "id", packageName));
        button12 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton12", "id", packageName));
        button13 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton13", "id", packageName));
        button14 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton14", "id", packageName));
        button15 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton15", "id", packageName));
        button16 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton16", "id", packageName));
        button17 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton17", "id", packageName));
        button18 = (ImageButton) v.findViewById(resources.getIdentifier("imageButton18", "id", packageName));

        // TerraMap builds hide the rows that hold the special red and green buttons; those buttons
        // still get their listeners below.
        if( mTerraFlag ) {
            LinearLayout mRedSpLayout = (LinearLayout) v.findViewById(resources.getIdentifier("redSpecialLayout", "id", packageName));
            LinearLayout mGreenSpLayout = (LinearLayout) v.findViewById(resources.getIdentifier("greenSpecialLayout", "id", packageName));
            mRedSpLayout.setVisibility(View.GONE);
            mGreenSpLayout.setVisibility(View.GONE);

        }


        // Each colour listener follows the same steps. It does nothing if the marker already has
        // that colour. Otherwise it records the index, stores and broadcasts the colour through
        // updateColor, highlights its own button, looks up that button's view id, clears the other
        // seventeen, and broadcasts again. Example: tapping button1 on a blue marker sets
        // selectedDraw to 1, saves MARKER_COLOR_RED, and leaves only button1 highlighted.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //1
                // Compares against the stored colour, not selectedDraw, so tapping the colour
                // already saved sends no update and no broadcast.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_RED) {
                    selectedDraw = 1;
                    updateColor(selectedDraw);
                    button1.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    // The map is filled by createListRadioButton at the end of onCreateView, and
                    // clicks only arrive after that, so this lookup finds the RED entry.
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.RED);
                    setBackGroundButton(color_2);
                    // This second broadcast follows the background change; updateColor has already
                    // sent one for the colour itself.
                    sendSettingsChanged();
                }
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //2
                // Index 2 is yellow; the same index appears in the onCreateView switch,
                // updateColor and onPause.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_YELLOW) {
                    selectedDraw = 2;
                    updateColor(selectedDraw);
                    button2.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.YELLOW);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //3
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_GREEN) {
                    selectedDraw = 3;
                    updateColor(selectedDraw);
                    button3.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.GREEN);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //5
                // button4 is the blue choice, index 4.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_BLUE) {
                    selectedDraw = 4;
                    updateColor(selectedDraw);
                    button4.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.BLU);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //6
                // button5 is magenta, index 5, the same index as selectedDraw's starting value.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_MAGENTA) {
                    selectedDraw = 5;
                    updateColor(selectedDraw);
                    button5.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.MAGENTA);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //7
                // button6 is white, index 6.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_WHITE) {
                    selectedDraw = 6;
                    updateColor(selectedDraw);
                    button6.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.WHITE);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //8
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_BLACK) {
                    selectedDraw = 7;
                    updateColor(selectedDraw);
                    button7.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.BLACK);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //9
                // button8 and button9 are the special red and green choices that are hidden for
                // TerraMap.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_REDSPECIAL) {
                    selectedDraw = 8;
                    updateColor(selectedDraw);
                    button8.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.REDSPECIAL);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //10
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_GREENSPECIAL) {
                    selectedDraw = 9;
                    updateColor(selectedDraw);
                    button9.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.GREENSPECIAL);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });

        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //11
                // button10 is light blue, index 10, keyed as BLULIGHT in the map.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_BLUELIGHT) {
                    selectedDraw = 10;
                    updateColor(selectedDraw);
                    button10.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.BLULIGHT);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //12
                // Indexes 11 to 18 follow the same pattern for the remaining colours.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_CYAN) {
                    selectedDraw = 11;
                    updateColor(selectedDraw);
                    button11.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.CYAN);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //13
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_BROWN) {
                    selectedDraw = 12;
                    updateColor(selectedDraw);
                    button12.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.BROWN);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //14
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_BURGUNDY) {
                    selectedDraw = 13;
                    updateColor(selectedDraw);
                    button13.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.BURGUNDY);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //15
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_GREENFLUO) {
                    selectedDraw = 14;
                    updateColor(selectedDraw);
                    button14.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.GREENFLUO);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //16
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_OCHRE) {
                    selectedDraw = 15;
                    updateColor(selectedDraw);
                    button15.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.OCHRE);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();
                }
            }
        });
        button16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //17
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_ORANGE) {
                    selectedDraw = 16;
                    updateColor(selectedDraw);
                    button16.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.ORANGE);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });
        button17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //18
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_PURPLE) {
                    selectedDraw = 17;
                    updateColor(selectedDraw);
                    button17.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.PURPLE);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();
                }
            }
        });
        button18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //19
                // Last button, index 18. Adding a colour means extending this block, both
                // switches, updateColor, the enum, the map and the list together.
                if(mMarkerData.getColor() != GCMarkerData.MARKER_COLOR_VERDONE) {
                    selectedDraw = 18;
                    updateColor(selectedDraw);
                    button18.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                    color_2 = mColorRadiobuttonIdList.get(id_radioButtonColor.VERDONE);
                    setBackGroundButton(color_2);
                    sendSettingsChanged();

                }
            }
        });





        // The description is shown as stored and is only read back in onPause.
        mDescriptionField = (EditText) v.findViewById(resources.getIdentifier("editTextMarkerSettingsDescription", "id", packageName));
        mDescriptionField.setText(mMarkerData.getDescription());


        // Highlights the button of the stored colour and syncs selectedDraw to it. Example: a
        // stored MARKER_COLOR_CYAN highlights button11 and sets selectedDraw to 11. With no
        // matching case, no button is highlighted and selectedDraw keeps its earlier value.
        switch (mMarkerData.getColor()){
            case GCMarkerData.MARKER_COLOR_RED: //red button
                button1.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 1;
                break;
            case GCMarkerData.MARKER_COLOR_YELLOW://yellow button
                button2.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 2;
                break;
            case GCMarkerData.MARKER_COLOR_GREEN:
                button3.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 3;
                break;
            case GCMarkerData.MARKER_COLOR_BLUE:
                button4.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 4;
                break;
            case GCMarkerData.MARKER_COLOR_MAGENTA:
                button5.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 5;
                break;
            case GCMarkerData.MARKER_COLOR_WHITE:
                button6.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 6;
                break;
            case GCMarkerData.MARKER_COLOR_BLACK:
                button7.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 7;
                break;
            case GCMarkerData.MARKER_COLOR_REDSPECIAL:
                button8.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 8;
                break;
            case GCMarkerData.MARKER_COLOR_GREENSPECIAL:
                button9.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 9;
                break;
            case GCMarkerData.MARKER_COLOR_BLUELIGHT:
                button10.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 10;
                break;
            case GCMarkerData.MARKER_COLOR_CYAN:
                button11.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 11;
                break;
            case GCMarkerData.MARKER_COLOR_BROWN:
                button12.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 12;
                break;
            case GCMarkerData.MARKER_COLOR_BURGUNDY:
                button13.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 13;
                break;
            case GCMarkerData.MARKER_COLOR_GREENFLUO:
                button14.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 14;
                break;
            case GCMarkerData.MARKER_COLOR_OCHRE:
                button15.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 15;
                break;
            case GCMarkerData.MARKER_COLOR_ORANGE:
                button16.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 16;
                break;
            case GCMarkerData.MARKER_COLOR_PURPLE:
                button17.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 17;
                break;
            case GCMarkerData.MARKER_COLOR_VERDONE:
                button18.setBackground(getResources().getDrawable(R.drawable.change_button_selector));
                selectedDraw = 18;
                break;
        }

        // Visibility switch, bound by resource name like the other views.
        mShowSwitch = (Switch) v.findViewById(resources.getIdentifier("checkBoxVisibleMarker", "id", packageName));

        // Replaces the thumb and track with the app's own drawables before the state is set.
        mShowSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mShowSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));


        // The state is set before the listener is attached, so loading the stored visibility does
        // not trigger a save or a broadcast.
        mShowSwitch.setChecked(mMarkerData.isVisible());
        mShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A toggle saves and broadcasts at once instead of waiting for onPause.
                mMarkerData.setIsVisible(b);
                mMarkerManager.updateMarker(mMarkerData);
                sendSettingsChanged();
            }
        });

        // Must run after every button is bound, because the list holds the button references and
        // the map holds their ids.
        createListRadioButton();

        return v;
    }

    /**
     * Builds the colour-to-view-id map and the ordered button list that the click handlers and
     * setBackGroundButton rely on.
     */
    private void createListRadioButton(){
        mColorRadiobuttonIdList = new HashMap<>();
        // Ids are looked up by the same names used in onCreateView, so each value equals getId of
        // the matching button.
        mColorRadiobuttonIdList.put(id_radioButtonColor.GREEN, getResources().getIdentifier("imageButton3", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.RED, getResources().getIdentifier("imageButton1", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.WHITE, getResources().getIdentifier("imageButton6", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLACK, getResources().getIdentifier("imageButton7", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.MAGENTA, getResources().getIdentifier("imageButton5", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.CYAN, getResources().getIdentifier("imageButton11", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.BROWN, getResources().getIdentifier("imageButton12", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLU, getResources().getIdentifier("imageButton4", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.BURGUNDY, getResources().getIdentifier("imageButton13", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.OCHRE, getResources().getIdentifier("imageButton15", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.ORANGE, getResources().getIdentifier("imageButton16", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.GREENFLUO, getResources().getIdentifier("imageButton14", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.PURPLE, getResources().getIdentifier("imageButton17", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.VERDONE, getResources().getIdentifier("imageButton18", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.YELLOW, getResources().getIdentifier("imageButton2", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLULIGHT, getResources().getIdentifier("imageButton10", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.REDSPECIAL, getResources().getIdentifier("imageButton8", "id", getActivity().getPackageName()));
        mColorRadiobuttonIdList.put(id_radioButtonColor.GREENSPECIAL, getResources().getIdentifier("imageButton9", "id", getActivity().getPackageName()));


        // Order follows button1 to button18; setBackGroundButton needs every button to be present,
        // but it does not depend on the order.
        listRadioButton = new ArrayList<ImageButton>();
        listRadioButton.add(button1);
        listRadioButton.add(button2);
        listRadioButton.add(button3);
        listRadioButton.add(button4);
        listRadioButton.add(button5);
        listRadioButton.add(button6);
        listRadioButton.add(button7);
        listRadioButton.add(button8);
        listRadioButton.add(button9);
        listRadioButton.add(button10);
        listRadioButton.add(button11);
        listRadioButton.add(button12);
        listRadioButton.add(button13);
        listRadioButton.add(button14);
        listRadioButton.add(button15);
        listRadioButton.add(button16);
        listRadioButton.add(button17);
        listRadioButton.add(button18);

    }

    /**
     * Used only as keys of mColorRadiobuttonIdList. The declaration order plays no role; the
     * numbering that matters is the button index.
     */
    public enum id_radioButtonColor{
        RED,
        GREEN,
        BLACK,
        WHITE,
        MAGENTA,
        YELLOW,
        CYAN,
        GREENFLUO,
        BLU,
        BROWN,
        BURGUNDY,
        OCHRE,
        ORANGE,
        PURPLE,
        VERDONE,
        BLULIGHT,
        GREENSPECIAL,
        REDSPECIAL
    }

    // 18 buttons: reset the background of all except the selected one
    private void setBackGroundButton(int color_2){
        // Compares view ids rather than references. Example: with color_2 equal to imageButton4's
        // id, buttons 1 to 3 and 5 to 18 get bg_roundsand, and button4 keeps the highlight its
        // handler just set.
        for(int i =0; i<listRadioButton.size(); i++){
            ImageButton radioButton = listRadioButton.get(i);
            if(! (radioButton.getId() == color_2)){
                radioButton.setBackground(getResources().getDrawable(R.drawable.bg_roundsand));
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Logs only the length of the typed name, not its text.
        Log.i(TAG, String.format("%d",mNameField.getText().toString().length()));
        // An empty field restores the name read at load time. Any other text, spaces included,
        // becomes the new name.
        if (mNameField.getText().toString() == null || mNameField.getText().toString().equals("")) {
            mMarkerData.setName(mOriginalName);
        } else {
            mMarkerData.setName(mNameField.getText().toString());

        }
        // The description is saved exactly as typed, including when it is empty.
        mMarkerData.setDescription(mDescriptionField.getText().toString());

        Resources resources = getResources();
        String packageName = getActivity().getPackageName();

        // This starting value is replaced in every branch of the switch below.
        int color_1 = GCMarkerData.MARKER_COLOR_BLUE;//button4 blu

        // Same index-to-colour table as updateColor, so a colour already saved by a tap is written
        // again here. Example: selectedDraw 12 writes MARKER_COLOR_BROWN.
        switch (selectedDraw){
            case 1:
                color_1 = GCMarkerData.MARKER_COLOR_RED;
                mMarkerData.setColor(color_1);
                break;
            case 2:
                color_1 = GCMarkerData.MARKER_COLOR_YELLOW;
                mMarkerData.setColor(color_1);
                break;
            case 3:
                color_1 = GCMarkerData.MARKER_COLOR_GREEN;
                mMarkerData.setColor(color_1);
                break;
            case 4:
                color_1 = GCMarkerData.MARKER_COLOR_BLUE;
                mMarkerData.setColor(color_1);
                break;
            case 5:
                color_1 = GCMarkerData.MARKER_COLOR_MAGENTA;
                mMarkerData.setColor(color_1);
                break;
            case 6:
                color_1 = GCMarkerData.MARKER_COLOR_WHITE;
                mMarkerData.setColor(color_1);
                break;
            case 7:
                color_1 = GCMarkerData.MARKER_COLOR_BLACK;
                mMarkerData.setColor(color_1);
                break;
            case 8:
                color_1 = GCMarkerData.MARKER_COLOR_REDSPECIAL;
                mMarkerData.setColor(color_1);
                break;
            case 9:
                color_1 = GCMarkerData.MARKER_COLOR_GREENSPECIAL;
                mMarkerData.setColor(color_1);
                break;
            case 10:
                color_1 = GCMarkerData.MARKER_COLOR_BLUELIGHT;
                mMarkerData.setColor(color_1);
                break;
            case 11:
                color_1 = GCMarkerData.MARKER_COLOR_CYAN;
                mMarkerData.setColor(color_1);
                break;
            case 12:
                color_1 = GCMarkerData.MARKER_COLOR_BROWN;
                mMarkerData.setColor(color_1);
                break;
            case 13:
                color_1 = GCMarkerData.MARKER_COLOR_BURGUNDY;
                mMarkerData.setColor(color_1);
                break;
            case 14:
                color_1 = GCMarkerData.MARKER_COLOR_GREENFLUO;
                mMarkerData.setColor(color_1);
                break;
            case 15:
                color_1 = GCMarkerData.MARKER_COLOR_OCHRE;
                mMarkerData.setColor(color_1);
                break;
            case 16:
                color_1 = GCMarkerData.MARKER_COLOR_ORANGE;
                mMarkerData.setColor(color_1);
                break;
            case 17:
                color_1 = GCMarkerData.MARKER_COLOR_PURPLE;
                mMarkerData.setColor(color_1);
                break;
            case 18:
                color_1 = GCMarkerData.MARKER_COLOR_VERDONE;
                mMarkerData.setColor(color_1);
                break;
			// Any index outside 1 to 18 falls back to magenta, as in updateColor's else branch.
			default:
                color_1 = GCMarkerData.MARKER_COLOR_MAGENTA;
                mMarkerData.setColor(color_1);
                break;
        }


       // Reads the switch again, so the saved visibility matches what is on screen even if no
       // toggle event fired.
       mMarkerData.setIsVisible(mShowSwitch.isChecked());
       // Persists name, description, colour and visibility in a single call.
       mMarkerManager.updateMarker(mMarkerData);

        sendSettingsChanged();
    }


    // Maps the selected button index to the marker color code
    private void updateColor(int selectedDraw) {

        // Turns the index into a colour code with the same table as onPause. For example, 7 stores
        // MARKER_COLOR_BLACK, and any value outside 1 to 18 stores magenta.
        if (selectedDraw == 1)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_RED);
        else if (selectedDraw == 2)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_YELLOW);
        else if (selectedDraw == 3)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_GREEN);
        else if (selectedDraw == 4)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_BLUE);
        else if (selectedDraw == 5)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_MAGENTA);
        else if (selectedDraw == 6)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_WHITE);
        else if (selectedDraw == 7)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_BLACK);
        else if (selectedDraw == 8)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_REDSPECIAL);
        else if (selectedDraw == 9)

            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_GREENSPECIAL);
        else if (selectedDraw == 10)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_BLUELIGHT);
        else if (selectedDraw == 11)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_CYAN);
        else if (selectedDraw == 12)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_BROWN);
        else if (selectedDraw == 13)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_BURGUNDY);
        else if (selectedDraw == 14)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_GREENFLUO);
        else if (selectedDraw == 15)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_OCHRE);
        else if (selectedDraw == 16)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_ORANGE);
        else if (selectedDraw == 17)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_PURPLE);
        else if (selectedDraw == 18)
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_VERDONE);

        else {
            mMarkerData.setColor(GCMarkerData.MARKER_COLOR_MAGENTA);
        }

        // Copies the switch state as well, so each colour save also carries the visibility shown
        // on screen.
        mMarkerData.setIsVisible(mShowSwitch.isChecked());
        // Saved immediately, so the new colour is persisted before the fragment pauses.
        mMarkerManager.updateMarker(mMarkerData);

        // The calling click handler broadcasts once more after it updates the button backgrounds.
        sendSettingsChanged();
    }



    /**
     * true finishes the whole activity; false pops the back stack. The back button is the only
     * caller here, and it passes false.
     */
    private void closeMyFragment(boolean isTablet) {
        // Removes this fragment first; the commit runs asynchronously, and the pop or finish
        // follows.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        if (isTablet)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }




    private void sendSettingsChanged() {
        // The intent has no extras, so it only signals that some marker setting changed, not which
        // one. Receivers must register for this exact action string.
        Intent myIntent = new Intent("Gec_Event_MarkerSettingsChanged");
        // Sent through the application context from ApplicationContextProvider rather than this
        // fragment's activity.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(myIntent);
    }
}
