package com.ixvimex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The "HV" settings page GlobalSettingsFragment opens for the ForceAction "ForceSettingsHV". No
 * caller or neighbouring screen tells what it sets, so it holds only its title and back button.
 */
public class HVSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_hv, container, false);
        v.findViewById(R.id.imageButtonHvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return v;
    }
}
