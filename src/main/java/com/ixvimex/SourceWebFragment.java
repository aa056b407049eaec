/*
 * Shows the address passed as urlToLoad in a JavaScript-enabled WebView with caching off, and
 * keeps track-file and app-login links from loading there. Before loading, review pages retitle
 * the activity and PDF links go through Google's document viewer. Link clicks then pass through
 * shouldOverrideUrlLoading, which either shows a warning dialog or lets the WebView load the page.
 */
package com.ixvimex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class SourceWebFragment extends Fragment {

    private ImageButton mBack_ib;


    public SourceWebFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout. Note that attachToRoot is false
        View v = inflater.inflate(R.layout.sentieri_web, container, false);

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_sdi_back);

        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        WebView mywebView = (WebView) v.findViewById(R.id.sdi);
        WebSettings webSetting = mywebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        mywebView.clearCache(true);
        mywebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With no arguments, the empty default is loaded. A bundle without urlToLoad makes url
        // null, and the contains call below then throws.
        String url = "";


        Bundle args = getArguments();
        if(args!=null) {
            url = args.getString("urlToLoad");
        }

        if (url.contains("RatingSentiero")) {
            getActivity().setTitle(getString(R.string.recensioni));
        }

        // Example: a link ending in guide.pdf is loaded as the viewer's embed address with the
        // original link appended, so the PDF renders inside the page.
        if (url.contains(".pdf")) {
            url = "https://docs.google.com/gview?embedded=true&url=" + url;
        }

        mywebView.loadUrl(url);
        mywebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // No dot is required, unlike the '.kml' checks in SentieriWebFragment, so any link
                // containing these letters, say a path with gpxtools, also gets the warning and is
                // not loaded.
                if (url.contains("kml") || url.contains("kmz") || url.contains("gpx")) {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setMessage(getContext().getString(R.string.messaggio_stop_importazione_sito_esterno)).setTitle(getContext().getString(R.string.attenzione));
                    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dlg.create().show();
                    return true;

                }


                // Login pages of the source site are blocked and show the loginSettings message
                // instead.
                if (url.contains("source/loginApp")) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setMessage(getContext().getString(R.string.loginSettings)).setTitle(getContext().getString(R.string.attenzione));
                    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dlg.create().show();
                    return true;
                }
                // Returning false lets this WebView load every other link itself.
                return false;
            }
        });
        return v;
    }

    /**
     * Only called with false here, so it removes the fragment and pops the back stack without
     * finishing the activity.
     */
    private void closeMyFragment(boolean isStandalone) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
        if (isStandalone) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }
}
