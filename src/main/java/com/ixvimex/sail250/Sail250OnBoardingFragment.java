/*
 * Shows a single promotional screen whose text and actions depend on the mode string in the host
 * activity's "MapFragment" extra: "ONBOARD", "OFFWARN" or "OFFBOARD". onCreate reads the mode and
 * the shared prefs, onCreateView wires three controls and refreshUI fills the texts. The activate
 * button and the "not interested" text both clear the current mode's show-again preference.
 * Activate then opens the settings fragment for ONBOARD or the store for the other two modes,
 * while skip only closes. Closing removes the fragment, finishes the host activity and broadcasts
 * "Gec_Event_Sail250OnBoardingClosed", and applyCustomBold turns <bold> tags in string resources
 * into typeface spans.
 */
package com.ixvimex.sail250;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GlobalSettingsActivity;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.MapActivity;
import com.ixvimex.MapFragment;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.support.NetworkStatusReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sail250OnBoardingFragment extends Fragment {
    /**
     * Tag under which lunchMapFragment adds the map fragment.
     */
    private static final String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";
    private SharedPreferences mPrefs;

    /**
     * Must hold one of the three mode strings; a switch on a null String throws
     * NullPointerException, and both click handlers and refreshUI switch on it.
     */
    private String mCallerMode = null;
    private TextView mTitle1_tv;
    private TextView mTitle2_tv;
    private TextView mBenefit1_tv;
    private TextView mBenefit2_tv;
    private TextView mBenefit3_tv;
    private TextView mBenefit4_tv;
    private TextView mBenefit5_tv;
    private Button mActivate_btn;
    private ImageButton ib_skip;
    private TextView mNotInterest;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the host activity's intent, so every instance in that activity shows
        // the same mode.
        mCallerMode = getActivity().getIntent().getStringExtra("MapFragment");
        // Mode 0 is MODE_PRIVATE; this is the same preference file the database helper uses.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sail250_on_boarding_layout, container, false);
        this.mNotInterest = (TextView) view.findViewById(R.id.tv_notInterested);
        this.mNotInterest.setClickable(true);
        this.mNotInterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prefs di non startare piu

                switch (mCallerMode) {
                    case "ONBOARD":
                        mPrefs.edit().putBoolean("Sail250ShowOnBoarding", false).apply();
                        break;
                    case "OFFWARN":
                        mPrefs.edit().putBoolean("Sail250ShowOffBoardingWarn", false).apply();
                        break;
                    case "OFFBOARD":
                        mPrefs.edit().putBoolean("Sail250ShowOffBoarding", false).apply();

                        break;
                    default:
                        break;
                }

            closeMyFragment(true);
            }
        });
        this.mTitle1_tv  = (TextView)  view.findViewById(R.id.tv_sail250_title1);
        this.mTitle2_tv  = (TextView)  view.findViewById(R.id.tv_sail250_title2);
        this.mBenefit1_tv  = (TextView)  view.findViewById(R.id.tv_sail250_onboarding_benefit1);
        this.mBenefit2_tv  = (TextView)  view.findViewById(R.id.tv_sail250_onboarding_benefit2);
        this.mBenefit3_tv  = (TextView)  view.findViewById(R.id.tv_sail250_onboarding_benefit3);
        this.mBenefit4_tv  = (TextView)  view.findViewById(R.id.tv_sail250_onboarding_benefit4);
        this.mBenefit5_tv  = (TextView)  view.findViewById(R.id.tv_sail250_onboarding_benefit5);
        this.mActivate_btn = (Button) view.findViewById(R.id.bt_sail250_activate);
        this.mActivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike "not interested", ONBOARD does not close here, because the settings
                // fragment is added on top instead; for an unknown mode the button does nothing.
                switch (mCallerMode) {
                    case "ONBOARD":
                        mPrefs.edit().putBoolean("Sail250ShowOnBoarding", false).apply();
                        openSail250Setting();
                        break;
                    case "OFFWARN":
                        mPrefs.edit().putBoolean("Sail250ShowOffBoardingWarn", false).apply();
                        //aperto lo store
                        openStore();

                        break;
                    case "OFFBOARD":
                        mPrefs.edit().putBoolean("Sail250ShowOffBoarding", false).apply();
                        //aperto lo store
                        openStore();
                                break;
                    default:
                        break;
                }

            }
        });

        // Skip closes without touching preferences, so the screen can show again next time.
        this.ib_skip= (ImageButton) view.findViewById(R.id.ib_skip);
        this.ib_skip.setClickable(true);

        this.ib_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(true);
            }
        });

        refreshUI();
        return view;
    }

    private void refreshUI() {
        // Texts not set for a mode keep the layout's values; an unknown mode leaves everything as
        // inflated.
        switch (mCallerMode) {
            case "ONBOARD":

                this.mTitle1_tv.setText(R.string.sail250_onboardtitle1);
                this.mTitle2_tv.setText(R.string.sail250_onboardtitle2);
                this.mTitle2_tv.setVisibility(View.VISIBLE);
                String htmlText = getString(R.string.sail250_onboard_benefit1);
                // Only this string in ONBOARD and benefit3 in the other modes go through
                // applyCustomBold; the rest are set straight from resources.
                this.mBenefit1_tv.setText(applyCustomBold(getContext(), htmlText));
                this.mBenefit2_tv.setText(R.string.sail250_onboard_benefit2);
                this.mBenefit3_tv.setText(R.string.sail250_onboard_benefit3);
                this.mBenefit4_tv.setText(R.string.sail250_onboard_benefit4);
                this.mBenefit5_tv.setText(R.string.sail250_onboard_benefit5);
                this.mBenefit5_tv.setVisibility(View.VISIBLE);
                this.mActivate_btn.setText(R.string.go_activate_sail250);
                break;
            case "OFFWARN":
                this.mTitle1_tv.setText(R.string.sail250_warnoffboard_title1);
                // INVISIBLE keeps the second title's space in the layout, so the lines below stay
                // in place across modes.
                this.mTitle2_tv.setVisibility(View.INVISIBLE);

                this.mBenefit1_tv.setText(R.string.sail250_warnoffboard_benefit1);

                this.mBenefit2_tv.setText(R.string.sail250_warnoffboard_benefit2);

                String text = getString(R.string.sail250_warnoffboard_benefit3);
                this.mBenefit3_tv.setText(applyCustomBold(getContext(), text));
                this.mBenefit4_tv.setText(R.string.sail250_warnoffboard_benefit4);
                this.mBenefit5_tv.setVisibility(View.INVISIBLE);
                this.mActivate_btn.setText(R.string.seesubscriptions);


                break;
            case "OFFBOARD":
                this.mTitle1_tv.setText(R.string.sail250_offboard_title1);
                // OFFBOARD differs from OFFWARN only in its title and first benefit; benefits 2 to
                // 4 reuse the warning strings.
                this.mTitle2_tv.setVisibility(View.INVISIBLE);

                this.mBenefit1_tv.setText(R.string.sail250_offboard_benefit1);

                this.mBenefit2_tv.setText(R.string.sail250_warnoffboard_benefit2);

                String htmlText3 = getString(R.string.sail250_warnoffboard_benefit3);
                this.mBenefit3_tv.setText(applyCustomBold(getContext(), htmlText3));
                this.mBenefit4_tv.setText(R.string.sail250_warnoffboard_benefit4);

                this.mBenefit5_tv.setVisibility(View.INVISIBLE);
                this.mActivate_btn.setText(R.string.seesubscriptions);
                break;
            default:
                break;
        }
    }

    /**
     * The removal is committed first, then the activity is finished when asked. The broadcast goes
     * through the application context, so it does not depend on the finishing activity.
     */
    private void closeMyFragment(boolean finishActivity) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (finishActivity)
            getActivity().finish();
        sendOnBoardingClosedAction();
    }

    private void sendOnBoardingClosedAction() {

        Intent mIntent = new Intent("Gec_Event_Sail250OnBoardingClosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(mIntent);
    }

    /**
     * Sends a local "OnBoarding_Start" broadcast through the application context.
     */
    private void startOnBoardingTutorial() {
        Intent tutorialIntent = new Intent("OnBoarding_Start");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(tutorialIntent);
    }

    /**
     * Without a network it shows an alert and stays on this screen. Otherwise it adds
     * Sail250SettingsFragment into fragmentContainer on top of this one, with back stack entry
     * "UscgSettings", so Back returns here.
     */
    public void openSail250Setting() {

        if (!NetworkStatusReceiver.isNetworkAvailable()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.warning_account_no_internet).setTitle(R.string.network_alert_title);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog missingAccountDialog = builder.create();
            missingAccountDialog.show();
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment settingsFragment = new Sail250SettingsFragment();
        fm.beginTransaction().add(R.id.fragmentContainer, settingsFragment).addToBackStack("UscgSettings").commit();
    }
        //lancia il settings
    private void openStore() {
        // Passes ForceAction=ForceSettingsStore in the bundle given to GlobalSettingsActivity
        // through the map activity's startMyActivity. That start happens only when MarkerManager
        // has a map activity, but closeMyFragment runs in either case, so without one the screen
        // just closes.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString("ForceAction", "ForceSettingsStore");
        if (MarkerManager.get().getMapActivity() != null)
            ((MapActivity) MarkerManager.get().getMapActivity()).startMyActivity(getActivity(), GlobalSettingsActivity.class, GlobalSettingsFragment.class, false, settingsBundle, false);
        closeMyFragment(true);

    }

    /**
     * Removes this fragment and also pops the top back stack entry.
     */
    private void closeOnBoardingFragment() {
        // Close this fragment and remove from back stack
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();

    }

    /**
     * Adds a new MapFragment into map_container under MAP_FRAGMENT_TAG, without replacing what is
     * already there.
     */
    private void lunchMapFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment mapFragment = MapFragment.newInstance();
        fm.beginTransaction().add(R.id.map_container, mapFragment, MAP_FRAGMENT_TAG).commit();
    }
    /**
     * Copies html into a builder, dropping each <bold>...</bold> pair and giving its inner text a
     * CustomTypefaceSpan with the extra-bold font. Example: "Get <bold>live</bold> data" becomes
     * "Get live data", with the span on indices 4 to 8.
     */
    public static SpannableString applyCustomBold(Context context, String html) {
        Typeface boldTypeface = ResourcesCompat.getFont(context, R.font.montserrat_extra_bold);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The lazy .*? keeps two bold runs in one string separate; without DOTALL, a run that
        // crosses a line break does not match and its tags stay as literal text.
        Pattern pattern = Pattern.compile("<bold>(.*?)</bold>");
        Matcher matcher = pattern.matcher(html);

        int lastEnd = 0;
        while (matcher.find()) {
            // Append non-bold part
            builder.append(html, lastEnd, matcher.start());

            // Add bold part
            int start = builder.length();
            builder.append(matcher.group(1));
            int end = builder.length();
            // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge from becoming bold.
            builder.setSpan(new CustomTypefaceSpan(boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            lastEnd = matcher.end();
        }

        // Append rest
        builder.append(html.substring(lastEnd));

        // Returns the built text as a new SpannableString.
        return new SpannableString(builder);
    }
}
