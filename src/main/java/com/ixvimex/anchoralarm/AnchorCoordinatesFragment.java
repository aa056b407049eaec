/*
 * Lets the user view and edit the anchor position as decimal latitude and longitude text plus one
 * of two sets of scroll wheels, then hands the result to AnchorAlarmManager. A TabHost picks the
 * wheel layout. The "Second" tab splits each axis into degrees, minutes, seconds, a two-digit
 * fraction of seconds and a hemisphere letter. The "Minute" tab splits it into degrees, minutes,
 * four single digits after a dot and a hemisphere letter, and the choice is kept under the
 * "Seconds" preference key and read again at every branch. Edits flow both ways through the shared
 * mCurLat and mCurLong: committing a text field range-checks it and moves the active wheels, and a
 * settled wheel scroll rebuilds the position and rewrites the text fields and labels. The confirm
 * button turns mCurLat/mCurLong into the new anchor and pops the fragment, after which onPause
 * asks any AnchorSettingsFragment in the same manager to refresh.
 */
package com.ixvimex.anchoralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.support.Utility;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

//
//VERY IMPORTANT, IT'S NESSESSARY TO CONFIRM THE UPDATED POSITION IN ORDER TO APPLY CHANGES
//

public class  AnchorCoordinatesFragment extends Fragment
{
    public static final String EXTRA_TOUCHED_POINT = "com.ixvimex.Cooridnates.TouchedPoint";
    
    private static final String TAG = "AnchorCoordinatesFrag";

    /**
     * Decimal-degree text editors. Their text is what updateWheelsFromCoordinates and its Prime
     * twin parse, and both the wheel handlers and the editor listeners rewrite it.
     */
    private EditText mLatitudeField;
    private EditText mLongitudeField;

    /**
     * Wheels of the "Second" tab, one per component. Index 0 of each numeric wheel is the value 0,
     * so getCurrentItem() is the component value itself.
     */
    private WheelView mLatDegreesWheel;
    private WheelView mLatMinutesWheel;
    private WheelView mLatSecondsWheel;
    private WheelView mLatFractSecondsWheel;
    private WheelView mLatNSWheel;
    private WheelView mLongDegreesWheel;
    private WheelView mLongMinutesWheel;
    private WheelView mLongSecondsWheel;
    private WheelView mLongFractSecondsWheel;
    private WheelView mLongWEWheel;
    private ImageButton mConfirmButton;
    private ImageButton mBackButton;

    /**
     * Wheels of the "Minute" tab. Field names and view IDs do not pair up by meaning
     * (mLatMinutesWheelPrime is found by wheelLatSecondPrime), so what each wheel holds is fixed
     * by the menu array that initWheelsPrime gives it.
     */
    private WheelView mLatDegreesWheelPrime;
    private WheelView mLatMinutesWheelPrime;
    private WheelView mLatSecondsWheelPrime;
    private WheelView mLatFractSecondsWheelPrime;
    private WheelView mLatExtraPrimeOne;
    private WheelView mLatExtraPrimeTwo;
    private WheelView mLatNSWheelPrime;
    private WheelView mLongDegreesWheelPrime;
    private WheelView mLongMinutesWheelPrime;
    private WheelView mLongSecondsWheelPrime;
    private WheelView mLongFractSecondsWheelPrime;
    private WheelView mLongExtraPrimeOne;
    private WheelView mLongExtraPrimeTwo;
    private WheelView mLongWEWheelPrime;

    /**
     * Name row views; onCreateView hides both name rows on this screen.
     */
    private EditText m_et_name;
    private LinearLayout m_ll_name;
    private LinearLayout m_ll_namelabel;
    private TextView m_tv_title;
    private LinearLayout m_ll_coordinates;
    private LinearLayout m_ll_utm;

    private myGeoPoint mAnchorPosition;

    /**
     * Working position in decimal degrees, shared by every path. The editors and wheel handlers
     * write it, updateWheelsFromCoordinates(Prime) re-reads it from the text fields, and the
     * confirm button saves it. It holds 0 until onCreateView's first wheel sync parses the seeded
     * fields.
     */
    private double mCurLat;
    private double mCurLong;
    /**
     * Last accepted editor text. It is stashed when an editor gains focus and written back
     * whenever the new input is empty, unparsable or out of range.
     */
    private String mCurLatString;
    private String mCurLongString;
    /**
     * Point built by the confirm button and passed to the manager.
     */
    private myGeoPoint newAnchor;

    /**
     * Anchor read from the manager in onCreate. onCreateView replaces it with (0, 0) when the
     * manager returns null, and it only seeds the editors and labels.
     */
    private myGeoPoint existingAnchor;

    /**
     * Formatted labels under the editors. The active tab decides between the Utility.shortformat…
     * output and the …DegreeDecimalPrime output.
     */
    private TextView mLatitudeDegPrimeField;
    private TextView mLongitudeDegPrimeField;
    private LinearLayout secondLat;
    private LinearLayout secondLon;
    private LinearLayout primeLat;
    private LinearLayout primeLon;
    /**
     * Containers of the two wheel sets; the tab listener shows one and hides the other.
     */
    private LinearLayout mShortFormatDegreeLayout;
    private LinearLayout mDegreelayout;

    /**
     * True between onScrollingStarted and onScrollingFinished of any wheel. Both scroll listeners
     * share this one flag, so it does not tell which set is scrolling.
     */
    private boolean wheelScrolled = false;
    /**
     * Component buffers for the two wheel sets. The update-from-wheels methods fill their fields
     * in place, while updateWheelsFromCoordinates(Prime) replace the whole object with the one
     * Utility returns.
     */
    private Utility.splittedPosition mCurSplittedPosition = new Utility.splittedPosition();
    private Utility.splittedPositionPrime mCurSplittedPositionPrime = new Utility.splittedPositionPrime();
    /**
     * Label arrays for the wheels, built in initWheels and initWheelsPrime. An item's index is the
     * number the wheel reports, so index 7 of a seconds-fraction menu is ".07" and is read back as
     * 7.
     */
    private String[] wheelMenuLatDegrees;
    private String[] wheelMenuLatDegreesPrime;
    private String[] wheelMenuLatMinutes;
    private String[] wheelMenuLatMinutesPrime;
    private String[] wheelMenuLatSeconds;
    private String[] wheelMenuLatSecondsPrime;
    private String[] wheelMenuLatFractSeconds;
    private String[] wheelMenuLatFractSecondsPrime;
    private String[] wheelMenuLatPrimeExtraOne;
    private String[] wheelMenuLatPrimeExtraTwo;
    private String[] wheelMenuNS;
    private String[] wheelMenuNSPrime;

    private String[] wheelMenuLongDegrees;
    private String[] wheelMenuLongDegreesPrime;
    private String[] wheelMenuLongMinutes;
    private String[] wheelMenuLongMinutesPrime;
    private String[] wheelMenuLongSeconds;
    private String[] wheelMenuLongSecondsPrime;
    private String[] wheelMenuLongFractSeconds;
    private String[] wheelMenuLongFractSecondsPrime;
    private String[] wheelMenuLongPrimeExtraOne;
    private String[] wheelMenuLongPrimeExtraTwo;
    private String[] wheelMenuWE;
    private String[] wheelMenuWEPrime;
    /**
     * Manager from AnchorAlarmManager.get(); it supplies the current anchor in onCreate and
     * receives setAnchor on confirm.
     */
    private AnchorAlarmManager mAnchorManager;
    private TabHost mCoordinate;
    /**
     * Holds the "Seconds" key. Its value, "Second" or "Minute", equals a tab tag, and every check
     * falls back to "Second" when the key is missing.
     */
    private SharedPreferences mPrefs;
    /**
     * Colour resource IDs looked up by name in onCreate and used for the unselected tab titles;
     * getIdentifier returns 0 for a name it cannot find.
     */
    private int mColorButtonsResID;
    private int mColorTextResID;
    /**
     * Set only by the confirm button and reset on each onCreateView. onPause refreshes the
     * settings fragment only when it is true, so leaving through the back button changes nothing
     * outside this screen.
     */
    private boolean mConfirmedChanges;

    /**
     * Pops the activity's most recent back-stack entry. Both the back and the confirm buttons
     * leave through here, and the resulting pause runs onPause.
     */
    private void closeMyFragment()
    {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Sets up one wheel with the seconds-tab listeners: the given labels, four visible rows, the
     * info-coordinate background colour and item 90 preselected.
     */
    private void initWheel(WheelView wheel, String[] contents)
    {
        wheel.setViewAdapter(new ArrayWheelAdapter<>(getActivity(), contents));
        wheel.setVisibleItems(4);
        wheel.setCurrentItem(90);
        wheel.setBackgroundColor(getResources().getColor(R.color.celeste_info_coordinate));
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
    }

    /**
     * Finds the ten seconds-tab wheels in v and gives each its label array, row count, starting
     * item and the shared changedListener/scrolledListener. Latitude degrees run 0..69 and
     * longitude 0..179, matching the editors' open ranges (-70, 70) and (-180, 180). Every caller
     * runs updateWheelsFromCoordinates right after this, so the starting items set here last only
     * until that sync moves each wheel.
     */
    private void initWheels(View v)
    {
        mLatDegreesWheel = (WheelView) v.findViewById(R.id.wheelLatDegree);
        mLatMinutesWheel = (WheelView) v.findViewById(R.id.wheelLatPrime);
        mLatSecondsWheel = (WheelView) v.findViewById(R.id.wheelLatSeconds);
        mLatFractSecondsWheel = (WheelView) v.findViewById(R.id.wheelLatFractSeconds);
        mLatNSWheel = (WheelView) v.findViewById(R.id.wheelLatNS);
        mLongDegreesWheel = (WheelView) v.findViewById(R.id.wheelLongDegree);
        mLongMinutesWheel = (WheelView) v.findViewById(R.id.wheelLongPrime);
        mLongSecondsWheel = (WheelView) v.findViewById(R.id.wheelLongSeconds);
        mLongFractSecondsWheel = (WheelView) v.findViewById(R.id.wheelLongFractSeconds);
        mLongWEWheel = (WheelView) v.findViewById(R.id.wheelLongWE);

        // 70 entries give degrees 0..69; a latitude whose degree part is 70 or more has no item on
        // this wheel.
        wheelMenuLatDegrees = new String[70];
        for (int idx = 0; idx <= 69; idx++)
        {
            wheelMenuLatDegrees[idx] = idx + "\u00B0";
        }

        wheelMenuLatMinutes = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLatMinutes[idx] = idx + "'";
        }

        wheelMenuLatSeconds = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLatSeconds[idx] = idx + "''";
        }

        // Hundredths of a second. Indexes below 10 get a leading zero, so index 5 reads ".05" and
        // index 50 reads ".50", and the label always equals the two-digit fraction the index
        // stands for.
        wheelMenuLatFractSeconds = new String[100];
        for (int idx = 0; idx <= 99; idx++)
        {
            if (idx < 10)
            {
                wheelMenuLatFractSeconds[idx] = ".0" + idx;
            }
            else
            {
                wheelMenuLatFractSeconds[idx] = "." + idx;
            }
        }

        // Index 0 is N and index 1 is S. updateCoordinatesFromWheels and
        // updateWheelsFromCoordinates use the same mapping.
        wheelMenuNS = new String[2];
        wheelMenuNS[0] = "N";
        wheelMenuNS[1] = "S";

        wheelMenuLongDegrees = new String[180];
        for (int idx = 0; idx <= 179; idx++)
        {
            wheelMenuLongDegrees[idx] = idx + "\u00B0";
        }

        wheelMenuLongMinutes = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLongMinutes[idx] = idx + "'";
        }

        wheelMenuLongSeconds = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLongSeconds[idx] = idx + "''";
        }

        wheelMenuLongFractSeconds = new String[100];
        for (int idx = 0; idx <= 99; idx++)
        {
            if (idx < 10)
            {
                wheelMenuLongFractSeconds[idx] = ".0" + idx;
            }
            else
            {
                wheelMenuLongFractSeconds[idx] = "." + idx;
            }
        }

        // West sits at index 0. Both conversion methods map 0 to 'W' and any other index to 'E',
        // so reordering this menu would flip the hemisphere.
        wheelMenuWE = new String[2];
        wheelMenuWE[0] = "W";
        wheelMenuWE[1] = "E";

        // Numeric wheels show four rows at once. The two direction wheels show two because their
        // menus hold only two items.
        mLatDegreesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatDegrees));
        mLatDegreesWheel.setVisibleItems(4);
        mLatDegreesWheel.setCurrentItem(43);
        mLatDegreesWheel.addChangingListener(changedListener);
        mLatDegreesWheel.addScrollingListener(scrolledListener);

        mLatMinutesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatMinutes));
        mLatMinutesWheel.setVisibleItems(4);
        mLatMinutesWheel.setCurrentItem(10);
        mLatMinutesWheel.addChangingListener(changedListener);
        mLatMinutesWheel.addScrollingListener(scrolledListener);

        mLatSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatSeconds));
        mLatSecondsWheel.setVisibleItems(4);
        mLatSecondsWheel.setCurrentItem(9);
        mLatSecondsWheel.addChangingListener(changedListener);
        mLatSecondsWheel.addScrollingListener(scrolledListener);

        mLatFractSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatFractSeconds));
        mLatFractSecondsWheel.setVisibleItems(4);
        mLatFractSecondsWheel.setCurrentItem(0);
        mLatFractSecondsWheel.addChangingListener(changedListener);
        mLatFractSecondsWheel.addScrollingListener(scrolledListener);

        mLatNSWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuNS));
        mLatNSWheel.setVisibleItems(2);
        mLatNSWheel.setCurrentItem(0);
        mLatNSWheel.addChangingListener(changedListener);
        mLatNSWheel.addScrollingListener(scrolledListener);

        mLongDegreesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongDegrees));
        mLongDegreesWheel.setVisibleItems(4);
        mLongDegreesWheel.setCurrentItem(10);
        mLongDegreesWheel.addChangingListener(changedListener);
        mLongDegreesWheel.addScrollingListener(scrolledListener);

        mLongMinutesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongMinutes));
        mLongMinutesWheel.setVisibleItems(4);
        mLongMinutesWheel.setCurrentItem(1);
        mLongMinutesWheel.addChangingListener(changedListener);
        mLongMinutesWheel.addScrollingListener(scrolledListener);

        mLongSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongSeconds));
        mLongSecondsWheel.setVisibleItems(4);
        mLongSecondsWheel.setCurrentItem(9);
        mLongSecondsWheel.addChangingListener(changedListener);
        mLongSecondsWheel.addScrollingListener(scrolledListener);

        mLongFractSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongFractSeconds));
        mLongFractSecondsWheel.setVisibleItems(4);
        mLongFractSecondsWheel.setCurrentItem(0);
        mLongFractSecondsWheel.addChangingListener(changedListener);
        mLongFractSecondsWheel.addScrollingListener(scrolledListener);

        mLongWEWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuWE));
        mLongWEWheel.setVisibleItems(2);
        mLongWEWheel.setCurrentItem(0);
        mLongWEWheel.addChangingListener(changedListener);
        mLongWEWheel.addScrollingListener(scrolledListener);
    }

    /**
     * Finds the fourteen minute-tab wheels and fills their menus in this order: degrees, minutes,
     * four single-digit wheels and a hemisphere wheel. The first digit wheel carries the dot, so
     * wheels at 12', .3, 4, 5, 6 display as 12' .3456. Each wheel starts at item 0 and gets
     * changedListenerPrime/scrolledListenerPrime, and callers follow with
     * updateWheelsFromCoordinatesPrime.
     */
    private void initWheelsPrime(View v)
    {
        mLatDegreesWheelPrime = (WheelView) v.findViewById(R.id.wheelLatDegreePrime);
        mLatMinutesWheelPrime = (WheelView) v.findViewById(R.id.wheelLatSecondPrime);
        mLatSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLatMinutePrime);
        mLatExtraPrimeOne = (WheelView) v.findViewById(R.id.wheelLatExtraPrimeOne);
        mLatExtraPrimeTwo = (WheelView) v.findViewById(R.id.wheelLatExtraPrimeTwo);
        mLatFractSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLatFractPrimeLat);
        mLatNSWheelPrime = (WheelView) v.findViewById(R.id.wheelLatNSPrime);
        mLongDegreesWheelPrime = (WheelView) v.findViewById(R.id.wheelLongDegreePrime);
        mLongMinutesWheelPrime = (WheelView) v.findViewById(R.id.wheelLongPrimeLat);
        mLongSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLongSecondPrime);
        mLongExtraPrimeOne = (WheelView) v.findViewById(R.id.wheelLongFractExtraOnePrime);
        mLongExtraPrimeTwo = (WheelView) v.findViewById(R.id.wheelLongFractExtraTwoPrime);
        mLongFractSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLongFractMinutePrime);
        mLongWEWheelPrime = (WheelView) v.findViewById(R.id.wheelLongWEPrime);

        wheelMenuLatDegreesPrime = new String[70];
        for (int idx = 0; idx <= 69; idx++)
        {
            wheelMenuLatDegreesPrime[idx] = "" + idx + "\u00B0";
        }

        wheelMenuLatMinutesPrime = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLatMinutesPrime[idx] = "" + idx + "'";
        }

        // Only this first decimal menu carries the dot (".0" to ".9"). The next three menus show
        // bare digits, so together the four wheels spell a four-digit fraction after the minutes
        // wheel.
        wheelMenuLatSecondsPrime = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLatSecondsPrime[idx] = "." + idx + "";
        }

        wheelMenuLatFractSecondsPrime = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLatFractSecondsPrime[idx] = "" + idx;
        }

        wheelMenuLatPrimeExtraOne = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLatPrimeExtraOne[idx] = "" + idx;
        }

        wheelMenuLatPrimeExtraTwo = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLatPrimeExtraTwo[idx] = "" + idx;
        }

        wheelMenuNSPrime = new String[2];
        wheelMenuNSPrime[0] = "N";
        wheelMenuNSPrime[1] = "S";

        wheelMenuLongDegreesPrime = new String[180];
        for (int idx = 0; idx <= 179; idx++)
        {
            wheelMenuLongDegreesPrime[idx] = "" + idx + "\u00B0";
        }

        wheelMenuLongMinutesPrime = new String[60];
        for (int idx = 0; idx <= 59; idx++)
        {
            wheelMenuLongMinutesPrime[idx] = "" + idx + "'";
        }

        wheelMenuLongSecondsPrime = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLongSecondsPrime[idx] = "." + idx + "";
        }

        wheelMenuLongFractSecondsPrime = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLongFractSecondsPrime[idx] = String.valueOf(idx);
        }

        wheelMenuLongPrimeExtraOne = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLongPrimeExtraOne[idx] = String.valueOf(idx);
        }

        wheelMenuLongPrimeExtraTwo = new String[10];
        for (int idx = 0; idx <= 9; idx++)
        {
            wheelMenuLongPrimeExtraTwo[idx] = String.valueOf(idx);
        }

        // Hemisphere labels come from string resources here, but the index mapping stays the same
        // as on the seconds tab: 0 is 'W' and 1 is 'E'.
        wheelMenuWEPrime = new String[2];
        wheelMenuWEPrime[0] = getString(R.string.west_short);
        wheelMenuWEPrime[1] = getString(R.string.east_short);

        mLatDegreesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatDegreesPrime));
        mLatDegreesWheelPrime.setVisibleItems(4);
        mLatDegreesWheelPrime.setCurrentItem(0);
        mLatDegreesWheelPrime.addChangingListener(changedListenerPrime);
        mLatDegreesWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLatMinutesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatMinutesPrime));
        mLatMinutesWheelPrime.setVisibleItems(4);
        mLatMinutesWheelPrime.setCurrentItem(0);
        mLatMinutesWheelPrime.addChangingListener(changedListenerPrime);
        mLatMinutesWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLatSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatSecondsPrime));
        mLatSecondsWheelPrime.setVisibleItems(4);
        mLatSecondsWheelPrime.setCurrentItem(0);
        mLatSecondsWheelPrime.addChangingListener(changedListenerPrime);
        mLatSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLatFractSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatFractSecondsPrime));
        mLatFractSecondsWheelPrime.setVisibleItems(4);
        mLatFractSecondsWheelPrime.setCurrentItem(0);
        mLatFractSecondsWheelPrime.addChangingListener(changedListenerPrime);
        mLatFractSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLatExtraPrimeOne.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatPrimeExtraOne));
        mLatExtraPrimeOne.setVisibleItems(4);
        mLatExtraPrimeOne.setCurrentItem(0);
        mLatExtraPrimeOne.addChangingListener(changedListenerPrime);
        mLatExtraPrimeOne.addScrollingListener(scrolledListenerPrime);

        mLatExtraPrimeTwo.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLatPrimeExtraTwo));
        mLatExtraPrimeTwo.setVisibleItems(4);
        mLatExtraPrimeTwo.setCurrentItem(0);
        mLatExtraPrimeTwo.addChangingListener(changedListenerPrime);
        mLatExtraPrimeTwo.addScrollingListener(scrolledListenerPrime);

        mLatNSWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuNSPrime));
        mLatNSWheelPrime.setVisibleItems(2);
        mLatNSWheelPrime.setCurrentItem(0);
        mLatNSWheelPrime.addChangingListener(changedListenerPrime);
        mLatNSWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLongDegreesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongDegreesPrime));
        mLongDegreesWheelPrime.setVisibleItems(4);
        mLongDegreesWheelPrime.setCurrentItem(0);
        mLongDegreesWheelPrime.addChangingListener(changedListenerPrime);
        mLongDegreesWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLongMinutesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongMinutesPrime));
        mLongMinutesWheelPrime.setVisibleItems(4);
        mLongMinutesWheelPrime.setCurrentItem(0);
        mLongMinutesWheelPrime.addChangingListener(changedListenerPrime);
        mLongMinutesWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLongSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongSecondsPrime));
        mLongSecondsWheelPrime.setVisibleItems(4);
        mLongSecondsWheelPrime.setCurrentItem(0);
        mLongSecondsWheelPrime.addChangingListener(changedListenerPrime);
        mLongSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLongFractSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongFractSecondsPrime));
        mLongFractSecondsWheelPrime.setVisibleItems(4);
        mLongFractSecondsWheelPrime.setCurrentItem(0);
        mLongFractSecondsWheelPrime.addChangingListener(changedListenerPrime);
        mLongFractSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

        mLongExtraPrimeOne.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongPrimeExtraOne));
        mLongExtraPrimeOne.setVisibleItems(4);
        mLongExtraPrimeOne.setCurrentItem(0);
        mLongExtraPrimeOne.addChangingListener(changedListenerPrime);
        mLongExtraPrimeOne.addScrollingListener(scrolledListenerPrime);

        mLongExtraPrimeTwo.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuLongPrimeExtraTwo));
        mLongExtraPrimeTwo.setVisibleItems(4);
        mLongExtraPrimeTwo.setCurrentItem(0);
        mLongExtraPrimeTwo.addChangingListener(changedListenerPrime);
        mLongExtraPrimeTwo.addScrollingListener(scrolledListenerPrime);
        mLongWEWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuWEPrime));
        mLongWEWheelPrime.setVisibleItems(2);
        mLongWEWheelPrime.setCurrentItem(0);
        mLongWEWheelPrime.addChangingListener(changedListenerPrime);
        mLongWEWheelPrime.addScrollingListener(scrolledListenerPrime);
    }

    /**
     * Wheels-to-position direction for the seconds tab. It reads every wheel into
     * mCurSplittedPosition, converts it with Utility.makeLatLonFromComponents and stores the
     * result in mCurLat/mCurLong, so the confirm button saves what the wheels show. Its only
     * caller is scrolledListener's onScrollingFinished.
     */
    private void updateCoordinatesFromWheels()
    {
        mCurSplittedPosition.LatDegrees = mLatDegreesWheel.getCurrentItem();
        mCurSplittedPosition.LatMinutes = mLatMinutesWheel.getCurrentItem();
        mCurSplittedPosition.LatSeconds = mLatSecondsWheel.getCurrentItem();
        mCurSplittedPosition.LatCents = mLatFractSecondsWheel.getCurrentItem();
        // Any index other than 0 counts as south; the menu holds only 0 and 1.
        if (mLatNSWheel.getCurrentItem() == 0)
        {
            mCurSplittedPosition.LatDirection = 'N';
        }
        else
        {
            mCurSplittedPosition.LatDirection = 'S';
        }

        mCurSplittedPosition.LongDegrees = mLongDegreesWheel.getCurrentItem();
        mCurSplittedPosition.LongMinutes = mLongMinutesWheel.getCurrentItem();
        mCurSplittedPosition.LongSeconds = mLongSecondsWheel.getCurrentItem();
        mCurSplittedPosition.LongCents = mLongFractSecondsWheel.getCurrentItem();
        if (mLongWEWheel.getCurrentItem() == 0)
        {
            mCurSplittedPosition.LongDirection = 'W';
        }
        else
        {
            mCurSplittedPosition.LongDirection = 'E';
        }

        myGeoPoint mCurGeoPoint = Utility.makeLatLonFromComponents(mCurSplittedPosition);
        mCurLat = mCurGeoPoint.getLatitude();
        mCurLong = mCurGeoPoint.getLongitude();

        // The fields are written with %.6f, which always gives six decimals in the default locale
        // (43.5 becomes "43.500000"). The editors use #.######, which drops trailing zeros
        // ("43.5"), and the DecimalFormat parse in updateWheelsFromCoordinates reads either form.
        mLatitudeField.setText(String.format("%.6f", mCurLat));
        mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
        mLongitudeField.setText(String.format("%.6f", mCurLong));
        mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
    }

    /**
     * Minute-tab counterpart. The minutes wheel and the four digit wheels go into LatMinutesPrime
     * and LatDecimal1Prime to LatDecimal4Prime in display order, and
     * Utility.makeLatLonFromComponentsPrime gives the point. The labels use the DegreeDecimalPrime
     * formatters instead of the short form.
     */
    private void updateCoordinatesFromWheelsPrime()
    {
        mCurSplittedPositionPrime.LatDegreesPrime = mLatDegreesWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LatMinutesPrime = mLatMinutesWheelPrime.getCurrentItem();
        // mLatSecondsWheelPrime holds the first digit after the dot and mLatFractSecondsWheelPrime
        // the second; extra wheels one and two give the third and fourth.
        mCurSplittedPositionPrime.LatDecimal1Prime = mLatSecondsWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LatDecimal2Prime = mLatFractSecondsWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LatDecimal3Prime = mLatExtraPrimeOne.getCurrentItem();
        mCurSplittedPositionPrime.LatDecimal4Prime = mLatExtraPrimeTwo.getCurrentItem();
        if (mLatNSWheelPrime.getCurrentItem() == 0)
        {
            mCurSplittedPositionPrime.LatDirectionPrime = 'N';
        }
        else
        {
            mCurSplittedPositionPrime.LatDirectionPrime = 'S';
        }

        mCurSplittedPositionPrime.LongDegreesPrime = mLongDegreesWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LongMinutesPrime = mLongMinutesWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LongDecimal1Prime = mLongSecondsWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LongDecimal2Prime = mLongFractSecondsWheelPrime.getCurrentItem();
        mCurSplittedPositionPrime.LongDecimal3Prime = mLongExtraPrimeOne.getCurrentItem();
        mCurSplittedPositionPrime.LongDecimal4Prime = mLongExtraPrimeTwo.getCurrentItem();
        if (mLongWEWheelPrime.getCurrentItem() == 0)
        {
            mCurSplittedPositionPrime.LongDirectionPrime = 'W';
        }
        else
        {
            mCurSplittedPositionPrime.LongDirectionPrime = 'E';
        }

        myGeoPoint mCurGeoPoint = Utility.makeLatLonFromComponentsPrime(mCurSplittedPositionPrime);
        mCurLat = mCurGeoPoint.getLatitude();
        mCurLong = mCurGeoPoint.getLongitude();

        mLatitudeField.setText(String.format("%.6f", mCurLat));
        mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
        mLongitudeField.setText(String.format("%.6f", mCurLong));
        mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
    }

    /**
     * Scroll listener of every seconds-tab wheel. The flag rises when a drag or fling starts, and
     * the whole position is recomputed only when the wheel settles, so one scroll gives one
     * rewrite of the text fields however many items it passes.
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener()
    {
        public void onScrollingStarted(WheelView wheel)
        {
            Log.d(TAG, "onScrollingStarted, wheelScrolled = " + wheelScrolled);
            wheelScrolled = true;
        }

        public void onScrollingFinished(WheelView wheel)
        {
            wheelScrolled = false;
            Log.d(TAG, "onScroolling Finished, wheelScrolled = " + wheelScrolled);
            updateCoordinatesFromWheels();
        }
    };

    /**
     * Change listener of the seconds-tab wheels; it logs each item change together with the
     * current scroll flag.
     */
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener()
    {
        public void onChanged(WheelView wheel, int oldValue, int newValue)
        {
            Log.d(TAG, "onChanged, wheelScrolled = " + wheelScrolled);
            if (!wheelScrolled)
            {
            }
        }
    };

    /**
     * Same scroll handling for the minute-tab wheels, ending in updateCoordinatesFromWheelsPrime.
     * It shares wheelScrolled with scrolledListener.
     */
    OnWheelScrollListener scrolledListenerPrime = new OnWheelScrollListener()
    {
        public void onScrollingStarted(WheelView wheel)
        {
            Log.d(TAG, "onScrollingStarted, wheelScrolled = " + wheelScrolled);
            wheelScrolled = true;
        }

        public void onScrollingFinished(WheelView wheel)
        {
            wheelScrolled = false;
            Log.d(TAG, "onScroolling Finished, wheelScrolled = " + wheelScrolled);
            updateCoordinatesFromWheelsPrime();
        }
    };

    /**
     * Change listener of the minute-tab wheels; it logs each change with the scroll flag.
     */
    private final OnWheelChangedListener changedListenerPrime = new OnWheelChangedListener()
    {
        public void onChanged(WheelView wheel, int oldValue, int newValue)
        {
            Log.d(TAG, "onChanged, wheelScrolled = " + wheelScrolled);
            if (!wheelScrolled)
            {
            }
        }
    };

    private void updateStatus()
    {

    }

    /**
     * Text-to-wheels direction for the seconds tab. It parses both editors with #.###### in the
     * default locale, splits the point with Utility.splitLatLonInComponents and moves each wheel
     * to the matching index. initWheels must have run first, because every seconds-tab wheel field
     * is dereferenced here.
     */
    private void updateWheelsFromCoordinates()
    {
        DecimalFormat dfOut = new DecimalFormat("#.######");
        try
        {
            // DecimalFormat.parse reads the longest valid leading number, so "12.5x" yields 12.5.
            // An empty or non-numeric field throws ParseException, which is only printed, and
            // mCurLat keeps its earlier value.
            mCurLat = dfOut.parse(mLatitudeField.getText().toString()).doubleValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        try
        {
            mCurLong = dfOut.parse(mLongitudeField.getText().toString()).doubleValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The old component object is replaced rather than updated; the Prime split is left as it
        // was.
        mCurSplittedPosition = Utility.splitLatLonInComponents(new myGeoPoint(mCurLat, mCurLong));

        mLatDegreesWheel.setCurrentItem(mCurSplittedPosition.LatDegrees);
        mLatMinutesWheel.setCurrentItem(mCurSplittedPosition.LatMinutes);
        mLatSecondsWheel.setCurrentItem(mCurSplittedPosition.LatSeconds);
        mLatFractSecondsWheel.setCurrentItem(mCurSplittedPosition.LatCents);
        // Any direction other than 'N' selects S (index 1); likewise below, anything other than
        // 'W' selects E.
        if (mCurSplittedPosition.LatDirection == 'N')
        {
            mLatNSWheel.setCurrentItem(0);
        }
        else
        {
            mLatNSWheel.setCurrentItem(1);
        }

        mLongDegreesWheel.setCurrentItem(mCurSplittedPosition.LongDegrees);
        mLongMinutesWheel.setCurrentItem(mCurSplittedPosition.LongMinutes);
        mLongSecondsWheel.setCurrentItem(mCurSplittedPosition.LongSeconds);
        mLongFractSecondsWheel.setCurrentItem(mCurSplittedPosition.LongCents);
        if (mCurSplittedPosition.LongDirection == 'W')
        {
            mLongWEWheel.setCurrentItem(0);
        }
        else
        {
            mLongWEWheel.setCurrentItem(1);
        }
    }

    /**
     * Minute-tab twin of updateWheelsFromCoordinates, splitting with splitLatLonInComponentsPrime.
     * initWheelsPrime must have found the fourteen minute-tab wheels first.
     */
    private void updateWheelsFromCoordinatesPrime()
    {
        DecimalFormat dfOut = new DecimalFormat("#.######");
        try
        {
            // Same parse rule as the seconds version: on ParseException the previous mCurLat
            // stays.
            mCurLat = dfOut.parse(mLatitudeField.getText().toString()).doubleValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        try
        {
            mCurLong = dfOut.parse(mLongitudeField.getText().toString()).doubleValue();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        mCurSplittedPositionPrime = Utility.splitLatLonInComponentsPrime(new myGeoPoint(mCurLat, mCurLong));

        // Each component is an index into its menu. The four decimal components go, in order, to
        // the dot wheel, the second digit wheel and the two extra wheels.
        mLatDegreesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDegreesPrime);
        mLatMinutesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatMinutesPrime);
        mLatSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDecimal1Prime);
        mLatFractSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDecimal2Prime);
        mLatExtraPrimeOne.setCurrentItem(mCurSplittedPositionPrime.LatDecimal3Prime);
        mLatExtraPrimeTwo.setCurrentItem(mCurSplittedPositionPrime.LatDecimal4Prime);
        if (mCurSplittedPositionPrime.LatDirectionPrime == 'N')
        {
            mLatNSWheelPrime.setCurrentItem(0);
        }
        else
        {
            mLatNSWheelPrime.setCurrentItem(1);
        }

        mLongDegreesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDegreesPrime);
        mLongMinutesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongMinutesPrime);
        mLongSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDecimal1Prime);
        mLongFractSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDecimal2Prime);
        mLongExtraPrimeOne.setCurrentItem(mCurSplittedPositionPrime.LongDecimal3Prime);
        mLongExtraPrimeTwo.setCurrentItem(mCurSplittedPositionPrime.LongDecimal4Prime);
        if (mCurSplittedPositionPrime.LongDirectionPrime == 'W')
        {
            mLongWEWheelPrime.setCurrentItem(0);
        }
        else
        {
            mLongWEWheelPrime.setCurrentItem(1);
        }
    }

    /**
     * Runs before the view exists. It opens the app's private preference file, takes the manager
     * and its current anchor (possibly null, handled in onCreateView) and resolves the two colour
     * IDs by name for the tab styling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mAnchorManager = AnchorAlarmManager.get();
        existingAnchor = mAnchorManager.anchorPos();
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        mColorTextResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());
    }

    /**
     * Builds the screen in an order that matters. The latitude editor and labels are seeded from
     * existingAnchor, the tabs are created and the saved tab selected before the tab listener is
     * attached, and the longitude editor is found and seeded. Only then are the active wheels
     * built and synced from both editors, because the sync reads mLongitudeField and would fail
     * before it is assigned. The confirm button is wired last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.marker_coordinate, container, false);

        // Reset on every view creation, so a confirm from an earlier view does not trigger a
        // refresh on the next pause.
        mConfirmedChanges = false;
        mBackButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerCoordinatesBack);
        // Leaves without touching the anchor; mConfirmedChanges stays false, so onPause does
        // nothing extra.
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeMyFragment();
            }
        });

        m_et_name = (EditText) v.findViewById(R.id.et_MarkerCoordinatesName);
        m_ll_name = (LinearLayout) v.findViewById(R.id.ll_MarkerCoordinatesName);
        m_ll_namelabel = (LinearLayout) v.findViewById(R.id.ll_MarkerCoordinatesNameLabel);
        m_tv_title = (TextView) v.findViewById(R.id.tv_MarkerCoordinatesName);
        // Both name rows are hidden; this screen edits only coordinates.
        m_ll_namelabel.setVisibility(View.GONE);
        m_ll_name.setVisibility(View.GONE);

        // The manager may report no anchor, so (0, 0) is used and the formatting calls below never
        // receive null.
        if (existingAnchor == null)
        {
            existingAnchor = new myGeoPoint(0, 0);
        }

        mLatitudeField = (EditText) v.findViewById(R.id.editTextMarkerCoordinatesLatitude);
        // #.###### keeps at most six decimals and no trailing zeros, so 12.3 shows as "12.3" and 0
        // as "0". The same df formats the longitude further down.
        DecimalFormat df = new DecimalFormat("#.######");

        String sLat = df.format(existingAnchor.getLatitude());

        mLatitudeField.setText(sLat);

        m_ll_utm = (LinearLayout) v.findViewById(R.id.ll_utm);
        m_ll_utm.setVisibility(View.GONE);

        secondLat = (LinearLayout) v.findViewById(R.id.second_latitude);
        secondLon = (LinearLayout) v.findViewById(R.id.second_longitude);
        primeLat = (LinearLayout) v.findViewById(R.id.prime_latitude);
        primeLon = (LinearLayout) v.findViewById(R.id.prime_longitude);
        mShortFormatDegreeLayout = (LinearLayout) v.findViewById(R.id.ll_short_format_degree);
        mDegreelayout = (LinearLayout) v.findViewById(R.id.ll_format_degree);

        mLatitudeDegPrimeField = (TextView) v.findViewById(R.id.tvMarkerCoordinatesLatitude);
        mLongitudeDegPrimeField = (TextView) v.findViewById(R.id.tvMarkerCoordinatesLongitude);

        // Labels are first filled with the decimal-prime format and then set again by the
        // preference branch below. Both are rebuilt once more from mCurLat/mCurLong after the
        // first wheel sync.
        mLatitudeDegPrimeField.setText(
                Utility.formatCoordinateLatitudeDegreeDecimalPrime(existingAnchor.getLatitude()));
        mLongitudeDegPrimeField.setText(
                Utility.formatCoordinateLongitudeDegreeDecimalPrime(existingAnchor.getLongitude()));

        // The value "Second", also the default when unset, selects the short format. Any other
        // value selects the decimal-prime format and shows the prime rows.
        if (mPrefs.getString("Seconds","Second").equals("Second"))
        {
            mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(existingAnchor.getLatitude()));
            mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(existingAnchor.getLongitude()));
        }
        else
        {
            mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(existingAnchor.getLatitude()));
            mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(existingAnchor.getLongitude()));
            primeLat.setVisibility(View.VISIBLE);
            primeLon.setVisibility(View.VISIBLE);
        }

        // Focus gain stashes the current text in mCurLatString and clears the field for fresh
        // typing. Focus loss validates what was typed and syncs the active wheel set. Because the
        // field is cleared on entry, leaving it empty puts the stashed text back rather than
        // keeping an empty value.
        mLatitudeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mCurLatString = mLatitudeField.getText().toString();
                    mLatitudeField.setText("");
                }
                if (!hasFocus)
                {
                    if (mLatitudeField.getText().toString().length() > 0)
                    {
                        // NaN marks a failed parse. Both range comparisons below are false for
                        // NaN, so a bad entry falls to the else branch, which restores the stashed
                        // text after the toast.
                        double mCurLat1 = Double.NaN;
                        try
                        {
                            // Commas are turned into dots before Float.parseFloat, so "43,25" is
                            // read as 43.25.
                            mCurLat1 = Float.parseFloat(mLatitudeField.getText().toString().replace(",", "."));
                        }
                        catch (NumberFormatException e)
                        {
                            Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_LONG).show();
                        }
                        // Strict bounds: 69.99 is accepted, but 70 and -70 are not, because the
                        // degree wheels hold only 0 to 69. A rejected value leaves mCurLat
                        // unchanged and puts back the last accepted text.
                        if (mCurLat1 > -70 && mCurLat1 < 70)
                        {
                            mCurLat = mCurLat1;
                            // The accepted value is reformatted with #.######, so the field and
                            // the stash hold the same normalized text; "43.2500" becomes "43.25".
                            DecimalFormat dfOut = new DecimalFormat("#.######");
                            mCurLatString = dfOut.format(mCurLat);
                            mLatitudeField.setText(mCurLatString);
                            if (mPrefs.getString("Seconds","Second").equals("Second"))
                            {
                                mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
                            }
                            else
                            {
                                mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
                            }
                        }
                        else
                        {
                            mLatitudeField.setText(mCurLatString);
                        }
                    }
                    else
                    {
                        mLatitudeField.setText(mCurLatString);
                    }

                    // Runs for every outcome, accepted or not, so the wheels of the active tab
                    // always match the text now in both fields.
                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                }
            }
        });

        // Done, Next and Go run the same checks as losing focus. Send is only consumed, and
        // IME_NULL (hardware Enter) runs the same checks before the wheels are moved.
        mLatitudeField.setOnEditorActionListener(new OnEditorActionListener()
        {
            // Returns true for Send, Done, Next, Go and IME_NULL, which reports the action as
            // consumed, and false for any other action. Unlike the focus path, it does not stash
            // the text first, so a rejected value is replaced by the mCurLatString saved when the
            // field gained focus.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                Log.i(TAG, "onEditorAction" + actionId);
                boolean handled = false;
                // Send is consumed without checking or syncing anything.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    handled = true;
                }

                // Same validation as focus loss. For IME_NULL this block runs and then the block
                // below syncs the wheels again from the text just written, which lands on the same
                // items.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL)
                {
                    Log.i(TAG, "onEditorAction Latitude : Here I would call update wheels");
                    if (mLatitudeField.getText().toString().length() > 0)
                    {
                        double mCurLat1 = Double.NaN;
                        try
                        {
                            mCurLat1 = Float.parseFloat(mLatitudeField.getText().toString().replace(",", "."));
                        }
                        catch (NumberFormatException e)
                        {
                            Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_LONG).show();
                        }
                        // Same open range (-70, 70) as the focus path; NaN from a failed parse
                        // also falls through to the restore branch.
                        if (mCurLat1 > -70 && mCurLat1 < 70)
                        {
                            mCurLat = mCurLat1;
                            DecimalFormat dfOut = new DecimalFormat("#.######");
                            mCurLatString = dfOut.format(mCurLat);
                            mLatitudeField.setText(mCurLatString);
                            if (mPrefs.getString("Seconds","Second").equals("Second"))
                            {
                                mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
                            }
                            else
                            {
                                mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
                            }
                        }
                        else
                        {
                            mLatitudeField.setText(mCurLatString);
                        }
                    }
                    else
                    {
                        mLatitudeField.setText(mCurLatString);
                    }

                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                    handled = true;
                }

                // IME_NULL reaches this block after the one above.
                if (actionId == EditorInfo.IME_NULL)
                {
                    Log.i(TAG, "onEditorAction Latitude: Here I would call update wheels");
                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // setup() must be called before addTab when a TabHost is found by ID rather than hosted by
        // a TabActivity.
        mCoordinate = (TabHost) v.findViewById(R.id.coordinate_tab);
        mCoordinate.setup();

        // Tab tags equal the preference values "Second" and "Minute", so the stored value can
        // select a tab by tag, and tab index 0 always means "Second".
        TabHost.TabSpec secondS = mCoordinate.newTabSpec("Second");
        secondS.setContent(R.id.secondTab);
        secondS.setIndicator(getString(R.string.coordinates_second));
        mCoordinate.addTab(secondS);

        TabHost.TabSpec minuteS = mCoordinate.newTabSpec("Minute");
        minuteS.setContent(R.id.minuteTab);
        minuteS.setIndicator(getString(R.string.coordinates_minute));
        mCoordinate.addTab(minuteS);

        // The tab is selected before the change listener is attached, so restoring the saved tab
        // does not run onTabChanged while mLongitudeField is still unassigned.
        mCoordinate.setCurrentTabByTag(mPrefs.getString("Seconds","Second"));

        // Every tab title gets the resolved text colour, a compact size, mixed case and a single
        // line, and each tab view loses its padding.
        for (int i = 0; i < mCoordinate.getTabWidget().getChildCount(); i++)
        {
            mCoordinate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            mCoordinate.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView title = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            title.setTextColor(getResources().getColor(mColorTextResID, null));
            title.setTextSize(12);
            title.setAllCaps(false);
            title.setMaxLines(1);
        }

        // The selected tab's title is then switched to white.
        mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView title1 = (TextView) mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).findViewById(android.R.id.title);
        title1.setTextColor(Color.WHITE);
        title1.setTextSize(12);
        title1.setAllCaps(false);
        title1.setMaxLines(1);

        // On a switch, the new choice is saved under the "Seconds" key, the labels are rebuilt
        // from mCurLat/mCurLong, the other layout is hidden, and the chosen wheel set is built and
        // synced from the text fields. Here v is the inflated root captured from onCreateView.
        // initWheels and initWheelsPrime run on every switch, so they must stay safe to call more
        // than once.
        mCoordinate.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // Read after the switch, so this is the index of the newly selected tab; it picks
                // the white title and the branch below.
                int existingTabPosition = mCoordinate.getCurrentTab();
                for (int i = 0; i < mCoordinate.getTabWidget().getChildCount(); i++)
                {
                    mCoordinate.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView title = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    title.setTextColor(getResources().getColor(mColorTextResID, null));
                }
                mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));

                TextView title = (TextView) mCoordinate.getTabWidget().getChildAt(existingTabPosition).findViewById(android.R.id.title);
                title.setTextColor(Color.WHITE);

                // Index 0 is the "Second" tab, added first. apply() returns before the value
                // reaches disk, but the in-memory value is seen by the getString checks at once.
                if (existingTabPosition == 0)
                {
                    mPrefs.edit().putString("Seconds", "Second").apply();
                    mLatitudeDegPrimeField.setText(
                            Utility.shortformatCoordinateLatitude(mCurLat));
                    mLongitudeDegPrimeField.setText(
                            Utility.shortformatCoordinateLongitude(mCurLong));
                    // initWheels must run before updateWheelsFromCoordinates, because the sync
                    // writes to wheel fields that initWheels assigns. If the screen opened on the
                    // other tab, this is the first time those fields are set.
                    initWheels(v);
                    mDegreelayout.setVisibility(View.GONE);
                    mShortFormatDegreeLayout.setVisibility(View.VISIBLE);
                    updateWheelsFromCoordinates();
                }
                else
                {
                    mPrefs.edit().putString("Seconds","Minute").apply();
                    mLatitudeDegPrimeField.setText(
                            Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
                    mLongitudeDegPrimeField.setText(
                            Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
                    mShortFormatDegreeLayout.setVisibility(View.GONE);
                    mDegreelayout.setVisibility(View.VISIBLE);
                    // Same order for the minute tab: find and fill the wheels, then sync them from
                    // the text fields.
                    initWheelsPrime(v);
                    updateWheelsFromCoordinatesPrime();
                }
            }
        });

        // Assigned only here, after the tab listener. Every wheel sync reads this field, which is
        // why the first sync waits until below.
        mLongitudeField = (EditText) v.findViewById(R.id.editTextMarkerCoordinatesLongitude);

        // Uses the same #.###### formatter as the latitude.
        String sLong = df.format(existingAnchor.getLongitude());

        mLongitudeField.setText(sLong);

        // Mirrors the latitude focus handling with mCurLongString and the open range (-180, 180),
        // which matches the 0 to 179 longitude degree wheels.
        mLongitudeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mCurLongString = mLongitudeField.getText().toString();
                    mLongitudeField.setText("");
                }

                if (!hasFocus)
                {
                    if (mLongitudeField.getText().toString().length() > 0)
                    {
                        // NaN marker again: a failed parse fails both comparisons below and
                        // restores mCurLongString.
                        double mCurLong1 = Double.NaN;
                        try
                        {
                            // Commas become dots as for latitude, and the value is parsed as a
                            // double.
                            mCurLong1 = Double.parseDouble(mLongitudeField.getText().toString().replace(",", "."));
                        }
                        catch (NumberFormatException e)
                        {
                            Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_LONG).show();
                        }
                        // -180 and 180 themselves are rejected; 179.999999 passes.
                        if (mCurLong1 > -180 && mCurLong1 < 180)
                        {
                            mCurLong = mCurLong1;
                            DecimalFormat dfOut = new DecimalFormat("#.######");
                            mCurLongString = dfOut.format(mCurLong);
                            mLongitudeField.setText(mCurLongString);
                            if (mPrefs.getString("Seconds","Second").equals("Second"))
                            {
                                mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
                            }
                            else
                            {
                                mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
                            }
                        }
                        else
                        {
                            mLongitudeField.setText(mCurLongString);
                        }
                    }
                    else
                    {
                        mLongitudeField.setText(mCurLongString);
                    }

                    // Syncs the active wheels whatever the outcome, so they follow the text now in
                    // both fields.
                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                }
            }
        });

        // Same action handling as the latitude editor: Done/Next/Go check the range, Send is only
        // consumed, and IME_NULL checks the range too before syncing the wheels.
        mLongitudeField.setOnEditorActionListener(new OnEditorActionListener()
        {
            // Same return rule as the latitude editor: true for Send, Done, Next, Go and IME_NULL,
            // false otherwise. A rejected value falls back to the text stashed at focus gain.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                Log.i(TAG, "onEditorAction Longitude" + actionId);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    handled = true;
                }

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL)
                {
                    if (mLongitudeField.getText().toString().length() > 0)
                    {
                        double mCurLong1 = Double.NaN;
                        try
                        {
                            mCurLong1 = Double.parseDouble(mLongitudeField.getText().toString().replace(",", "."));
                        }
                        catch (NumberFormatException e)
                        {
                            Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_LONG).show();
                        }
                        // Same open range as the focus path; NaN from a failed parse takes the
                        // restore branch.
                        if (mCurLong1 > -180 && mCurLong1 < 180)
                        {
                            mCurLong = mCurLong1;
                            DecimalFormat dfOut = new DecimalFormat("#.######");
                            mCurLongString = dfOut.format(mCurLong);
                            mLongitudeField.setText(mCurLongString);
                            if (mPrefs.getString("Seconds","Second").equals("Second"))
                            {
                                mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
                            }
                            else
                            {
                                mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
                            }
                        }
                        else
                        {
                            mLongitudeField.setText(mCurLongString);
                        }
                    }
                    else
                    {
                        mLongitudeField.setText(mCurLongString);
                    }
                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                    handled = true;
                }

                // IME_NULL reaches this after the block above and syncs the wheels a second time
                // from the same text.
                if (actionId == EditorInfo.IME_NULL)
                {
                    Log.i(TAG, "onEditorAction Longitude : Here I would call update wheels");
                    if (mPrefs.getString("Seconds","Second").equals("Second"))
                    {
                        updateWheelsFromCoordinates();
                    }
                    else
                    {
                        updateWheelsFromCoordinatesPrime();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // First wheel build. The active set is created and synced from the now-seeded editors,
        // which also sets mCurLat/mCurLong from the anchor text. The labels are rebuilt from those
        // values and the matching layout is shown. The other set is not built until its tab is
        // chosen.
        if (mPrefs.getString("Seconds","Second").equals("Second"))
        {
            initWheels(v);
            updateWheelsFromCoordinates();
            mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
            mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
            mShortFormatDegreeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            initWheelsPrime(v);
            updateWheelsFromCoordinatesPrime();
            mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
            mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
            mDegreelayout.setVisibility(View.VISIBLE);
        }

        // Saves whatever mCurLat/mCurLong hold, as last written by an editor handler or a settled
        // wheel. Text typed into an editor changes them only after its focus or editor-action
        // handler accepts it.
        mConfirmButton = (ImageButton) v.findViewById(R.id.buttonMarkerCoordinatesConfirm);
        mConfirmButton.setClickable(true);
        mConfirmButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // A new myGeoPoint is built on each click. The flag is set after setAnchor, so the
                // onPause that follows the pop refreshes the settings fragment.
                newAnchor = new myGeoPoint(mCurLat, mCurLong);
                mAnchorManager.setAnchor(newAnchor);
                mConfirmedChanges = true;
                closeMyFragment();
            }
        });

        return v;
    }

    /**
     * Runs on every pause of this fragment. The refresh happens only when the confirm button has
     * set mConfirmedChanges.
     */
    public void onPause()
    {
        super.onPause();
        if (mConfirmedChanges)
        {
            refreshCoordinateSettings();
        }
    }

    /**
     * Scans the fragments currently in the activity's support manager for one whose class is
     * exactly AnchorSettingsFragment, so a subclass would not match, and calls
     * refreshCoordinate(true) on it. If several match, the last one in the list is used. When none
     * is present, it only logs under its own tag.
     */
    public void refreshCoordinateSettings()
    {
        AnchorSettingsFragment fragment = null;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        for (Fragment temp : list)
        {
            if (temp.getClass() == AnchorSettingsFragment.class)
            {
                fragment = (AnchorSettingsFragment) temp;
            }
        }

        if (fragment != null)
        {
            fragment.refreshCoordinate(true);
        }
        else
        {
            Log.d("GlobalSettingActivity", "Error anchor settings fragment not found");
        }
    }
}
