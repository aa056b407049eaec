/*
 * Shows and edits the RouteExplorer settings: an on/off switch and four minimum distances (hazard,
 * anchorage, marina with fuel, marina without fuel), all kept in one private SharedPreferences
 * file that onCreate opens and onCreateView reads. Each distance field shows the stored value,
 * formatted by Utility, followed by the unit string. When the user leaves a field or presses Done,
 * Next or Go, the text is parsed, converted to meters when the unit is not km, clamped, saved and
 * shown again. The switch can stay on only when GECServer reports a master or expert purchase;
 * otherwise it is forced off and the master info screen opens. Every onPause sends a local
 * broadcast so listeners learn that the switch may have changed.
 */
package com.ixvimex.routeexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

/**
 * Fragment that shows the RouteExplorer settings panel
 */
public class RouteExplorerSettingsFragment extends Fragment
{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Opened in onCreate; onCreateView and all listeners read and write through it, so they rely
     * on onCreate having run first, which the fragment lifecycle ensures.
     */
    private SharedPreferences mPrefs;

    private ImageButton mBack_ib;

    private Switch mDisplay_sw;
    /**
     * Mirrors the switch and the stored RouteExplorer_enabled value; each switch change updates
     * both together.
     */
    private boolean mDisplayOn;

    /**
     * Each of these four fields shows one stored distance as a number from
     * Utility.distanceStringNumber followed by a space and the unit string.
     */
    private EditText mDistanceh_et;
    private EditText mDistancea_et;
    private EditText mDistancemf_et;
    private EditText mDistancemnf_et;

    /**
     * Resource ID of the button color, looked up by name in onCreate; getIdentifier yields 0 when
     * no color resource of that name exists.
     */
    private int mColorButtonsResID;


    /********************************************************************************************
     *  Load preferences and resolve colors
     ********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every preference key used in this fragment lives in this private file, so any other code
        // reading these RouteExplorer settings has to open the same file name.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        //Resolve colors
        String colorBlueButtons = "blu_bottoni";
        // The lookup is by name at runtime rather than through R, so a renamed or removed color
        // resource is not caught at build time and leaves the ID at 0.
        mColorButtonsResID = getActivity().getResources().getIdentifier(colorBlueButtons, "color", getActivity().getPackageName());
    }


    /**
     * Inflates the panel, wires the back button and the switch, then sets up the four distance
     * fields. Each field gets a focus-loss listener and an editor-action listener that share one
     * pattern: parse, normalize, save and redisplay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Initialize the UI
        View v = inflater.inflate(R.layout.settings_routeexplorer, container, false);

        //Back button
        mBack_ib = (ImageButton)v.findViewById(R.id.ib_ReSettingBack);
        mBack_ib.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Passes false, so the fragment is popped off the back stack and the hosting
                // activity stays open.
                closeMyFragment(false);
            }
        });

        //Display on/off
        mDisplay_sw = (Switch)v.findViewById(R.id.sw_resetting_display);
        // Replaces the platform switch look with the app's own thumb and track drawables; the null
        // theme means theme attributes are not resolved while loading them.
        mDisplay_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDisplay_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // Defaults to off when the key has never been written.
        mDisplayOn = mPrefs.getBoolean("RouteExplorer_enabled", false);
        // This is set before the listener below is attached, so restoring the stored state does
        // not run the purchase check or write to preferences.
        mDisplay_sw.setChecked(mDisplayOn);
        mDisplay_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Runs on every change, including turning the switch off; without a master or
                // expert purchase, the switch cannot stay on.
                if (!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased())
                {
                    // Puts the switch back to off so the UI matches the false value stored next.
                    mDisplay_sw.setChecked(false);
                    mDisplayOn = false;
                    // Stores false even when the user tried to turn the switch on, so the
                    // preference stays off without a purchase.
                    mPrefs.edit().putBoolean("RouteExplorer_enabled", mDisplayOn).apply();
                    // Opens the purchase information screen so the user sees why the switch did
                    // not stay on.
                    startMasterInfo(v);
                } else
                {
                    mDisplayOn = isChecked;
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads of the same file in this process see the new
                    // value.
                    mPrefs.edit().putBoolean("RouteExplorer_enabled", mDisplayOn).apply();
                }
            }
        });

        //Hazard Distance
        mDistanceh_et = (EditText)v.findViewById(R.id.et_resetting_distanceh);
        mDistanceh_et.clearFocus();
        // Shows the stored hazard distance, or the MobileAppConstants default when none is saved,
        // as a number plus unit text styled by spannableStringForUnits.
        mDistanceh_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
        // Commits the value when the field loses focus, so typing and then tapping elsewhere still
        // saves without an editor action.
        mDistanceh_et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // Keeps only the text before the first space, so the unit suffix shown in the
                    // field is ignored; for example, "500" followed by a space and the unit
                    // becomes "500". An empty field stays empty and fails the check.
                    if (isNumber(mDistanceh_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistanceh_et.getText().toString();
                        // The fraction is dropped before any conversion, so 12.9 becomes 12; in
                        // feet mode the fraction is therefore lost in feet, not in meters.
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        // Any unit other than km is treated as feet and multiplied by 0.3048 into
                        // meters, the unit the value is stored in; for example, 500 becomes 152.4.
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        // The lower bound of 10 m holds in either unit mode. In feet mode, any
                        // whole number below 33 lands here, since 32 ft is 9.7536 m and 33 ft is
                        // 10.0584 m.
                        if (distance < 10)     //10 meter minimum
                        {
                            distance = 10f;
                        }
                        // The upper bound of 609.6 m is exactly 2000 ft; entering 2500 in feet
                        // mode gives 762 m, which is cut back to 609.6.
                        if (distance > 609.6f)   //2000 feet maximum
                        {
                            distance = 609.6f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetohazard", distance).apply();
                        // Reads the value back from preferences instead of reusing the local
                        // variable, so the field shows the normalized, clamped value exactly as
                        // stored.
                        mDistanceh_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        // Text that does not parse, such as an empty field or letters, is
                        // discarded and the field reverts to the stored value; nothing is written.
                        mDistanceh_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    }
                }
            }
        });

        // Applies the same parsing, conversion and clamping as the focus handler, triggered by the
        // keyboard's action key instead of focus loss.
        mDistanceh_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only these three IME actions are handled; any other action falls through to
                // return false.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    if (isNumber(mDistanceh_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistanceh_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }
                        if (distance < 10)     //10 meter minimum
                        {
                            distance = 10f;
                        }
                        if (distance > 609.6f)   //2000 feet maximum
                        {
                            distance = 609.6f;
                        }
                        Math.round(distance);

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetohazard", distance).apply();
                        mDistanceh_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistanceh_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetohazard", MobileAppConstants.PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                        // Returning true consumes the action after invalid input, so the
                        // keyboard's default behavior, such as moving focus, does not happen.
                        return true;
                    }
                }
                // Valid input and unhandled actions return false, so the default behavior runs:
                // Done hides the keyboard and Next moves focus. If focus moves, the focus handler
                // then parses the reformatted text once more.
                return false;
            }
        });

        //Anchorage Distance
        mDistancea_et = (EditText)v.findViewById(R.id.et_resetting_distancea);
        mDistancea_et.clearFocus();
        // The anchorage distance uses the same pattern as the hazard field but has a larger upper
        // bound, its own key and its own default.
        mDistancea_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
        mDistancea_et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    if (isNumber(mDistancea_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancea_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        if (distance < 10)      //10 meter minimum
                        {
                            distance = 10f;
                        }
                        // The upper bound of 6096 m is exactly 20000 ft; entering 25000 in feet
                        // mode gives 7620 m, which is clamped here.
                        if (distance > 6096.0f)   //20000 feet maximum
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetoanchorage", distance).apply();
                        mDistancea_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancea_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    }
                }
            }
        });

        // Keyboard-action counterpart of the anchorage focus handler, with the same 10 m to 6096 m
        // bounds.
        mDistancea_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    if (isNumber(mDistancea_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancea_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        if (distance < 10)     //10 meter minimum
                        {
                            distance = 10f;
                        }
                        if (distance > 6096.0f)   //20000 feet maximum
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetoanchorage", distance).apply();
                        mDistancea_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancea_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetoanchorage", MobileAppConstants.PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                        return true;
                    }
                }
                return false;
            }
        });

        //marina Fuel Distance
        mDistancemf_et = (EditText)v.findViewById(R.id.et_resetting_distancemf);
        mDistancemf_et.clearFocus();
        // The marina-with-fuel distance uses the same 10 m to 6096 m range as the anchorage field
        // but is stored under its own key.
        mDistancemf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
        mDistancemf_et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    if (isNumber(mDistancemf_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancemf_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        // This 10 m floor is applied after the feet conversion, so it is a meter
                        // bound in both unit modes.
                        if (distance < 10)      //Is 10 m !!!
                        {
                            distance = 10f;
                        }

                        if (distance > 6096.0f)
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetomarina", distance).apply();
                        mDistancemf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancemf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    }
                }
            }
        });

        mDistancemf_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Handles the same three keyboard actions as the other fields, with the same
                // return-value rules.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    if (isNumber(mDistancemf_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancemf_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        if (distance < 10)      //Is 10 m !!!
                        {
                            distance = 10f;
                        }

                        if (distance > 6096.0f)
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetomarina", distance).apply();
                        mDistancemf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancemf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarina", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                        return true;
                    }
                }
                return false;
            }
        });

        //marina NoFuel Distance
        mDistancemnf_et = (EditText)v.findViewById(R.id.et_resetting_distancemnf);
        mDistancemnf_et.clearFocus();
        // The marina-without-fuel distance also spans 10 m to 6096 m and is stored under a key
        // separate from the fuel marina value.
        mDistancemnf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
        mDistancemnf_et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    if (isNumber(mDistancemnf_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancemnf_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        if (distance < 10)      //Is 10 m !!!
                        {
                            distance = 10f;
                        }

                        if (distance > 6096.0f)
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetomarinanofuel", distance).apply();
                        mDistancemnf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancemnf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    }
                }
            }
        });

        mDistancemnf_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Keyboard-action counterpart of the no-fuel marina focus handler; invalid text
                // reverts and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)
                {
                    if (isNumber(mDistancemnf_et.getText().toString().replaceAll(" .*", "")))
                    {
                        String temp = mDistancemnf_et.getText().toString();
                        Float distance = (float)Math.floor(Float.parseFloat(temp.replaceAll(" .*", "")));
                        if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm)
                        {
                            distance = distance * 0.3048f;
                        }

                        if (distance < 10)      //Is 10 m !!!
                        {
                            distance = 10f;
                        }

                        if (distance > 6096.0f)
                        {
                            distance = 6096.0f;
                        }

                        mPrefs.edit().putFloat("routeexplorer_minimumdistancetomarinanofuel", distance).apply();
                        mDistancemnf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                    } else
                    {
                        mDistancemnf_et.setText(Utility.spannableStringForUnits(Utility.distanceStringNumber(mPrefs.getFloat("routeexplorer_minimumdistancetomarinanofuel", MobileAppConstants.PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT.floatValue())) + " " + Utility.distanceStringUnit(), getContext()));
                        return true;
                    }
                }
                return false;
            }
        });

        // The returned view becomes this fragment's root; the listeners above stay attached to its
        // children.
        return v;
    }


    /********************************************************************************************
     *  !!!! send Broadcast that RouteExplorer switch was changed !!!!
     ********************************************************************************************/
    @Override
    public void onPause()
    {
        // Sent on every pause, whether or not the switch changed, so receivers are notified each
        // time the panel is left or covered.
        super.onPause();
        //Send switchRE - Broadcast
        switchREAction();
    }


    /*******************************************************************************************/
/*      Remove this Fragment after the return-action (i.e. 'back' Button)                  */
/*******************************************************************************************/
    private void closeMyFragment(boolean finishActivity)
    {
        // commit() schedules the removal on the fragment manager rather than running it at once.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();      //Remove Fragment
        if (finishActivity)
        {
            // Reached only when called with true; the back button passes false.
            getActivity().finish();
        } else
        {
            // Pops the top back-stack entry so the screen beneath this panel returns.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /********************************************************
     * Start the Master Info Activity
     ********************************************************/
    private void startMasterInfo(View v)
    {
        // Stores the feature name as an extra on the hosting activity's own intent, returned by
        // getIntent, before handing the activity to GlobalSettingsFragment.startMasterInfo.
        Intent intent = getActivity().getIntent();
        intent.putExtra("com.ixvimex.MasterInfo.feature", "routeexplorer");
        GlobalSettingsFragment.startMasterInfo(getActivity());
    }

    /**
     * Returns true when Float.parseFloat accepts the string, which includes surrounding whitespace
     * and exponent forms such as "1e3"; an empty string is rejected.
     */
    private static boolean isNumber(String s)
    {
        try
        {
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e)
        {
            return false;
        }
    }

    /*******************************************************************************************/
/*      Send switchRE - Broadcast                                                                     */
/*******************************************************************************************/
    private void switchREAction()
    {
        // Receivers must register with LocalBroadcastManager for this exact action string,
        // spelling included; the intent carries only the action and no extras.
        Intent intent = new Intent("Gec_Event_RouteExplorerSwichChanged");
        // Delivered only within this app's process, to receivers registered through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
