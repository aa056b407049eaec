/*
 * Shows and edits the settings of one route (name, description, visibility, average speed, fuel
 * consumption and display colour) chosen by an id passed in the fragment arguments. onCreate loads
 * the route's RouteData from the RouteManager singleton. onCreateView fills the widgets from that
 * object and attaches listeners that write edits back into it. Each colour tap, switch tap and
 * onPause hands the object to RouteManager.updateRouteData and sends a local broadcast, so other
 * parts of the app can redraw. The speed and fuel fields change only mRouteData in memory; they
 * are persisted by the next colour tap, switch tap or onPause.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.RouteData;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteSettingsFragment extends Fragment {

    private static final String TAG = "RouteSettingsFragment";

    /**
     * Shared singleton; updateRouteData on it is how every change made here is persisted.
     */
    private RouteManager mRouteManager;
    /**
     * The single route object that every listener in this fragment reads and changes. It is set in
     * onCreate and must exist before onCreateView runs.
     */
    private RouteData mRouteData;

    private Switch mShowSwitch;
    private EditText mNameField;
    private EditText mDescriptionField;
    /**
     * Shows a number followed by its unit. While it has focus it holds only what the user typed.
     */
    private EditText mRouteSpeed;
    private EditText mRouteFuelConsumption;

    private LinearLayout mColorRadioButton;
    private ImageButton mRedColorButton;
    private ImageButton mYellowColorButton;
    private ImageButton mGreenColorButton;
    private ImageButton mBlacColorButton;
    private ImageButton mCyanColorButton;
    private ImageButton mMagentaColorButton;
    private ImageButton mWhiteColorButton;
    private ImageButton mBluColorButton;
    private ImageButton mBlueLightColorButton;
    private ImageButton mBurgundyColorbutton;
    private ImageButton mBrownColorButton;
    private ImageButton mPurplecolorButton;
    private ImageButton mOchreColorButton;
    private ImageButton mOrangeColorButton;
    private ImageButton mverdoneColorButton;
    private ImageButton mGreenFluocolorButton;

    /**
     * Declared but never looked up or assigned in this class.
     */
    private TextView mRouteFuelConsumptionUnit;

    private ImageButton mBack_ib ;


    /**
     * Used only as keys into mColorRadiobuttonIdList to find each button's view id. The ordinals
     * are not the stored colour codes; updateColor assigns those numbers (for example RED becomes
     * 1 and CYAN becomes 12).
     */
    public enum id_radioButtonColor {
        RED,
        GREEN,
        BLACK,
        WHITE,
        MAGENTA,
        YELLOW,
        CYAN,
        GREENFLUO,
        BLUELIGHT,
        BLU,
        BROWN,
        BURGUNDY,
        OCHRE,
        ORANGE,
        PURPLE,
        VERDONE


    }
    // Enum to save the id RadioButton
    private HashMap<Enum, Integer> mColorRadiobuttonIdList;
    /**
     * Filled with all 16 colour buttons so that setBackGroundButton can clear every one except the
     * selected button.
     */
    private ArrayList<ImageButton> listRadioButton;
    /**
     * Holds the resource id of the colour named "blu_bottoni". getIdentifier returns 0 if no such
     * resource exists.
     */
    private int mColorButtonsResID;
    /**
     * Holds -1 until a colour button is tapped, then that button's view id (such as
     * R.id.RadioButtonRed), not a colour code.
     */
    private int selectedColorId = -1;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the resource by name at runtime instead of through the generated R class.
        mColorButtonsResID = this.getActivity().getResources().getIdentifier("blu_bottoni","color", this.getActivity().getPackageName());

        Bundle args = this.getArguments();
        // If the argument is missing, the id defaults to -1, and the route lookup below runs with
        // that value.
        long routeID = args.getLong("com.ixvimex.RouteInfo.route_id", -1);

        mRouteManager = RouteManager.get();
        // Chains directly on the result of findRouteByID, so the route must already be known to
        // the manager when this fragment is created.
        mRouteData = mRouteManager.findRouteByID(routeID).getRouteData();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        String pn = getActivity().getPackageName();
        // Looks up the layout by name in the app package, while some views below use generated
        // R.id constants. Both forms give the same integer for resources in this package.
        View v = inflater.inflate(res.getIdentifier("route_settings","layout", pn), container, false);

        mBack_ib =(ImageButton) v.findViewById(R.id.ib_routesettings_back);
        // The back button closes with exitActivity false. This pops the back stack and leaves the
        // activity running.
        mBack_ib.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                closeMyFragment(false);

            }
        });




        mNameField = (EditText)v.findViewById(res.getIdentifier("editTextRouteSettingsName","id", pn));
        // The name and description fields are read back only in onPause. Typing in them sends
        // nothing until the fragment pauses.
        mNameField.setText(mRouteData.getName());

        mDescriptionField = (EditText)v.findViewById(res.getIdentifier("editTextRouteSettingsDescription","id", pn));
        mDescriptionField.setText(mRouteData.getDescription());

        mRouteSpeed = (EditText)v.findViewById(res.getIdentifier("editTextRouteSettingsSpeed","id", pn));
        // The stored average speed is passed to Utility, which returns the number and the unit
        // label separately. They are joined with a space so the editor handler can later drop
        // everything from the first space onward.
        String unitSpeed = Utility.speedStringUnit(mRouteData.getAverageSpeed().floatValue());
        String speed = Utility.speedStringNumber(mRouteData.getAverageSpeed().floatValue());
        mRouteSpeed.setText(Utility.spannableStringForUnits(speed + " " + unitSpeed, this.getContext()));


        // Gaining focus clears the formatted "number unit" text, so the user types a bare number.
        // The soft keyboard is also requested.
        mRouteSpeed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mRouteSpeed.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });

        // Only the keyboard's Done action is handled. Returning true consumes it, so the editor's
        // default Done behaviour does not also run.
        mRouteSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mRouteSpeed.getText().toString().length() > 0) {
                        String str = mRouteSpeed.getText().toString();
                        Float speed = 0.0f;
                        // Starting at -1 marks a failed parse. Any negative value, whether typed
                        // or left by a parse failure, is clamped to 0 below.
                        speed = -1.0f;
                        try {
                            // Removes everything from the first space, then accepts a comma as the
                            // decimal separator. For example, "12,5 km/h" becomes "12,5", then
                            // "12.5", then 12.5f. For "abc", parsing throws, and the value stays
                            // -1 and becomes 0.
                            speed = Float.parseFloat(str.replaceAll(" .*", "").replace(",", "."));
                        } catch (NumberFormatException nfe) {
                        }
                        if (speed < 0.0f) {
                            speed = 0.0f;
                        }
                        // Store the new speed first so the field shows the value just entered
                        mRouteData.setAverageSpeed(Utility.speedMS(speed));
                        // A zero speed is still stored above, but the field is reformatted only
                        // for positive values, so after a zero the field keeps the raw text.
                        if (speed > 0.0f) {
                            String unitSpeed = Utility.speedStringUnit(mRouteData.getAverageSpeed().floatValue());
                            String speToS = Utility.speedStringNumber(mRouteData.getAverageSpeed().floatValue());
                            mRouteSpeed.setText(Utility.spannableStringForUnits(speToS + " " + unitSpeed, getContext()));
                        }

                    } else {
                        // Empty input leaves the stored speed unchanged and redisplays it with its
                        // unit, restoring the text the focus listener cleared.
                        String unitSpeed = Utility.speedStringUnit(mRouteData.getAverageSpeed().floatValue());
                        String speToS = Utility.speedStringNumber(mRouteData.getAverageSpeed().floatValue());
                        mRouteSpeed.setText(Utility.spannableStringForUnits(speToS + " " + unitSpeed, getContext()));
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard after Done, whichever branch ran.
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

                    handled = true;
                }
                return handled;
            }
        });

        mRouteFuelConsumption = (EditText)v.findViewById(res.getIdentifier("editTextRouteSettingsFuel","id", pn));
        // Fills the field the same way as the speed field, using the fuel-rate helpers in Utility.
        String unitFuel = Utility.fuelRateStringUnit(mRouteData.getAverageFuel().floatValue());
        String fuel = Utility.fuelRateStringNumber(mRouteData.getAverageFuel().floatValue());
        mRouteFuelConsumption.setText(Utility.spannableStringForUnits(fuel + " " + unitFuel, this.getContext()));


        // Clears the field on focus for the same reason as the speed field.
        mRouteFuelConsumption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mRouteFuelConsumption.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });

        mRouteFuelConsumption.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mRouteFuelConsumption.getText().toString().length() > 0) {
                        String str = mRouteFuelConsumption.getText().toString();
                        Float fuelRateLH = 0.0f;
                        fuelRateLH = -1.0f;
                        try {
                            // Uses the same parsing as the speed field: the text up to the first
                            // space, with a comma read as a decimal point.
                            fuelRateLH = Float.parseFloat(str.replaceAll(" .*", "").replace(",", "."));
                        } catch (NumberFormatException nfe) {
                        }
                        if (fuelRateLH < 0.0f) {
                            fuelRateLH = 0.0f;
                        }
                        // When the value is positive, the unit label is appended to the text the
                        // user typed. The label comes from the fuel value stored before this edit,
                        // because setAverageFuel runs only after this line.
                        if (fuelRateLH > 0.0f) {
                            mRouteFuelConsumption.setText(mRouteFuelConsumption.getText().toString() + " " + Utility.fuelRateStringUnit(mRouteData.getAverageFuel().floatValue()));
                        }
                        // The typed number passes through Utility.fuelRateLH before it is stored.
                        // A value of 0, including one clamped from a parse failure, is stored as
                        // whatever that conversion returns for 0.
                        fuelRateLH = Utility.fuelRateLH(fuelRateLH);
                        mRouteData.setAverageFuel(fuelRateLH);

                    } else {
                        // Empty input leaves the stored fuel rate unchanged and redisplays it with
                        // its unit.
                        String unitFuel = Utility.fuelRateStringUnit(mRouteData.getAverageFuel().floatValue());
                        String fuel = Utility.fuelRateStringNumber(mRouteData.getAverageFuel().floatValue());
                        mRouteFuelConsumption.setText(Utility.spannableStringForUnits(fuel + " " + unitFuel, getContext()));
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

                    handled = true;
                }
                return handled;
            }
        });



        mRedColorButton =(ImageButton) v.findViewById((R.id.RadioButtonRed));
        // Only the red button gets a colour filter here. SRC_IN draws the icon's shape using the
        // colour of R.color.red.
        mRedColorButton.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        // Every colour listener below follows the same steps. It skips the work if the route
        // already has that colour code, marks its own button with the selector background, clears
        // the others, stores the code, persists the route and broadcasts.
        mRedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Red is colour code 1. Tapping red again when it is already selected causes no
                // save and no broadcast.
                if(mRouteData.getColor() != 1 ) {

                    mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    // The map is filled by createListRadioButton at the end of onCreateView. It is
                    // ready before any click can arrive.
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.RED);

                    // Runs after this button's own background is set. setBackGroundButton skips
                    // the button whose id matches, so the highlight just applied stays.
                    setBackGroundButton(selectedColorId);

                    // updateColor turns the view id back into a colour code. It also persists the
                    // route and sends a broadcast of its own.
                    updateColor(selectedColorId);

                    // A second broadcast follows the one already sent inside updateColor, so each
                    // colour change sends two broadcasts.
                    sendSettingsChanged();
                }
            }
        });





        mYellowColorButton =(ImageButton) v.findViewById((R.id.RadioButtonYellow));

        mYellowColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Yellow is colour code 2.
                if(mRouteData.getColor() != 2 ) {

                    mYellowColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.YELLOW);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });



        mGreenColorButton =(ImageButton) v.findViewById((R.id.RadioButtonGreen));

        mGreenColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Green is colour code 3.
                if(mRouteData.getColor() != 3 ) {

                    mGreenColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.GREEN);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        mCyanColorButton =(ImageButton) v.findViewById((R.id.RadioButtonCyan));

        mCyanColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cyan is colour code 12.
                if(mRouteData.getColor() != 12 ) {

                    mCyanColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.CYAN);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        mMagentaColorButton =(ImageButton) v.findViewById((R.id.RadioButtonMagenta));

        mMagentaColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Magenta is colour code 6.
                if(mRouteData.getColor() != 6 ) {

                    mMagentaColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.MAGENTA);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        mWhiteColorButton =(ImageButton) v.findViewById((R.id.RadioButtonWhite));

        mWhiteColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // White is colour code 7.
                if(mRouteData.getColor() != 7 ) {

                    mWhiteColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.WHITE);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mBlacColorButton = (ImageButton) v.findViewById((R.id.RadioButtonBlack));

        mBlacColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Black is colour code 8.
                if(mRouteData.getColor() != 8 ) {

                    mBlacColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.BLACK);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mGreenFluocolorButton =(ImageButton) v.findViewById((R.id.RadioButtonGreenFluo));

        mGreenFluocolorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Green fluo is colour code 15.
                if(mRouteData.getColor() != 15 ) {

                    mGreenFluocolorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.GREENFLUO);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mBlueLightColorButton =(ImageButton) v.findViewById((R.id.RadioButtonBlueLight));

        mBlueLightColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Light blue is colour code 11.
                if(mRouteData.getColor() != 11 ) {

                    mBlueLightColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.BLUELIGHT);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        // setOnClickListener keeps only one listener per view, so this listener replaces the one
        // set on the same button above. Both run the same steps.
        mGreenFluocolorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mRouteData.getColor() != 15 ) {

                    mGreenFluocolorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.GREENFLUO);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mBluColorButton =(ImageButton) v.findViewById((R.id.RadioButtonBlue));

        mBluColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blue is colour code 5. The button is found through R.id.RadioButtonBlue, and
                // updateColor matches that id.
                if(mRouteData.getColor() != 5 ) {

                    mBluColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.BLU);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });



        mBrownColorButton = (ImageButton) v.findViewById(R.id.RadioButtonBrown);

        mBrownColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Brown is colour code 13.
                if(mRouteData.getColor() != 13 ) {

                    mBrownColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.BROWN);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mBurgundyColorbutton =(ImageButton) v.findViewById((R.id.RadioButtonBurgundy));

        mBurgundyColorbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Burgundy is colour code 14.
                if(mRouteData.getColor() != 14 ) {

                    mBurgundyColorbutton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.BURGUNDY);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        mOchreColorButton =(ImageButton) v.findViewById((R.id.RadioButtonOchre));

        mOchreColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ochre is colour code 16.
                if(mRouteData.getColor() != 16 ) {

                    mOchreColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.OCHRE);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });
        mOrangeColorButton =(ImageButton) v.findViewById((R.id.RadioButtonOrange));

        mOrangeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Orange is colour code 17.
                if(mRouteData.getColor() != 17 ) {

                    mOrangeColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.ORANGE);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mPurplecolorButton =(ImageButton) v.findViewById((R.id.RadioButtonPurple));

        mPurplecolorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Purple is colour code 18.
                if(mRouteData.getColor() != 18 ) {

                    mPurplecolorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.PURPLE);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });

        mverdoneColorButton =(ImageButton) v.findViewById((R.id.RadioButtonVerdone));

        mverdoneColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This colour is code 19.
                if(mRouteData.getColor() != 19 ) {

                    mverdoneColorButton.setBackgroundResource(R.drawable.change_button_selector);
                    selectedColorId = mColorRadiobuttonIdList.get(id_radioButtonColor.VERDONE);


                    setBackGroundButton(selectedColorId);

                    updateColor(selectedColorId);

                    sendSettingsChanged();
                }
            }
        });


        mColorRadioButton = (LinearLayout)v.findViewById(res.getIdentifier("radioGroupRouteSettingsColor","id", pn));

        // Highlights the button for the stored colour when the view is built. Any code not listed,
        // such as 4, 9, 10, or 0 for a route with no colour set, highlights red without changing
        // the stored colour.
        switch(mRouteData.getColor()) {
            case 1:
                mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 2:
                mYellowColorButton.setBackgroundResource(R.drawable.change_button_selector);


                break;
            case 3:
                mGreenColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 5:
                mBluColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 6:
                mMagentaColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 7:
                mWhiteColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;

            case 8:
                mBlacColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 11:
                mBlueLightColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;

            case 12:
                mCyanColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;

            case 13:
                mBrownColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;

            case 14:
                mBurgundyColorbutton.setBackgroundResource(R.drawable.change_button_selector);

                break;
            case 15:
                mGreenFluocolorButton.setBackgroundResource(R.drawable.change_button_selector);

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
            // This only affects the highlight. If the user then taps red, the guard in the red
            // listener sees a code other than 1, so the tap still stores 1.
            default:
                mRedColorButton.setBackgroundResource(R.drawable.change_button_selector);

                break;
        }

        mShowSwitch = (Switch) v.findViewById(res.getIdentifier("checkBoxVisibleRoute", "id", pn));
        // Reflects the stored visibility. The value is written back on every tap, on every colour
        // change in updateColor and in onPause.
        mShowSwitch.setChecked(mRouteData.isVisible());
        // Passing null as the theme loads the drawables without applying theme attributes.
        mShowSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mShowSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mShowSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks fire after the switch has already toggled, so isChecked returns the new
                // state.
                mRouteData.setIsVisible(mShowSwitch.isChecked());
                mRouteManager.updateRouteData(mRouteData);
                sendSettingsChanged();
            }
        });

        // For this app type, the speed and fuel row is hidden. INVISIBLE, unlike GONE, keeps its
        // space in the layout.
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            View lLayout = v.findViewById(res.getIdentifier("llRouteSettingsSpeedandConsumption","id", pn));
            lLayout.setVisibility(View.INVISIBLE);
        }


        // Must run after every colour button field has been assigned above, because the list
        // copies those field references.
        createListRadioButton();
        return v;

    }



    @Override
    public void onPause() {
        // The fragment still has its views at this point, so the field and switch values can be
        // read back.
        super.onPause();

        // We need to save things!
        mRouteData.setName(mNameField.getText().toString());
        mRouteData.setDescription(mDescriptionField.getText().toString());

        Resources res = getResources();
        String pn = getActivity().getPackageName();

        // Writes the switch state again so the saved route matches the screen even if the switch's
        // click listener never ran.
        mRouteData.setIsVisible(mShowSwitch.isChecked());

        // Persists every pending in-memory change, including speed and fuel values entered since
        // the last save, then notifies listeners.
        mRouteManager.updateRouteData(mRouteData);
        sendSettingsChanged();
    }

    private void createListRadioButton(){
        // Maps each enum constant to the view id of its button. Each click listener reads only its
        // own entry.
        mColorRadiobuttonIdList = new HashMap<>();
        mColorRadiobuttonIdList.put(id_radioButtonColor.GREEN, R.id.RadioButtonGreen);
        mColorRadiobuttonIdList.put(id_radioButtonColor.RED, R.id.RadioButtonRed);
        mColorRadiobuttonIdList.put(id_radioButtonColor.WHITE, R.id.RadioButtonWhite);
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLACK, R.id.RadioButtonBlack);
        mColorRadiobuttonIdList.put(id_radioButtonColor.MAGENTA, R.id.RadioButtonMagenta);
        mColorRadiobuttonIdList.put(id_radioButtonColor.CYAN, R.id.RadioButtonCyan);
        mColorRadiobuttonIdList.put(id_radioButtonColor.BROWN, R.id.RadioButtonBrown);
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLU, R.id.RadioButtonBlue);
        mColorRadiobuttonIdList.put(id_radioButtonColor.BURGUNDY, R.id.RadioButtonBurgundy);
        mColorRadiobuttonIdList.put(id_radioButtonColor.OCHRE, R.id.RadioButtonOchre);
        mColorRadiobuttonIdList.put(id_radioButtonColor.ORANGE, R.id.RadioButtonOrange);
        mColorRadiobuttonIdList.put(id_radioButtonColor.GREENFLUO, R.id.RadioButtonGreenFluo);
        mColorRadiobuttonIdList.put(id_radioButtonColor.BLUELIGHT, R.id.RadioButtonBlueLight);
        mColorRadiobuttonIdList.put(id_radioButtonColor.PURPLE, R.id.RadioButtonPurple);
        mColorRadiobuttonIdList.put(id_radioButtonColor.VERDONE, R.id.RadioButtonVerdone);
        mColorRadiobuttonIdList.put(id_radioButtonColor.YELLOW, R.id.RadioButtonYellow);

        // Covers all 16 colour buttons, one for each enum constant, so setBackGroundButton can
        // reset every button but one.
        listRadioButton = new ArrayList<>();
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

    private void closeMyFragment(boolean exitActivity) {
        // The removal is committed asynchronously. Then the activity is either finished or the
        // back stack is popped.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (exitActivity) {
            getActivity().finish();
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void sendSettingsChanged() {
        // Carries no extras. Receivers learn only that some setting changed and must reread the
        // route data themselves.
        Intent intent = new Intent("Gec_Event_RouteSettingsChanged");
        // LocalBroadcastManager delivers only to receivers registered in this app process. The
        // application context is used, so no fragment context is needed to send.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /*
     *
     * METODO PER GESTIONE SFONDO BUTTON
     *
     */
    private void setBackGroundButton(int id){

        // id is a view id such as R.id.RadioButtonRed, not a colour code. It is compared with
        // each button's getId().
        for(int n= 0; n< listRadioButton.size(); n++){

            //-- Recupero RadioButton dalla lista
            ImageButton radio =listRadioButton.get(n);

            //-- Se bottone radio uguale al id il background non cambia
            if(radio.getId() != id){

                // Clears the background of every button except the tapped one. The tapped button
                // has already been given the selector background by its click listener.
                radio.setBackgroundResource(R.color.full_transparent);
            }
        }
    }


    /**
     * Turns a button view id into the stored colour code, then saves. Names resolved with
     * getIdentifier and R.id constants give the same integers for this package, so both kinds of
     * comparison match the ids passed in by the listeners.
     */
    private void updateColor(int id){

        Resources res = getResources();
        String pn = getActivity().getPackageName();

        if( id == res.getIdentifier("RadioButtonRed", "id", pn)) {
            mRouteData.setColor(1);
        } else if( id == res.getIdentifier("RadioButtonYellow", "id", pn) ) {
            mRouteData.setColor(2);
        } else if( id == res.getIdentifier("RadioButtonGreen", "id", pn) ) {
            mRouteData.setColor(3);
        } else if( id == res.getIdentifier("RadioButtonBlue", "id", pn) ) {
            mRouteData.setColor(5);
        } else if( id == res.getIdentifier("RadioButtonMagenta", "id", pn) ) {
            mRouteData.setColor(6);
        } else if( id == res.getIdentifier("RadioButtonWhite", "id", pn) ) {
            mRouteData.setColor(7);
        } else if( id == res.getIdentifier("RadioButtonBlack", "id", pn) ) {
            mRouteData.setColor(8);
        } else if( id == res.getIdentifier("RadioButtonBlueLight", "id", pn) ) {
            mRouteData.setColor(11);

        }else if( id == R.id.RadioButtonBurgundy){

            mRouteData.setColor(14);
        }else if( id == R.id.RadioButtonOchre){

            mRouteData.setColor(16);
        }else if( id == R.id.RadioButtonOrange){

            mRouteData.setColor(17);
        }else if( id == R.id.RadioButtonCyan){

            mRouteData.setColor(12);
        }else if( id == R.id.RadioButtonBrown){

            mRouteData.setColor(13);
        }else if( id == R.id.RadioButtonPurple){

            mRouteData.setColor(18);
        }else if( id == R.id.RadioButtonVerdone){

            mRouteData.setColor(19);
        }else if( id == R.id.RadioButtonGreenFluo){

            mRouteData.setColor(15);
        }
        else {
            // An id that matches no button falls back to code 6, the magenta code.
            mRouteData.setColor(6);
        }

        // Saving a colour also saves the current switch state, so the persisted route matches both
        // controls.
        mRouteData.setIsVisible(mShowSwitch.isChecked());

        // Saves the route and broadcasts here. The calling listener then broadcasts again.
        mRouteManager.updateRouteData(mRouteData);
        sendSettingsChanged();



    }
}
