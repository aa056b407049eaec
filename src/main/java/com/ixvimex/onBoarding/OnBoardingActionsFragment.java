/*
 * Shows the last onboarding screen, with one line of text colored in part and four ways to leave
 * it. The two go-to-map controls and the two skip controls each set "firstRun" to false, tell the
 * OnBoardingManager singleton to close, and then call closeMyFragment, which removes the fragment,
 * ends the host activity and broadcasts "OnBoarding_Start". The sign-in button does not close
 * anything: it stacks a login fragment on top of this one, or shows a warning when there is no
 * network. Onboarding state is shared with OnBoardingManager through the same private preferences
 * file.
 */
package com.ixvimex.onBoarding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCAccountLoginFragment;
import com.ixvimex.MapFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.NetworkStatusReceiver;

public class OnBoardingActionsFragment extends Fragment {

    /**
     * openLoginSite stores this string as a value under the "OnBoardingActions" argument key, not
     * as a key itself.
     */
    public static final String EXTRA_CALLER = "com.ixvimex.OnBoardingActions.caller";

    /**
     * lunchMapFragment gives its MapFragment this tag, so the fragment manager can find it by tag.
     */
    private static final String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";

    /**
     * Set in onCreate; every click handler writes through it, so the handlers assume onCreate has
     * already run.
     */
    private SharedPreferences mPrefs;


    private String mCaller = null;

    private TextView mTitle,
                     mFiveDevices,
                     mDescription,
                     mGoToMap,
                     tv_chat_local;

    private LinearLayout ll_goToMap, ll_skip;

    private Button mSignInButton;

    private ImageButton ib_skip;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is keyed by MapFragment's simple class name, and the field stays null when the
        // host intent lacks it.
        mCaller = getActivity().getIntent().getStringExtra(MapFragment.class.getSimpleName());
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.on_boarding_actions_layout, viewGroup, false);
        tv_chat_local = view.findViewById(R.id.tv_chat_local);
        // Only the "Terramap" app type, matched case-insensitively, replaces the label; every
        // other type keeps the layout's text.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("Terramap")) {
            tv_chat_local.setText(R.string.chat_with_local_hikers);
        }

        mGoToMap = view.findViewById(R.id.tv_gotomap);
        mGoToMap.setClickable(true);
        mGoToMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply() updates the in-memory value at once and writes to disk later, so reads
                // in this process see false even though the activity finishes right after.
                mPrefs.edit().putBoolean("firstRun", false).apply();
                // The null check lets this path close the fragment even when get(Activity) has
                // never created the manager.
                if (OnBoardingManager.get() != null) {
                    OnBoardingManager.get().closeOnBoarding();
                }
                closeMyFragment(true);
            }
        });

        mTitle = (TextView) view.findViewById(R.id.tv_titleOnBoarding);

        mFiveDevices = (TextView) view.findViewById(R.id.tv_5_devices);
        String mTXT = getResources().getString(R.string.on_up_to_5_devices);
        String devices = getString(R.string._5_devices);
        Spannable spannable = new SpannableString(mTXT);
        // The gold span is added only on API 28 or higher; older devices show plain text. The span
        // starts at the first "5" and runs for the length of the devices string. For example, with
        // "on up to 5 devices" and "5 devices" it covers indexes 9 to 18. Each translation must
        // contain "5" followed by that text.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gold)),
                    mTXT.indexOf("5"),
                    mTXT.indexOf("5") + devices.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mFiveDevices.setText(spannable);

        mDescription = (TextView) view.findViewById(R.id.tv_description_onboarding);

        ll_goToMap = (LinearLayout) view.findViewById(R.id.ll_goToMap);
        ll_goToMap.setClickable(true);
        // Same steps as the text link above, but it calls get() directly, so the manager must
        // already exist.
        ll_goToMap.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              mPrefs.edit().putBoolean("firstRun", false).apply();
                                              OnBoardingManager.get().closeOnBoarding();
                                              closeMyFragment(true);
                                          }
        });

        mSignInButton = view.findViewById(R.id.bt_signIn);
        // Signing in leaves "firstRun" and the manager unchanged, so onboarding is still open
        // underneath the login page.
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginSite();
            }
        });

        ib_skip = view.findViewById(R.id.ib_skip);
        ib_skip.setClickable(true);
        ib_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrefs.edit().putBoolean("firstRun", false).apply();
                OnBoardingManager.get().closeOnBoarding();
                closeMyFragment(true);
            }
        });

        ll_skip = view.findViewById(R.id.ll_skip);
        ll_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrefs.edit().putBoolean("firstRun", false).apply();
                OnBoardingManager.get().closeOnBoarding();
                closeMyFragment(true);
            }
        });

        return view;

    }

    /**
     * The removal commit runs asynchronously. All four callers in this class pass true, which ends
     * the activity; false would instead broadcast "OnBoarding_Closed". In both cases
     * "OnBoarding_Start" is broadcast last.
     */
    private void closeMyFragment(boolean isFirstRun) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this).commit();

        if (isFirstRun) {
            getActivity().finish();
        } else {
            sendOnBoardingClosedAction();
        }
        startOnBoardingTutorial();
    }

    private void sendOnBoardingClosedAction() {
        Intent intent = new Intent("OnBoarding_Closed");
        // Uses the application context, so sending does not depend on this fragment's activity,
        // which may already be finishing.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void startOnBoardingTutorial() {
        Intent intent = new Intent("OnBoarding_Start");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /*
     *  Opens the Login/Register page, unless no network is available
      */
    public void openLoginSite() {

        /*******
         * Show a warning that no network are available
         * to continue with the operation
         *******/
        if (!NetworkStatusReceiver.isNetworkAvailable()) {

            // Create alert dialog style
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_account_no_internet)
                    .setTitle(R.string.network_alert_title);

            // Show OK button
            builder.setPositiveButton(R.string.ok, null);

            // The OK button has a null listener, so it only dismisses the dialog.
            android.app.AlertDialog dialog = builder.create();

            dialog.show();

            // Returns before any fragment transaction, so nothing is added while offline.
            return;
        }

        // The login fragment is added on top in fragmentContainer rather than replacing this one,
        // and the back-stack entry "LoginOrImport" lets Back remove it and return here.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        // The login page address is passed under the "WebAddress" argument key.
        bundle.putString("WebAddress", MobileAppConstants.LOGINURLFULL);

        bundle.putString("OnBoardingActions", OnBoardingActionsFragment.EXTRA_CALLER);

        Fragment fragment = new GCAccountLoginFragment();
        fragment.setArguments(bundle);

        fm.beginTransaction().add(R.id.fragmentContainer, fragment)
                .addToBackStack("LoginOrImport")
                .commit();
    }

    /**
     * Both the removal and popBackStack are queued, so they take effect after this method returns.
     */
    private void closeOnBoardingFragment() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Uses add, not replace, so each call puts another MapFragment into map_container under the
     * same tag.
     */
    private void lunchMapFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MapFragment fragment = MapFragment.newInstance();
        fm.beginTransaction()
                .add(R.id.map_container, fragment, MAP_FRAGMENT_TAG)
                .commit();
    }

}
