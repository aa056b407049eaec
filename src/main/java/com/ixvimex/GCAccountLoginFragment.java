/*
 * Hosts a WebView for signing into a GEC account, browsing a user's map viewer page and importing
 * map files from it. onCreateView builds the page URL from the current login state, or from a
 * folder user name passed in the arguments, then configures the WebView. It either loads that page
 * or, for a logged-in user arriving from global settings or onboarding, hands over to the profile
 * fragment at once. The inner WebViewClient watches navigations: a "thank-you" URL carries the
 * account id and username, which are stored, passed to GECServer and broadcast; KMZ, GPX and KML
 * links are imported; mailto links broadcast a support-email request. A fragment result from the
 * profile page clears the account and reloads the login page, and the host activity must implement
 * LoginStatusCallbacks.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GCAccountLoginFragment extends Fragment {
    private static final String TAG = "GCAccountLoginFragment";
    public static final String EXTRA_CALLER = "com.ixvimex.GCAccountLoginFragment.caller";
    /**
     * Passed to the profile fragment under the "OnBoarding" argument by launchProfilePage.
     */
    public static final String EXTRA_CALLER_ONBOARDING = "com.ixvimex.GCAccountLoginFragmentOnBoarding.caller";
    private WebView mGCAccountWebView;
    private TextView mGCAccountTitle;
    private TextView mProfile;
    private TextView mLogoutLabel;
    /**
     * Start empty and are overwritten from GECServer in onCreateView or from the "thank-you" URL
     * parameters.
     */
    private String mGecAccountId = new String();
    private String mGecAccountUser = new String();
    /**
     * Begins as the "WebAddress" argument; it is replaced by a viewer URL when the user is logged
     * in or a folder user name is given.
     */
    private String mUserPageUrl = new String();
    private ImageButton mBackButton;
    private SharedPreferences mPrefs;
    private LoginStatusCallbacks mLoginStatusCallback;
    /**
     * Both read from the arguments; a missing key leaves null, which every later check tests
     * before calling contains.
     */
    private String mCallerPage = null;
    private String mCallerPageOnBoarding = null;
    /**
     * When non-null the page shows that user's folder instead of the signed-in account; when also
     * non-empty, imports go to GECAccountFolderManager and the fragment closes afterwards.
     */
    private String mPFUserName = null;
    /**
     * Resolved by resource name at runtime; getIdentifier yields 0 when no such colour exists.
     */
    private int mColorButtonsResID;
    private boolean fromProfile = false;

    /**
     * The host activity must implement this, because onAttach casts it directly.
     */
    public interface LoginStatusCallbacks {
        void onLoginStatusChanged();
        void onLoginImportCompleted();
    }


    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException if the activity does not implement LoginStatusCallbacks.
        mLoginStatusCallback = (LoginStatusCallbacks) a;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onPause skips the notification once the activity is gone.
        mLoginStatusCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        // getArguments() must be non-null here, so this fragment has to be created with an
        // arguments bundle.
        mCallerPage = this.getArguments().getString("Globalsettings");
        mCallerPageOnBoarding = this.getArguments().getString("OnBoardingActions");

        // Registered on the parent manager under "requestKey" with this fragment as lifecycle
        // owner, so results arrive only once it is started, after onCreateView has set the views
        // used below.
        getParentFragmentManager().setFragmentResultListener("requestKey",this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // getBoolean returns false for a missing key, so only an explicit true runs the
                // sign-out branch.
                fromProfile = result.getBoolean("com.ixvimex.GCAccountProfileFragment.caller");


                if (fromProfile==true) {

                    mGecAccountId = "";
                    mGecAccountUser = "";

                    if (FriendsManager.get()!=null) FriendsManager.get().reset();

                    // Captured now because the runnable runs two seconds later, when getActivity()
                    // may already return null.
                    final Activity activity = getActivity();
                    Runnable runableG = new Runnable() {
                        @Override
                        public void run() {

                            GECServer.get().resetGECAccount(activity);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("Gec_Event_LoginStatusChanged"));
                        }
                    };


                    // A Handler built without a Looper binds to the current thread's looper, so
                    // the reset and broadcast run on the main thread after 2000 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(runableG, 2000);

                    // Goes back to the original login address with the WebView cache and all
                    // cookies cleared, so the old session does not sign the page back in.
                    mUserPageUrl = getArguments().getString("WebAddress");
                    mGCAccountTitle.setText("GEC " + getString(R.string.account));
                    mGCAccountWebView.clearCache(true);
                    mGCAccountWebView.loadUrl(mUserPageUrl);
                    CookieManager.getInstance().removeAllCookie();
                    // The profile link is greyed and disabled again until a new login enables it.
                    mProfile.setClickable(false);
                    mProfile.setEnabled(false);
                    mProfile.setTextColor(Color.GRAY);


                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = layoutInflater.inflate(R.layout.settings_loginshare,
                parent,
                false);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mUserPageUrl = this.getArguments().getString("WebAddress");
        mPFUserName = this.getArguments().getString("UserFolderName");

        mBackButton = v.findViewById(R.id.imageButtonLoginBack);
        mBackButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        closeMyFragment();
                    }
                });

        mGCAccountTitle = v.findViewById(R.id.TextViewLoginTitle);
        mGCAccountTitle.setText("GEC " + getString(R.string.account));

        mProfile = v.findViewById(R.id.tv_profile);
        // The profile link starts disabled and grey; only a confirmed login enables and colours
        // it.
        mProfile.setEnabled(false);
        mProfile.setClickable(false);
        mProfile.setTextColor(Color.GRAY);
        mProfile.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        launchProfilePage();
                    }
                });

        mGecAccountId = GECServer.get().userGECAccountID();
        mGecAccountUser = GECServer.get().userGECAccountName();
        if(GECServer.get().isUserLoggedIn()) {
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                // Example: TerraMap with id "abc" gives
                // "/MBViewerNew.html?GEC=abc&layer=1&from=app&udw=1", any other app type gives
                // layer=2; the ServerBase.WEB prefix then makes it absolute.
                mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,1);
            }else {
                mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,2);

            }
            mUserPageUrl =  com.ixvimex.constants.ServerBase.WEB+mUserPageUrl;

            // The title shows the account name, and the profile link is enabled with a colour
            // chosen by app type.
            mGCAccountTitle.setText(mGecAccountUser);
            mProfile.setEnabled(true);
            mProfile.setClickable(true);

            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
            {
                mProfile.setTextColor(getResources().getColor(R.color.blu_light));
            }
            else
            {
                mProfile.setTextColor(getResources().getColor(R.color.verde_active_captain));
            }
        }

        // Checked after the login branch, so a folder user name wins over the signed-in account's
        // page.
        if (mPFUserName!=null){
            mProfile.setVisibility(View.GONE);
            mGCAccountTitle.setText(mPFUserName);
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")){
                // Uri.encode makes names URL-safe, e.g. "Ann Lee" becomes "Ann%20Lee"; from=ls
                // differs from the from=app used for the user's own page.
                mUserPageUrl = String.format("/MBViewerNew.html?GECun=%s&layer=%s&from=ls&udw=1",Uri.encode(mPFUserName),1);
            }else {
                mUserPageUrl = String.format("/MBViewerNew.html?GECun=%s&layer=%s&from=ls&udw=1",Uri.encode(mPFUserName),2);

            }
            mUserPageUrl =  com.ixvimex.constants.ServerBase.WEB+mUserPageUrl;

        }


        mGCAccountWebView = v.findViewById(R.id.webViewAccount);
        // The account pages need JavaScript and may open windows; zoom and universal file access
        // are also enabled.
        mGCAccountWebView.getSettings().setJavaScriptEnabled(true);
        mGCAccountWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mGCAccountWebView.getSettings().setSupportZoom(true);
        mGCAccountWebView.getSettings().setBuiltInZoomControls(true);
        mGCAccountWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Turns JavaScript confirm() calls into native dialogs; returning true tells the WebView
        // the app will settle the result. OK, Cancel and dismissing the dialog each resolve
        // jsResult, so page script is never left waiting.
        WebChromeClient wvcc = new WebChromeClient(){


            @Override
            public boolean onJsConfirm (WebView w, String url, String mess, JsResult jsResult){
                new AlertDialog.Builder(getContext())
                        .setMessage(mess)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        jsResult.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        jsResult.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                jsResult.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            };

            @Override
            public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Asks the user before sharing location; invoke's third argument true makes the
                // WebView remember the answer for that origin.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.location);
                builder.setMessage(R.string.use_current_location)
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, true);
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                callback.invoke(origin, false, true);
                            }
                        });
                builder.create().show();
            }


        };
        mGCAccountWebView.setWebChromeClient(wvcc);


        // Skipping the cache makes account pages reflect the current server state.
        mGCAccountWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it has to name this instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mGCAccountWebView,true);



        mGCAccountWebView.setWebViewClient(new GCAccountWebViewClient());

        mGCAccountWebView.getSettings();
        // Example: "...(Linux; Android 13; Pixel 7 Build/X; wv) AppleWebKit..." keeps the 11
        // characters "Android 13;" and becomes "...(Linux; Android 13; Mobile) AppleWebKit...". If
        // the first ')' comes before "Android", or sits too close to it, the agent is left as it
        // is.
        String UA = WebSettings.getDefaultUserAgent(getContext());
        int screenLayout = getContext().getResources().getConfiguration().screenLayout;
        int sl = UA.indexOf("Android");
        int sr = UA.indexOf(")");
        // Replace the device part of the default user agent with " Mobile)"
        if ((sl>0) && (sr>(sl+12))) {
            UA = UA.substring(0,sl+11)+" Mobile)"+UA.substring(sr+1);
        }
        // The suffix tells the server which app type embeds the page.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mGCAccountWebView.getSettings().setUserAgentString(UA+" TerraMap WebView");
        } else {
            mGCAccountWebView.getSettings().setUserAgentString(UA+" AquaMap WebView");
        }
        mGCAccountWebView.setBackgroundColor(Color.WHITE);



        // A logged-in user arriving from global settings or onboarding skips the viewer: the
        // fragment removes itself and opens the profile page instead.
        if( (GECServer.get().isUserLoggedIn())&&(mCallerPage!=null)&&(mCallerPage.contains("GlobalSettings")) ) {
            closeMyFragment();
            launchProfilePage();
        }
        else {
            if( (GECServer.get().isUserLoggedIn())&&(mCallerPageOnBoarding!=null)&&(mCallerPageOnBoarding.contains("OnBoardingActions")) ) {
                closeMyFragment();
                launchProfilePage();
            }
            else
            {
                mGCAccountWebView.loadUrl(mUserPageUrl);
                // Hidden whenever the page loads here, overriding the enabling done in the login
                // branch above.
                mProfile.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Both overrides handle the same URL patterns. onPageStarted only reacts, while
     * shouldOverrideUrlLoading also returns true to stop the WebView from navigating to the
     * matched URL.
     */
    private class GCAccountWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bmp) {

            // A substring match anywhere in the URL, query string included.
            if (url.contains("thank-you")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                // Only registered parameters are read. The id uses the strictest value sanitizer,
                // while the username also keeps '&' and spaces, and getValue returns null for an
                // absent parameter.
                sanitizer.registerParameter("GEC", UrlQuerySanitizer.getAllIllegal());
                // Allow both & and space
                sanitizer.registerParameter("username", UrlQuerySanitizer.getAmpAndSpaceLegal());
                sanitizer.parseUrl(url);
                mGecAccountId = sanitizer.getValue("GEC");
                mGecAccountUser = sanitizer.getValue("username");
                Log.i(TAG, String.format("Id = %s,  user=%s", mGecAccountId, mGecAccountUser));

                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,1);
                }else {
                    mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,2);

                }
                mUserPageUrl =  com.ixvimex.constants.ServerBase.WEB+mUserPageUrl;

                mGCAccountTitle.setText(mGecAccountUser);
                FriendsManager.get().reset();
                // Login is stored before the broadcast, so receivers of the event see the new
                // account.
                GECServer.get().loginToGECAccount(getActivity(), mGecAccountId, mGecAccountUser);
                sendLoginStatusChanged();

                // From global settings the fragment closes and opens the profile. From onboarding
                // the profile is added on top of this fragment. Otherwise the viewer URL for the
                // new id loads in the same view.
                if((mCallerPage!=null)&&(mCallerPage.contains("GlobalSettings"))) {
                    closeMyFragment();
                    launchProfilePage();
                }
                else {
                    if((GECServer.get().isUserLoggedIn())&&(mCallerPageOnBoarding!=null)&&(mCallerPageOnBoarding.contains("OnBoardingActions"))) {
                        launchProfilePage();
                    }
                    else
                    {
                        view.loadUrl(mUserPageUrl);
                    }
                }

            }
            else
            {
                // Substring checks on the lowercased URL, so any address containing "kmz", "gpx"
                // or "kml" counts as a file. Here the import runs synchronously on the UI thread.
                if ((url.toLowerCase().contains("kmz"))||(url.toLowerCase().contains("gpx"))||(url.toLowerCase().contains("kml")))
                {
                    if ((mPFUserName!=null)&&(mPFUserName.length()>0)) {
                        GECAccountFolderManager.get(getActivity()).processDataFileFromUrl(url, mPFUserName, false);
                    }
                    else
                        GECServer.get().importFromServer(url, "");
                    // Notified as soon as the import call returns; the fragment closes only when
                    // importing into a folder user.
                    mLoginStatusCallback.onLoginImportCompleted();
                    if ((mPFUserName!=null)&&(mPFUserName.length()>0)) {
                        closeMyFragment();
                    }
                }
                else
                {
                    if (url.toLowerCase().contains("mailto")) {
                        // The username is parsed only for logging; the broadcast itself carries no
                        // username.
                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                        // Allow both & and space
                        sanitizer.registerParameter("username", UrlQuerySanitizer.getAmpAndSpaceLegal());
                        sanitizer.parseUrl(url);
                        String username = sanitizer.getValue("username");
                        Log.d("GCAccountLoginFragment", "User = "+username);
                        sendEmailAction();
                    }
                    else
                        Log.i("GCAccount page" , "No action on webview load");
                }

            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same handling as onPageStarted, but it also enables and colours the profile link,
            // and returning true keeps the WebView off the thank-you page.
            if (url.contains("thank-you")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.registerParameter("GEC", UrlQuerySanitizer.getAllIllegal());
                // Allow both & and space
                sanitizer.registerParameter("username", UrlQuerySanitizer.getAmpAndSpaceLegal());
                sanitizer.parseUrl(url);
                mGecAccountId = sanitizer.getValue("GEC");
                mGecAccountUser = sanitizer.getValue("username");
                Log.i(TAG, String.format("Id = %s,  user=%s", mGecAccountId, mGecAccountUser));

                if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,1);
                }else {
                    mUserPageUrl = String.format("/MBViewerNew.html?GEC=%s&layer=%s&from=app&udw=1",mGecAccountId,2);
                }
                mUserPageUrl =  com.ixvimex.constants.ServerBase.WEB+mUserPageUrl;

                mGCAccountTitle.setText(mGecAccountUser);
                mProfile.setEnabled(true);
                mProfile.setClickable(true);
                if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                {
                    mProfile.setTextColor(getResources().getColor(R.color.blu_light));
                }
                else
                {
                    mProfile.setTextColor(getResources().getColor(R.color.verde_active_captain));
                }

                GECServer.get().loginToGECAccount(getActivity(), mGecAccountId, mGecAccountUser);
                if (FriendsManager.get()!=null) FriendsManager.get().reset();
                sendLoginStatusChanged();

                if((mCallerPage!=null)&&(mCallerPage.contains("GlobalSettings"))) {
                    closeMyFragment();
                    launchProfilePage();
                }
                else {
                    if((GECServer.get().isUserLoggedIn())&&(mCallerPageOnBoarding!=null)&&(mCallerPageOnBoarding.contains("OnBoardingActions"))) {
                        launchProfilePage();
                    }
                    else
                    {
                        view.loadUrl(mUserPageUrl);
                    }
                }

                return true;
            }
            else
            {
                if ((url.toLowerCase().contains("kmz"))||(url.toLowerCase().contains("gpx"))||(url.toLowerCase().contains("kml")))
                {
                    if ((mPFUserName!=null)&&(mPFUserName.length()>0)) {
                        // manage the PF import processing
                        final Activity activity = getActivity();
                        final LoginStatusCallbacks callback = mLoginStatusCallback;
                        // A single-thread executor runs the folder import off the UI thread;
                        // shutdown after execute lets the queued task finish and then ends the
                        // thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                GECAccountFolderManager.get(activity).processDataFileFromUrl(url, mPFUserName, false);
                                // The completion callback is posted back to the UI thread once
                                // processing returns.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onLoginImportCompleted();
                                    }
                                });
                            }
                        });
                        executor.shutdown();
                    }
                    else {
                        GECServer.get().importFromServer(url, "");
                        mLoginStatusCallback.onLoginImportCompleted();
                    }
                    // Closes right away without waiting for the background import to finish.
                    if ((mPFUserName!=null)&&(mPFUserName.length()>0)) {
                        closeMyFragment();
                    }
                    // Returning true means the file URL is never loaded as a page.
                    return true;
                }
                else
                {
                    if (url.toLowerCase().contains("mailto")) {
                        sendEmailAction();
                        return true;
                    }
                    else
                        return false;
                }

            }
        }

    }

    private void closeMyFragment() {
        // Removing this fragment and popping the back stack are both committed asynchronously. The
        // pop undoes the most recent back-stack transaction, which for this screen is the one that
        // added it.
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        fm.popBackStack();
    }

    private void sendEmailAction() {
        Log.d("sender", "Broadcasting message");
        // Local broadcast, so only receivers in this process registered for
        // "Gec_Event_SendEmailSupport" get it; the extra marks the request as account
        // cancellation.
        Intent intent = new Intent("Gec_Event_SendEmailSupport");
        intent.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailCancelAccount");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    private void closeOnBoardingFragment() {
        // Performs the same removal and back-stack pop as closeMyFragment.
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        fm.popBackStack();
    }

    @Override
    public void onPause() {
        // Every pause asks the host to refresh its login display, so leaving the screen after a
        // sign-in or sign-out updates it.
        super.onPause();
        // Notify status change
        if (mLoginStatusCallback != null) {
            mLoginStatusCallback.onLoginStatusChanged();
        }

    }

    private void sendLoginStatusChanged() {
        // The same action as the delayed broadcast sent after sign-out, so one receiver handles
        // both directions.
        Intent intent = new Intent("Gec_Event_LoginStatusChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void launchProfilePage() {
        // The profile fragment gets the full login URL and the onboarding caller tag. A result it
        // posts under "requestKey" with the caller flag true is what onCreate's listener treats as
        // sign-out.
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("WebAddress",MobileAppConstants.LOGINURLFULL);
        args.putString("OnBoarding",EXTRA_CALLER_ONBOARDING);
        Fragment fragmentProfile = new GCAccountProfileFragment();
        fragmentProfile.setArguments(args);

        // Added rather than replaced, so this fragment stays underneath unless closed first; back
        // pops the "LoginOrImport" entry.
        fm.beginTransaction().add(R.id.fragmentContainer,fragmentProfile).addToBackStack("LoginOrImport").commit();

    }

}
