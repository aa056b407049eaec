/*
 * Shows a web page whose address comes from the host activity's urlToLoad intent extra, in the
 * WebView of the sentieri_web layout. Addresses containing .pdf are wrapped in an online document
 * viewer link. Addresses naming certain social or search hosts change the activity title to the
 * share string. When the intent has no extras, the WebView is never given a page.
 */
package com.ixvimex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class DetailsWebFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup parent,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.sentieri_web, parent, false);				
		
        Bundle extras = getActivity().getIntent().getExtras();
        String url;
        if (extras != null) {
        	url = extras.getString("urlToLoad");
        	// Plain substring checks, so a match anywhere in the address, path or query counts.
        	if (url.contains("facebook") || url.contains("google") || url.contains("twitter")) {
				getActivity().setTitle(getString(R.string.share));
			}
        	if (url.contains(".pdf")) {
        		url = "https://docs.google.com/gview?embedded=true&url="+url;
        	}
        	WebView myWebView = (WebView) v.findViewById(R.id.sdi);
        	myWebView.getSettings().setJavaScriptEnabled(true);
        	myWebView.getSettings().setSupportZoom(true);
        	myWebView.getSettings().setBuiltInZoomControls(true);
        	myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        	myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        	myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			myWebView.loadUrl(url);
			// Returning false keeps every followed link loading inside this WebView instead of
			// handing it to another app.
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					return false; 
				}
			});
        }				
        
		return v;
	}

}
