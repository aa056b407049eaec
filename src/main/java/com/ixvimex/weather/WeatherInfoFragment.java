/*
 * Displays weather information for a point or a buoy as HTML inside a WebView. Input comes from
 * the fragment arguments, or from the host activity's intent extras when there are none. It is
 * either a ready JSON string under "WeatherInfo", or a point or buoy that a background loader
 * turns into JSON through WeatherManager. In both cases createWebPage escapes the JSON's "div"
 * field into a JavaScript statement and loads a bundled asset page. When that page finishes
 * loading, the WebViewClient runs the statement to replace the page body. Closing removes the
 * fragment and broadcasts "GEc.Event.closeTide".
 */
package com.ixvimex.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;

import java.util.HashSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfoFragment extends Fragment {
    private static final String TAG = "WeatherInfoFragment";
    /**
     * Loader id. Looking it up on each onCreateView lets an existing loader be restarted instead
     * of a second one being created.
     */
    private static final int WEATHER_LOADER_TASK = 1;

    /**
     * Parsed weather JSON. It is set either from the argument string or by onLoadFinished, and
     * must be non-null before createWebPage runs.
     */
    private JSONObject mWeatherInfo;
    private String mWeatherInfoString;
    private myGeoPoint mWeatherPoint;
    private MapObject mWeatherBuoy;
    private String mWeatherBuoyID;

    private WebView mWeatherInfo_wv;
    private TextView mWeatherInfoTitle;
    private ImageButton mBackButton;

    private LinearLayout m_WeatherWebView_ll;
    private FrameLayout mProgress_fl;
    private ProgressBar mProgressBar ;
    private int mColorButtonsResID;
    private SharedPreferences mPrefs;
    /**
     * JavaScript statement built by createWebPage and run by the WebViewClient once the asset page
     * has loaded. It is null until createWebPage has run.
     */
    private String mBodyjs;

    public WeatherInfoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeatherInfoString = null;
        mWeatherInfo = null;
        mWeatherPoint = null;
        mWeatherBuoyID = null;
        mWeatherBuoy = null;
        // The colour is looked up by name at runtime. getIdentifier returns 0 when the app package
        // has no such colour resource.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());


    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.weather_info, container, false);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mProgress_fl = v.findViewById(R.id.fl_weatherinfo_progress);
        mProgressBar = v.findViewById(R.id.pb_weatherinfo_spinner);
        // Fix the color of the bar
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(mColorButtonsResID), android.graphics.PorterDuff.Mode.MULTIPLY);

        m_WeatherWebView_ll = (LinearLayout) v.findViewById(R.id.ll_weatherinfo);

        // See if the input weather info is coming from a bundle
        Bundle args = getArguments();
        // Falls back to the host activity's intent extras when the fragment was created without
        // arguments.
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }
        if (args != null) {
            mWeatherInfoString = args.getString("WeatherInfo");
            mWeatherPoint = args.getParcelable("WEATHERPOINT");
            mWeatherBuoyID = args.getString("WEATHERBUOYID");
            mWeatherBuoy = (MapObject) args.getSerializable("WEATHERBUOY");
        }
        // A ready string takes priority: when it is present no loader runs, even if a point or
        // buoy was also passed. If parsing fails, mWeatherInfo stays null and onViewCreated
        // renders nothing.
        if (mWeatherInfoString != null) {
            // Convert the weather info from String to JSONObject
            try {
                mWeatherInfo = new JSONObject(mWeatherInfoString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // See if the input site is coming in as a GeoPoint
            if ((mWeatherPoint != null)||(mWeatherBuoy != null)) {
                // Make the web page invisible and show a progress wheel
                m_WeatherWebView_ll.setVisibility(View.GONE);
                mProgress_fl.setVisibility(View.VISIBLE);

                // Retrieve the weather information in a loader for the input weather site.
                LoaderManager lm = getLoaderManager();
                Loader<JSONObject> loader = lm.getLoader(WEATHER_LOADER_TASK);
                // initLoader would hand back a finished loader's cached result. When a loader
                // already exists, restartLoader forces a fresh download for the current point or
                // buoy.
                if (loader == null) {
                    lm.initLoader(WEATHER_LOADER_TASK, null, new WeatherLoaderCallbacks());
                } else {
                    lm.restartLoader(WEATHER_LOADER_TASK, null, new WeatherLoaderCallbacks());
                }
            }

        }

        // Back button
        mBackButton = (ImageButton) v.findViewById(R.id.ib_weatherinfo_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeMyFragment();
            }
        });

        GECServer.get().isUserLoggedIn();



        // Create the web view.

        mWeatherInfo_wv = (WebView) v.findViewById(R.id.wv_weatherinfo);
        // Fully transparent background, so the layout behind shows through the page.
        mWeatherInfo_wv.setBackgroundColor(0x00000000);
        // JavaScript must be enabled because the page body is filled by evaluateJavascript.
        mWeatherInfo_wv.getSettings().setJavaScriptEnabled(true);
        mWeatherInfo_wv.getSettings().setSupportZoom(true);
        mWeatherInfo_wv.getSettings().setBuiltInZoomControls(false);
        // Pages loaded from file URLs, such as the asset page, may not read other files or
        // cross-origin content.
        mWeatherInfo_wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWeatherInfo_wv.getSettings().setAllowFileAccessFromFileURLs(false);
        mWeatherInfo_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Bypasses the cache, so every load reads the asset page anew.
        mWeatherInfo_wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWeatherInfo_wv.setWebChromeClient(new WebChromeClient());

        // onPageFinished fires after the loadUrl in createWebPage and runs mBodyjs, so
        // createWebPage must set mBodyjs before loading the page.
        mWeatherInfo_wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fill the loaded page body with the weather info
                    mWeatherInfo_wv.evaluateJavascript(mBodyjs,null);

                }
        });


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fill in the weather info of the screen, assuming we were able to find it,
        // either in the bundle contents or as a result of the loader.
        if (mWeatherInfo != null) {
            // Remove loading icon.
            mProgress_fl.setVisibility(View.GONE);
            m_WeatherWebView_ll.setVisibility(View.VISIBLE);
            // Relies on mWeatherInfo_wv, which onCreateView sets up before onViewCreated is
            // called.
            createWebPage();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void closeMyFragment() {
        this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        this.getActivity().getSupportFragmentManager().popBackStack();

        // Unlike the tutorial menu's close, this close also broadcasts a close event.
        sendMainMenuClosedAction();

    }

    private void sendMainMenuClosedAction(){
        // Uses a different action string from the tutorial menu's menu-closed broadcast.
        Intent localIntent = new Intent("GEc.Event.closeTide");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(localIntent);
    }
    //  =================================================
    private void createWebPage() {

        String html = "";

        // optString yields empty text rather than an exception when there is no "div" key, so the
        // page body is then simply emptied.
        html = mWeatherInfo.optString("div");

        Log.d(TAG, html);
        html.replace("'","\\'");
        // escapeEcmaScript escapes quotes, backslashes and control characters so the HTML fits
        // inside the single-quoted JavaScript literal; for example it's becomes it\'s.
        mBodyjs = "document.body.innerHTML = '" + StringEscapeUtils.escapeEcmaScript(html) + "';";

        Log.d(TAG, "Launching evaluateJavascript: body");
        // Loaded only after mBodyjs is set. The WebViewClient injects the body once this page
        // finishes.
        String file = "file:///android_asset/MyAssets/web1.html";
        mWeatherInfo_wv.loadUrl(file);
    }
    ////  =================================================
    /// Loader callbacks for the weather info
    //
    private class WeatherLoaderCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {

        /**
         * Ignores i and bundle. The loader is built from the fragment's point and buoy as they are
         * at creation time.
         */
        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            // This loader downloads the weather info for the point or buoy
            return new WeatherLoader(getContext(), mWeatherPoint, mWeatherBuoy);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject weatherInfo) {
            // A null result leaves the progress frame showing and the page hidden.
            if (weatherInfo != null) {
                mWeatherInfo = weatherInfo;

                // Make the web page visible and remove the progress wheel
                m_WeatherWebView_ll.setVisibility(View.VISIBLE);
                mProgress_fl.setVisibility(View.GONE);
                createWebPage();
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    }
    //  ==========================================================
    //  ==========================================================
    // Load the weather info for a point or a buoy.
    private static class WeatherLoader extends DataLoader<JSONObject>   {
        myGeoPoint theWeatherPoint;
        MapObject theBuoyObject;
        String theSearchText;
        private HashSet<Integer> seletctedInterestsFilters;

        /**
         * Static nested class, so it holds no reference to the fragment, only to the point and
         * buoy passed in.
         */
        public WeatherLoader(Context context, myGeoPoint theWeatherPoint, MapObject theBuoyObject) {
            super(context);
            this.theWeatherPoint = theWeatherPoint;
            this.theBuoyObject = theBuoyObject;

        }

        @Override
        public JSONObject loadInBackground() {
            // Empty result when there is neither a point nor a buoy.
            JSONObject tempWeather = new JSONObject();
            // The point wins when both are set. With neither, the empty, non-null object is
            // returned, and onLoadFinished renders an empty body from it.
            if (theWeatherPoint != null) {
                tempWeather = WeatherManager.get().getWeatherAtCoord(theWeatherPoint, 1, null);
            } else if (theBuoyObject != null) {
                // Buoy lookup passes the buoy's weather ID together with its name and description.
                tempWeather = WeatherManager.get().getWeatherBuoyWithID(theBuoyObject.getWeatherBuoyID(), theBuoyObject.name, theBuoyObject.description);
            }
            return tempWeather;
        }
    }
}
