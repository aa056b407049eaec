/*
 * Shows the web address passed in the arguments, under the passed title, in a WebView that reuses
 * the help screen's layout. The arguments must be set before onCreateView runs, since
 * getArguments() is dereferenced without a null check. The back button removes the fragment and
 * pops the back stack.
 */
package com.ixvimex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SettingsShowWebSiteFragment extends Fragment {
    private ImageButton mBackButton;
    private static final String TAG="ShowHelpFragment";
    private WebView mShowSiteWebView;
    private TextView mShowSiteTitle;
    private double latitude;
    private double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout. Note that attachToRoot is false
        View v = inflater.inflate(R.layout.settings_showhelp, container, false);
        String webAddress="";
        String title="";
        // Reads the keys WebAddress and Title. A missing key gives null, not the empty defaults
        // above.
        webAddress=getArguments().getString("WebAddress");
        title=getArguments().getString("Title");

        mBackButton=(ImageButton) v.findViewById(R.id.imageButtonShowHelpBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment();
            }
        });

        mShowSiteTitle=(TextView) v.findViewById(R.id.imageButtonShowHelpTitle);
        mShowSiteTitle.setText(title);
        mShowSiteWebView=(WebView)v.findViewById(R.id.webViewHelpSite);

        // Clearing the cache and using LOAD_NO_CACHE make every load fetch from the network
        // instead of showing a stored copy.
        mShowSiteWebView.clearCache(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mShowSiteWebView.setWebViewClient(new WebViewClient());
        mShowSiteWebView.getSettings().setJavaScriptEnabled(true);
        mShowSiteWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mShowSiteWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mShowSiteWebView.loadUrl(webAddress);

        return v;
    }

    private void closeMyFragment() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();

    }
}
