/*
 * Settings screen for depth-track sharing, with switches for enabling it, accepting the data
 * license and sending anonymously. Each switch writes straight through to the CsbNoaaManager
 * singleton, and refreshUI then reloads every switch from the stored preferences. The enable and
 * license switches drive the same flag, so they always show the same state. The anonymous switch
 * is enabled only while sharing is active.
 */
package com.ixvimex.csb;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.R;

public class CsbSettingsFragment extends Fragment {

    private static final String TAG = "CsbSettingsFragment";
    /**
     * Resolved by resource name at creation time.
     */
    private int mColorButtonsResID;

    private Switch mCsb_sw;
    private Switch mLicense_sw;
    private Switch mSendAnonimously_sw;
    private ImageButton mBackButton;
    private TextView mLicenseLink_tv;

    public CsbSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColorButtonsResID= getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_csb, container, false);

        mCsb_sw = (Switch) v.findViewById(R.id.sw_csb_enable);
        mCsb_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mCsb_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mLicense_sw = (Switch) v.findViewById(R.id.sw_csb_license);
        mLicense_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mLicense_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        mSendAnonimously_sw = (Switch) v.findViewById(R.id.sw_csb_sendanonymous);
        mSendAnonimously_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSendAnonimously_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

            // If enabling fails because no location service is set, the manager stores false, and
            // refreshUI unchecks the switch. That fires this listener again with false, which the
            // manager treats as a no-op because the value has not changed.
            mCsb_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                   @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                                       CsbNoaaManager.get().setCsbActive(checked);
                                                        refreshUI();
                                                    }
                                               }

            );
            // The license switch sets the same active flag as the enable switch, so accepting the
            // license turns sharing on and declining it turns sharing off.
            mLicense_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                   @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                                       CsbNoaaManager.get().setCsbActive(checked);
                                                       refreshUI();
                                                   }
                                               }
            );
            // Only the anonymity preference changes; the track being recorded is kept.
            mSendAnonimously_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                   @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                                       CsbNoaaManager.get().setCsbAnonymous(checked);
                                                       refreshUI();
                                                   }

                                               }
            );

            mBackButton = (ImageButton) v.findViewById(R.id.ib_csb_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMyFragment(false);
                }
            });
            mLicenseLink_tv = (TextView) v.findViewById(R.id.tv_csb_licenselink);
            // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes it
            // open when tapped.
            mLicenseLink_tv.setText(Html.fromHtml("<a href=\"https://www.creativecommons.org/publicdomain/zero/1.0/deed.en\">Creative Commons 1.0 Universal public domain dedication (CC0)</a>"));
            mLicenseLink_tv.setMovementMethod(LinkMovementMethod.getInstance());

            refreshUI();
            return v;
    }


    /**
     * CsbNoaaManager.get() must already return an instance. Calling setChecked with the value a
     * switch already has does not fire its listener, so this refresh triggers no loop.
     */
    private void refreshUI() {
        mCsb_sw.setChecked(CsbNoaaManager.get().isCsbActive());
        mLicense_sw.setChecked(CsbNoaaManager.get().isCsbActive());
        mSendAnonimously_sw.setChecked(CsbNoaaManager.get().isCsbAnonymous());
        if( CsbNoaaManager.get().isCsbActive() ){
            mSendAnonimously_sw.setEnabled(true);
        } else {
            mSendAnonimously_sw.setEnabled(false);
        }
    }

    /**
     * Removes this fragment, then either finishes the host activity or pops the back stack; every
     * caller shown here passes false.
     */
    private void closeMyFragment(boolean result) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (result) {
            getActivity().finish();
        }
        else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Public so the host can route its back key here; it closes the screen the same way as the
     * back button.
     */
    public  void onBackPressed() {

        closeMyFragment(false);
    }
}
