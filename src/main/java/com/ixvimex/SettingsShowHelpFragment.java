/*
 * Shows a page in a WebView whose address comes from a string resource, with a back button that
 * removes the fragment. onCreateView wires the button to closeMyFragment and loads the page, and
 * no other state is kept.
 */
package com.ixvimex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class SettingsShowHelpFragment extends Fragment {
    private ImageButton mBackButton;
    private static final String TAG="ShowHelpFragment";
    private WebView mShowHelpSiteWebView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout. Note that attachToRoot is false
        View v = inflater.inflate(R.layout.settings_showhelp, container, false);
        mBackButton=(ImageButton) v.findViewById(R.id.imageButtonShowHelpBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment();
            }
        });

        mShowHelpSiteWebView=(WebView)v.findViewById(R.id.webViewHelpSite);

        // Looks up the resource named app_mail by name at run time. If no such string exists in
        // the package, getIdentifier yields 0 and getString throws Resources.NotFoundException.
        String mail=ApplicationContextProvider.getContext().getResources().getString(ApplicationContextProvider.getContext().getResources().getIdentifier("app_mail","string",ApplicationContextProvider.getContext().getPackageName()));

        mShowHelpSiteWebView.loadUrl(mail);


        return v;
    }

    /**
     * Removes this fragment, then also pops the top entry of the activity's fragment back stack.
     */
    private void closeMyFragment() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();

    }
}
