/*
 * Shows an embedded single sign-on page in a WebView and turns its ticket redirect into a server
 * token. Before loading, onCreateView wipes the WebView's history, form data, cache, cookies and
 * client-certificate choices so each visit starts signed out. The WebViewClient watches each
 * navigation for a "?ticket=" query and hands the split address to requestACToken. That method
 * asks the server manager for a token on a background thread, then either closes the fragment or
 * shows a help dialog. The host activity must implement LoginStatusCallbacks, which is called
 * whenever the fragment pauses.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.ac.AC2ServerManager;

import java.util.Locale;

public class ACLoginFragment extends Fragment {

	private static final String TAG = "ACLoginFragment";
    private SharedPreferences mPrefs;
	private ImageButton mBackButton;
	private TextView mACAccountTitle;
	private String mACLoginUrl = new String();
    private WebView mACAccountWebView;
    private LoginStatusCallbacks mLoginStatusCallback;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // LoginStatusCallbacks.
        mLoginStatusCallback = (LoginStatusCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps onPause from calling into an activity the fragment is no
        // longer attached to.
        mLoginStatusCallback = null;
    }

    public interface LoginStatusCallbacks {
    	void onACLoginStatusChanged(); 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.settings_ac_login, container, false);
        mPrefs = this.getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        
        // login page address passed in by the caller
        mACLoginUrl = getArguments().getString("WebAddress");

        // fill in client id and language
        String lang = Locale.getDefault().getLanguage();
        mACLoginUrl = String.format(mACLoginUrl, "YOUR_SSO_CLIENT_ID", lang);
        
        // The page loaded is the fixed embed address built from the SSO base, with the device
        // language as locale, for example "fr" on a French device, and social sign-in switched
        // off.
        mACLoginUrl = com.ixvimex.constants.ServerBase.SSO + "/sso/embed?clientId="+"YOUR_SSO_CLIENT_ID"+"&locale="+lang+"&socialEnabled=false";
        
        // close AC Login fragment when X is hit
        mBackButton = (ImageButton) v.findViewById(R.id.imageButtonACLoginBack);
        mBackButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		closeMyFragment();
        	}
        });
        
        // title for AC Login fragment
        mACAccountTitle = (TextView) v.findViewById(R.id.TextViewACLoginTitle);
        mACAccountTitle.setText(getString(R.string.ac_login_title));
        
		// setup webview
		mACAccountWebView = (WebView) v.findViewById(R.id.webViewAccount);
		mACAccountWebView.getSettings().setJavaScriptEnabled(true);
		mACAccountWebView.getSettings().setSupportZoom(false);
		mACAccountWebView.getSettings().setBuiltInZoomControls(false);
		// With no cache, every load fetches the sign-in page afresh rather than serving a stored
		// copy.
		mACAccountWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // This client catches the ticket redirect; without it the WebView would load the redirect
        // like any page and no token would be requested.
        mACAccountWebView.setWebViewClient(new GCAccountWebViewClient());

        // reset web view
        mACAccountWebView.clearHistory();
        // Clearing before the load below keeps form entries and cached pages from an earlier
        // sign-in from being reused.
        mACAccountWebView.clearFormData();
        mACAccountWebView.clearCache(true);

        // clear cookies
    	clearCookies( this.getActivity() );

        // clear client certificates
        WebView.clearClientCertPreferences(null);
        
		mACAccountWebView.loadUrl(mACLoginUrl);

        return v;
    }
    
    public static void clearCookies (Context context) {
		Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
		// Removes every cookie in the app's shared WebView cookie store, not only the sign-in
		// site's, and flush writes the emptied store to persistent storage.
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
    }    
    
    @Override
    public void onPause() {
        super.onPause();
        
		// Runs on every pause, including when closeMyFragment removes the fragment, so the
		// activity re-checks sign-in state after success, failure or the close button.
		if (mLoginStatusCallback != null)
			mLoginStatusCallback.onACLoginStatusChanged();
	}
    
    private void closeMyFragment() {
		getActivity().getSupportFragmentManager()
						.beginTransaction()
						.remove(this)
						.commit();
		// The remove transaction takes this fragment off screen even if it was added without a
		// back stack entry, and popBackStack then drops the entry when there is one.
		getActivity().getSupportFragmentManager().popBackStack();
    }
    
   private class GCAccountWebViewClient extends WebViewClient {
   	
       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	   // the login page redirects with the service ticket appended to the url
    	   if (url.contains("?ticket=")) {
    		   
    		   // For "a/b?ticket=XY", endIndex is 3, the part before is "a/b", and the ticket
    		   // starts 8 characters later, the length of "?ticket=", giving "XY"; only the first
    		   // occurrence counts.
    		   int endIndex = url.indexOf("?ticket=");
    		   String displayName = url.substring(0, endIndex);
    		   String ticket = url.substring(endIndex+8 ,url.length());
    		   Log.i(TAG, displayName);
    		   
    		   if (displayName != null && ticket != null) {
	    		   requestACToken( displayName, ticket);
	               // Returning true stops the WebView from loading the redirect; any other address
	               // returns false and loads normally.
	               return true;
    		   }
    	   }
           return false;
       }
   }
   
   private void requestACToken(final String gcDisplayName, final String gcTicket) {
   	
   	class requestACTokenTask extends AsyncTask<Void, Void, Boolean> {
   		
           @Override
           protected Boolean doInBackground(Void... params) {

               // The server request runs on a background thread, and its boolean picks the branch
               // in onPostExecute.
               return (AC2ServerManager.get().requestDBActiveCaptainToken(gcDisplayName, gcTicket));

           }

           @Override
           protected void onPostExecute(Boolean result) {
               // A page closed while the request ran has no screen left to close or to warn on.
               if (!isAdded())
                   return;
        	   // On success the WebView is wiped again so the finished session is not left in it,
        	   // then the fragment closes.
        	   if (result == true) {
                   mACAccountWebView.clearHistory();
                   mACAccountWebView.clearFormData();
                   mACAccountWebView.clearCache(true);
	        	   closeMyFragment();
           	   } else {       	   
        			// modal dialog
        			 AlertDialog.Builder builder = new AlertDialog.Builder(ACLoginFragment.this.getActivity());
        			 builder.setMessage(R.string.ac_login_accounthelp)
        			       .setTitle(R.string.ac_login_title)
        			       .setIcon(R.drawable.icon);
        			 // Tapping OK closes the fragment; dismissing the dialog another way leaves
        			 // the sign-in page open.
        			 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        			           @Override
        			           public void onClick(DialogInterface dialog, int id) {
        			               closeMyFragment();
        			           }
        			       });

        			 // Create the AlertDialog
        			 AlertDialog dialog = builder.create();
        			 dialog.show();
           	   }
             }
       }
       
       (new requestACTokenTask()).execute();
   }
}
