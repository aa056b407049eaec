/*
 * Shows the signed-in user's GEC account profile page in a WebView and offers back and logout
 * actions. onCreate reads the caller arguments, and onCreateView builds the profile URL from the
 * app type, device language and stored account id, then configures the WebView. Logout publishes a
 * fragment result, clears cache and cookies, and queues two 500 ms tasks on the main looper: reset
 * the account and broadcast the login change, then remove the fragment. Other screens hear about
 * these events only through local broadcasts.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.onBoarding.OnBoardingManager;
import com.ixvimex.support.GECServer;

import java.util.Locale;

public class GCAccountProfileFragment extends Fragment {
    /**
     * Key of the boolean placed in the "requestKey" fragment result; only the logout path sets it,
     * always to true.
     */
    public static final String EXTRA_CALLER_PROFILE = "com.ixvimex.GCAccountProfileFragment.caller";

    private TextView mGCAccountTitle;
    private ImageButton mBackButton;
    private TextView mLogoutLabel;
    private WebView mGCAccountWebView;

    private String mUserPageUrl = new String();
    private String mCallerPage = null;
    private String mCallerPageOnBoarding = null;
    private GCAccountLoginFragment.LoginStatusCallbacks mLoginStatusCallback;
    private String mGecAccountId = new String();
    private String mGecAccountUser = new String();
    private SharedPreferences mPrefs;
    private int mColorButtonsResID;
    private TextView mProfile;

    /**
     * Starts false and becomes true only on logout, just before it is sent as the fragment result.
     */
    private boolean reset = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The color is resolved by name at run time, so this yields 0 if the package has no color
        // called "blu_bottoni".
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        // Needs an arguments bundle; either key may be absent, which leaves the field null.
        mCallerPage = getArguments().getString("LoginAccount");
        mCallerPageOnBoarding = getArguments().getString("OnBoarding");
    }


    @Override
    public View onCreateView(LayoutInflater inflaterView, ViewGroup container, Bundle savedInstanceState) {
        View view = inflaterView.inflate(R.layout.settings_profileaccount, container, false);

        mPrefs = getActivity().getSharedPreferences(
                "com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mBackButton = view.findViewById(R.id.imageButtonLoginBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The app list is refreshed before the fragment is removed, while getActivity() is
                // still usable. If onboarding is running, it is closed, the host activity is
                // finished and an "OnBoarding_Start" broadcast is sent.
                reloadApps();

                closeMyFragment();

                    if (OnBoardingManager.get() != null && OnBoardingManager.get().isActive()) {
                        OnBoardingManager.get().closeOnBoarding();
                        getActivity().finish();
                        Log.v("PROFILE", "chiudo activity");
                        startOnBoarding();
                    }

            }
        });

        mGCAccountTitle = view.findViewById(R.id.TextViewLoginTitle);
        mLogoutLabel = view.findViewById(R.id.TextViewLoginLogout);

        mLogoutLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Listeners on "requestKey" learn about the logout at once, before the delayed
                // account reset has run.
                reset = true;
                Bundle result2 = new Bundle();
                result2.putBoolean(EXTRA_CALLER_PROFILE, reset);
                getParentFragmentManager().setFragmentResult("requestKey", result2);

                if (FriendsManager.get() != null)
                    FriendsManager.get().reset();

                // The account reset and the "Gec_Event_LoginStatusChanged" broadcast run 500 ms
                // later, so receivers see the state after the reset.
                Runnable resetGECaccount = new Runnable() {
                    public void run() {
                        GECServer.get().resetGECAccount(getActivity());
                        sendLoginStatusChanged();

                    }
                };
                Handler mHand1 = new Handler();
                mHand1.postDelayed(resetGECaccount, 500);

                // The URL and title are restored to the generic values passed in the arguments.
                mUserPageUrl = getArguments().getString("WebAddress");
                mGCAccountTitle.setText("GEC " + getString(R.string.account));

                // Cache and all cookies are cleared so that no later page load in this WebView
                // carries the old session.
                mGCAccountWebView.clearCache(true);
                CookieManager.getInstance().removeAllCookie();

                // The label is disabled so a second tap cannot queue another reset and another
                // close.
                mLogoutLabel.setClickable(false);
                mLogoutLabel.setEnabled(false);
                mLogoutLabel.setTextColor(Color.GRAY);

                // Closing uses the same 500 ms delay on the same looper. The reset was posted
                // first, so it runs before the fragment is removed. If back has closed it
                // meanwhile, there is nothing left to close.
                Runnable closeMyFragment = new Runnable() {
                    public void run() {
                        if (isAdded())
                            closeMyFragment();
                    }
                };
                Handler mHand = new Handler();
                mHand.postDelayed(closeMyFragment, 500);
            }
        });

        mUserPageUrl = getArguments().getString("WebAddress");
        // The account id is read here and becomes the uuid query value of the profile URL.
        mGecAccountId = GECServer.get().userGECAccountID();
        mGecAccountUser = GECServer.get().userGECAccountName();

        mGCAccountWebView = (WebView) view.findViewById(R.id.webViewAccount);
        mGCAccountWebView.getSettings().setJavaScriptEnabled(true);
        mGCAccountWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mGCAccountWebView.getSettings().setSupportZoom(true);
        mGCAccountWebView.getSettings().setBuiltInZoomControls(true);
        mGCAccountWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // For example, on a TerraMap build with an Italian locale and id "abc", the URL is
        // LANDMAPS + "/it/privato/profilo?uuid=abc". Other TerraMap builds use "private/profile",
        // and every other app type uses SEAMAPS.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            //Verifica lingua dell'app
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
                mUserPageUrl = com.ixvimex.constants.ServerBase.LANDMAPS + "/" + String.format("it/privato/profilo?uuid=%s", mGecAccountId, 1);
            } else {
                mUserPageUrl = com.ixvimex.constants.ServerBase.LANDMAPS + "/" + String.format("private/profile?uuid=%s", mGecAccountId, 1);
            }

        } else {
            mUserPageUrl = com.ixvimex.constants.ServerBase.SEAMAPS + "/" + String.format("private/profile?uuid=%s", mGecAccountId, 2);
        }

        mGCAccountTitle.setText("Profile");
        mGCAccountWebView.loadUrl(mUserPageUrl);

        // Confirm dialogs from the page are shown natively with only an OK button; back or a tap
        // outside declines. Returning true tells the WebView the dialog is handled, so the result
        // must be resolved here.
        final WebChromeClient myWebChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
        };
        mGCAccountWebView.setWebChromeClient(myWebChromeClient);

        // With no cache, the page is always fetched fresh. Cookies, including third-party ones,
        // are accepted so the site can keep its session inside this WebView.
        mGCAccountWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mGCAccountWebView, true);

        // The page receives the platform's default user agent with the app type appended.
        String userAgent = android.webkit.WebSettings.getDefaultUserAgent(getContext());
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mGCAccountWebView.getSettings().setUserAgentString(userAgent + " TerraMap WebView");
        } else {
            mGCAccountWebView.getSettings().setUserAgentString(userAgent + " AquaMap WebView");
        }
        mGCAccountWebView.setBackgroundColor(Color.WHITE);

        // This load runs after the chrome client, cache mode, cookies and user agent have all been
        // set.
        mGCAccountWebView.loadUrl(mUserPageUrl);

        return view;
    }

    private void startOnBoarding() {
        Intent intent = new Intent("OnBoarding_Start");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

        /**
         * Removes this fragment and pops the back stack through the activity's fragment manager,
         * so it needs an attached activity.
         */
        private void closeMyFragment()
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            getActivity().getSupportFragmentManager().popBackStack();
        }

    /**
     * Other components learn through this local broadcast that the sign-in state has changed.
     */
    private void sendLoginStatusChanged()
    {
        Intent intent = new Intent("Gec_Event_LoginStatusChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Uses the application context, so it does not depend on this fragment being attached.
     */
    private void sendOnBoardingClosedAction() {
        Intent intent = new Intent("OnBoarding_Closed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Asks GECServer to reload the apps available to the current user.
     */
    private void reloadApps() {
        GECServer.get().getAppsForUser(getActivity());
    }


}
