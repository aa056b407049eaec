/*
 * Shows a menu of tutorial sequences and starts the one the user picks through the TutorialManager
 * singleton. The sequences are grid charts, route editing, map gestures, principal buttons and
 * settings. Grid, gestures, principal buttons and settings each have an icon and a label with
 * identical handlers; editing has only the icon. Most choices send the local
 * "Gec_Event_Mainmenuclosed" broadcast before starting. Settings instead sets a preference flag,
 * broadcasts a start request and removes this fragment. Step positions come from the
 * "Tutorial_id_sequence" preference, which defaults to 0, and the preferences are opened in
 * onCreate so the listeners built in onCreateView can read them.
 */
package com.ixvimex.tutorial;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DialogPopup;
import com.ixvimex.NavManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.NetworkStatusReceiver;

public class TutorialOptionsFragment extends Fragment {



    /**
     * An empty public constructor lets the framework recreate the fragment by reflection.
     */
    public TutorialOptionsFragment() {

    }

    private ImageButton mBackButton;
    private ImageButton mEditingSequence, mGestureSequence, mPrincipalButtons,mGridSequence, mSettingsSequence;
    private TextView tv_gestures,tv_grid,tv_principalButtons,tv_mainMenu;
    /**
     * Same private preferences file the weather fragment opens. It is read for
     * "Tutorial_id_sequence" and written for "first_run_settings".
     */
    private SharedPreferences mPrefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate, when getActivity() is non-null, so every click handler built later
        // in onCreateView can use it.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_tutorial_options,
                container, false);


        mBackButton = v.findViewById(R.id.ib_settings_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back button only removes this menu; unlike most tutorial choices it sends no
                // menu-closed broadcast.
                closeMyFragment();
            }
        });


        //
        /////////////////////////////////GRID//////////////////////////////////
        /////////////////////////////////GRID//////////////////////////////////
        //
        mGridSequence = v.findViewById(R.id.ib_chart_download);
        tv_grid = v.findViewById(R.id.tv_grid);
        mGridSequence.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The grid tutorial needs a network connection. Without one, only an alert with an
                // OK button appears and no tutorial state changes.
                if(NetworkStatusReceiver.isNetworkAvailable())
                {
                    sendMainMenuClosedAction();
                    TutorialManager.get().setStatusSequence("Tutorial_grid_status");
                    // sequenceGridCharts returns a boolean. Only when it is true is the tutorial
                    // marked active and the bar set to -1, instead of the stored step index the
                    // other sequences pass.
                    if (TutorialManager.get().sequenceGridCharts()){
                        TutorialManager.get().setIsActive(true);
                        TutorialManager.get().navigationSequenceBar(-1);
                    }
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.network_alert_message)
                            .setTitle(R.string.network_alert_title)
                            .setIcon(R.drawable.icon);


                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing

                                }
                            });
                    //Show Dialog
                    builder.create().show();
                }

            }
        });
        // Repeats the icon handler above exactly, so a change to one must be copied to the other.
        tv_grid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(NetworkStatusReceiver.isNetworkAvailable())
                {
                    sendMainMenuClosedAction();
                    TutorialManager.get().setStatusSequence("Tutorial_grid_status");
                    if (TutorialManager.get().sequenceGridCharts()){
                        TutorialManager.get().setIsActive(true);
                        TutorialManager.get().navigationSequenceBar(-1);
                    }
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.network_alert_message)
                            .setTitle(R.string.network_alert_title)
                            .setIcon(R.drawable.icon);


                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing

                                }
                            });
                    //Show Dialog
                    builder.create().show();
                }

            }
        });

        /////////////////////////////////EDITING ROUTE//////////////////////////////////
        /////////////////////////////////EDITING ROUTE//////////////////////////////////
        mEditingSequence = v.findViewById(R.id.ib_editing);
        // Closes this menu first, then takes one of three paths depending on whether a route is
        // being edited or a navigation is running. Every path that starts the tutorial goes
        // through startTutorialEditingRoute.
        mEditingSequence.setOnClickListener(v1 -> {
            closeMyFragment();
            sendMainMenuClosedAction();
            // RouteManager.get() is checked for null before isEditing is called. While an edit is
            // in progress the tutorial is not started directly; it starts only from the popup's
            // result.
            if (RouteManager.get() != null && RouteManager.get().isEditing()) {
                    FragmentManager fm = RouteManager.get().getAppActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The popup is shown through the platform FragmentManager of RouteManager's
                    // activity, because this fragment was removed at the top of the handler. v is
                    // the inflated root captured from onCreateView, so the popup is placed at its
                    // left and top.
                    DialogPopup popup = DialogPopup.newInstanceRecPopup(37, v.getLeft(), v.getTop());
                    popup.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int result) {
                            // Result 14 discards the route edit, stops editing and starts the
                            // tutorial. Result 15 marks the tutorial inactive. Any other result
                            // does nothing.
                            switch(result){
                                case 14:
                                    RouteManager.get().deleteRouteEdit();
                                    RouteManager.get().stopEditing();
                                    startTutorialEditingRoute();
                                    break;
                                case 15:
                                    TutorialManager.get().setIsActive(false);
                                    return;
                            }
                        }
                    });
                    popup.show(ft, "popup");
            } else {
                // With no edit in progress, a running navigation is stopped first. Both branches
                // then start the editing tutorial.
                if (NavManager.get() != null && NavManager.get().isNavigating()) {
                    NavManager.get().stopNavigation();
                    startTutorialEditingRoute();
                } else {
                    startTutorialEditingRoute();
                }
            }
        });

        /////////////////////////////////GESTURES//////////////////////////////////
        /////////////////////////////////GESTURES//////////////////////////////////
        mGestureSequence = v.findViewById(R.id.ib_gestures);
        tv_gestures = v.findViewById(R.id.tv_gestures);
        mGestureSequence.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMainMenuClosedAction();
                TutorialManager.get().setIsActive(true);
                TutorialManager.get().setStatusSequence("Tutorial_gesture_status");
                // The same stored step index (default 0) goes to the gesture sequence and to the
                // navigation bar, so both start from the saved step.
                TutorialManager.get().sequenceMapGesture(mPrefs.getInt("Tutorial_id_sequence", 0));
                TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence", 0));
            }
        });
        tv_gestures.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMainMenuClosedAction();
                TutorialManager.get().setIsActive(true);
                TutorialManager.get().setStatusSequence("Tutorial_gesture_status");
                TutorialManager.get().sequenceMapGesture(mPrefs.getInt("Tutorial_id_sequence", 0));
                TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence", 0));
            }
        });

        /////////////////////////////////PRINCIPAL COMPONENTS//////////////////////////////////
        /////////////////////////////////PRINCIPAL COMPONENTS//////////////////////////////////
        mPrincipalButtons = v.findViewById(R.id.ib_main_buttons);
        tv_principalButtons = v.findViewById(R.id.tv_principal_buttons);
        mPrincipalButtons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMainMenuClosedAction();
                TutorialManager.get().setStatusSequence("Tutorial_Buttons_status");
                // Unlike the gesture handler, this sets the bar and starts the sequence before
                // setIsActive(true).
                TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence", 0));
                TutorialManager.get().sequenceButtons();
                TutorialManager.get().setIsActive(true);

            }
        });
        tv_principalButtons.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMainMenuClosedAction();
                TutorialManager.get().setStatusSequence("Tutorial_Buttons_status");
                TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence", 0));
                TutorialManager.get().sequenceButtons();
                TutorialManager.get().setIsActive(true);
            }
        });
        /////////////////////////////////SETTINGS//////////////////////////////////
        /////////////////////////////////SETTINGS//////////////////////////////////
        mSettingsSequence = v.findViewById(R.id.ib_menu);
        tv_mainMenu = v.findViewById(R.id.tv_settings_features);
        mSettingsSequence.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The settings tutorial is not started here. first_run_settings is set true and a
                // local broadcast asks a receiver to start it; then this menu is removed. No
                // menu-closed broadcast is sent.
                TutorialManager.get().setStatusSequence("Tutorial_settings_status");
                mPrefs.edit().putBoolean("first_run_settings",true).apply();
                startTutorialSettings();
                closeMyFragment();
            }
        });
        tv_mainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TutorialManager.get().setStatusSequence("Tutorial_settings_status");
                mPrefs.edit().putBoolean("first_run_settings",true).apply();
                startTutorialSettings();
                closeMyFragment();
            }
        });
        // For this app type the editing row and its separator are hidden, so the editing tutorial
        // cannot be chosen. The comparison ignores case.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            View tvEdit = v.findViewById(R.id.ll_editing);
            tvEdit.setVisibility(View.GONE);
            View separatoreEditing = v.findViewById(R.id.ll_separatoreediting);
            separatoreEditing.setVisibility(View.GONE);
        }



        return v;
    }


    /**
     * Sets the bar to the saved step, then the status and the active flag, then starts the editing
     * sequence at that same step. Both reads default to 0.
     */
    private void startTutorialEditingRoute(){
        TutorialManager.get().navigationSequenceBar(mPrefs.getInt("Tutorial_id_sequence",0));
        TutorialManager.get().setStatusSequence("Tutorial_editingroute_status");
        TutorialManager.get().setIsActive(true);
        TutorialManager.get().sequenceEditingRoute(mPrefs.getInt("Tutorial_id_sequence",0));
    }

    private void closeMyFragment(){
        // commit and popBackStack are both queued rather than run at once, so statements after a
        // call to this method still run before the fragment is actually removed.
        this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        this.getActivity().getSupportFragmentManager().popBackStack();


    }

    private void sendMainMenuClosedAction(){
        // Sent through the application context, so the broadcast does not depend on this fragment
        // still being attached. Receivers match this action string.
        Intent localIntent = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(localIntent);
    }

    private void startTutorialSettings() {

        // getActivity() must be non-null here. That holds because the settings handlers call this
        // before closeMyFragment.
        Intent localIntent = new Intent("Tutorial_start_settings");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);
    }

}
