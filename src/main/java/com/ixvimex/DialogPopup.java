/*
 * Shows one of many small popups, chosen by an integer type code, and reports the user's choice as
 * an integer through a listener before dismissing itself. A static factory stores the type code,
 * an optional device-size value and optional screen offsets in the fragment arguments, and
 * onCreate copies them into fields. onCreateView branches on the type code: it inflates a layout,
 * fills its texts, gives each active control a click handler that calls closePopup with a fixed
 * code, and places the window through fresh LayoutParams. onResume then resizes some of the
 * windows, and onStart sets the fade animation. The caller has to register a listener with
 * setDialogReturnListener; without one, a tap still dismisses the popup but the chosen code goes
 * nowhere.
 */
package com.ixvimex;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;

import java.util.ArrayList;

public class DialogPopup extends DialogFragment {
    /**
     * Tag for the log call in closePopup only. Every other log call in this class passes the
     * literal string "TAG".
     */
    private static final String TAG = "MyPopup";
    /**
     * Type code read from the "type" argument. It picks the branch in onCreateView and the sizing
     * rule in onResume, so a code must be handled in both places to get both content and a size.
     */
    private int tipo;
    /**
     * Device-size value from the "dispositivo" argument. Only newInstance sets it; popups built by
     * the newInstanceRecPopup factories read it as 0 through Bundle.getInt's default. onResume
     * gives a fixed window size only when it is 3 or more.
     */
    private int grandezzaDispositivo;
    /**
     * Pixel offsets from the "coordX"/"coordY" arguments, 0 when the popup comes from newInstance.
     * Most branches use only coordY plus 100, branches 11-13 use both unchanged as offsets from
     * the center, and branch 14 shifts both.
     */
    private int coordX, coordY;
    /**
     * Colour resource id looked up by name at runtime rather than through R.color.
     * Resources.getIdentifier returns 0 when the package has no colour with that name.
     */
    private int mColorButtonsResID;

    /**
     * Receiver for the chosen code. It is a plain field and not part of the arguments Bundle, so
     * it is null after fragment recreation until setDialogReturnListener is called again.
     */
    private dialogReturnListener mDialogReturnListener;

    /**
     * Factory for popups that need the device-size value but no position. coordX and coordY read
     * as 0 in onCreate, so bottom-anchored branches sit exactly 100 px above the bottom edge.
     */
    public static DialogPopup newInstance(int tipo, int grandezzaDispositivo) {
        DialogPopup IL = new DialogPopup();

        Bundle args = new Bundle();
        args.putInt("type", tipo);
        args.putInt("dispositivo", grandezzaDispositivo);
        // Values go into the arguments Bundle rather than fields because the framework keeps
        // arguments when it recreates the fragment, and onCreate reads them back from there.
        IL.setArguments(args);

        return IL;
    }

    /**
     * Factory for positioned popups without texts. "title", "subtitle" and "windowtype" stay
     * absent, and getString returns null for them.
     */
    public static DialogPopup newInstanceRecPopup(int tipo, int offsetx, int offsety) {
        DialogPopup IL = new DialogPopup();

        Bundle args = new Bundle();
        args.putInt("type", tipo);
        args.putInt("coordX", offsetx);
        args.putInt("coordY", offsety);
        IL.setArguments(args);

        return IL;
    }

    /**
     * Factory for the route-explorer popups 11-13, which read "title" and "windowtype"; 12 and 13
     * also read "subtitle". The window-type string decides whether the remove-highlight row is
     * shown.
     */
    public static DialogPopup newInstanceRecPopup(int tipo, int offsetx, int offsety, String name, String description, String windowtype) {
        DialogPopup IL = new DialogPopup();

        Bundle args = new Bundle();
        args.putInt("type", tipo);
        args.putInt("coordX", offsetx);
        args.putInt("coordY", offsety);
        args.putString("title", name);
        args.putString("subtitle", description);
        args.putString("windowtype", windowtype);
        IL.setArguments(args);

        return IL;
    }


    /**
     * Turns a tapped row label from the tipo 7 list back into a marker-type code by comparing it,
     * ignoring case, with the same string resources that built the list. Tapping the hazard row,
     * for example, calls closePopup with ACNHazard.ordinal(). A label matching none of the ten
     * strings calls nothing, and the popup stays open. The codes are enum ordinals, so reordering
     * the constants of AC2MarkerData.ACMarkerType changes the values the listener receives.
     */
    private void sendACResponse(String responsestring) {
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_anchorage))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNAnchorage.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_hazard))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNHazard.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_marina))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNMarina.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_boatramp))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNBoatRamp.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_business))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNBusiness.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_inlet))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNInlet.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_bridge))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNBridge.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_lock))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNLock.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_dam))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNDam.ordinal());
        }
        if (responsestring.equalsIgnoreCase(getResources().getString(R.string.ac_ferry))) {
            closePopup(AC2MarkerData.ACMarkerType.ACNFerry.ordinal());
        }
    }

    /**
     * class for managing the list of marker types
     */
    private class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

        /**
         * Row labels, kept by reference. The item count and each bound row read straight from this
         * list.
         */
        ArrayList<String> mInterestsList;

        public DataListAdapter(ArrayList<String> interests) {
            mInterestsList = interests;
        }
        /**
         * One row per label. With the ten labels built in tipo 7, the list shows ten rows.
         */
        @Override
        public int getItemCount() {
            return mInterestsList.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            String curInterest = mInterestsList.get(position);
            TextView NO_object         = (TextView) holder.itemView.findViewById(R.id.NO_object);

            NO_object.setText(curInterest);

            NO_object.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler sends the label text, not the position. The code the listener
                    // receives therefore depends only on which string matches in sendACResponse.
                    sendACResponse(curInterest);
                }
            });
        }

        /**
         * Inflates with the parent and attachToRoot false, so the row takes layout params suited
         * to the RecyclerView, which attaches the view itself.
         */
        @Override
        public DataListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // create a new view
            View v = LayoutInflater.from(getContext()).inflate(R.layout.cella_no_result_alert, parent, false);


            return new MyViewHolder(v);
        }

        /**
         * Holds no child references; onBindViewHolder finds the text view each time.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {


            public MyViewHolder(View v) {
                super(v);
            }

        }




    }






    /**
     * Single callback carrying the code picked in the popup. The same number means different
     * things in different popups: 15, for example, is "save track" in tipo 14 and "delete" in tipo
     * 18.
     */
    public interface dialogReturnListener {
        void returnValue (int position);
    }

    /**
     * The listener runs before the dismiss, so it runs while the dialog is still on screen and can
     * read this fragment's state.
     */
    public void closePopup(int position){

        Log.v(TAG, "chiudo popup "+position);

        // Evitare errore se il dialog a cui viene
        // fatto riferimento è già stato distrutto
        if (getDialog() == null) {
            return;
        }
        // Without a listener the tap is only logged, but the popup still closes below.
        if (mDialogReturnListener!=null){
            mDialogReturnListener.returnValue(position);
        }

        // Dismisses the dialog directly. This is the only exit path wired to the popup's own
        // buttons.
        getDialog().dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not in onCreateView. It removes the title bar and applies the light Holo dialog theme
        // with a minimum width.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // getArguments() must be non-null, so the fragment has to be built through one of the
        // factories above. Keys a factory did not write, such as "dispositivo" for the positioned
        // popups, read as 0.
        tipo = getArguments().getInt("type");
        grandezzaDispositivo =  getArguments().getInt("dispositivo");
        coordX = getArguments().getInt("coordX");
        coordY = getArguments().getInt("coordY");
        // Resolved once per fragment instance and reused by every branch that colours an active
        // button.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());

    }

    /**
     * Each handled code returns its own view. Any other code falls through to the final return of
     * null, which leaves the dialog with no fragment content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Fare in modo che il frammento agisca come un popup
        getDialog().setCanceledOnTouchOutside(true);

        // Inflating with a null root drops the layout_ attributes of each layout's root view.
        // Window size and position come from the LayoutParams set in each branch and from onResume
        // instead.
        LayoutInflater i = getActivity().getLayoutInflater();

        // Declared once and assigned in every branch, each of which positions its own window
        // before returning.
        final Window dWindow;
        WindowManager.LayoutParams wlp;
        // The ten marker-type labels appear in a scrolling list. A tapped row goes through
        // sendACResponse, which calls closePopup with the matching enum ordinal, not with the row
        // position.
        if (tipo==7){ // choose the type of a new marker


            final View contenuto = i.inflate(R.layout.layout_mydialog_listoptions, null);

            TextView nomeAC = (TextView) contenuto.findViewById(R.id.tv_title_dialoglistoptions);
            nomeAC.setText(R.string.ac_newmarker);


            TextView statusAC = (TextView) contenuto.findViewById(R.id.tv_description_dialoglistoptions);
            // The second text line is a caption and takes no taps; only the list rows act.
            statusAC.setClickable(false);
            statusAC.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            statusAC.setText(R.string.ac_typeofmarker);

            // The order here sets only the display order, because sendACResponse matches by text.
            // Adding a label here needs a matching check there, or its row does nothing.
            ArrayList<String> listdata = new ArrayList<>();
            listdata.add(getResources().getString(R.string.ac_anchorage));
            listdata.add(getResources().getString(R.string.ac_hazard));
            listdata.add(getResources().getString(R.string.ac_marina));
            listdata.add(getResources().getString(R.string.ac_boatramp));
            listdata.add(getResources().getString(R.string.ac_business));
            listdata.add(getResources().getString(R.string.ac_inlet));
            listdata.add(getResources().getString(R.string.ac_bridge));
            listdata.add(getResources().getString(R.string.ac_lock));
            listdata.add(getResources().getString(R.string.ac_dam));
            listdata.add(getResources().getString(R.string.ac_ferry));



            //Initializing the Recycler View
            RecyclerView recyclerView = contenuto.findViewById(R.id.rv_optionslist);

            //creating the adapter object
            DataListAdapter adapter = new DataListAdapter(listdata);
            //now adding the adapter to recyclerview
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);

            dWindow = getDialog().getWindow();
            // A fresh LayoutParams with only gravity and y set is handed to the window.
            wlp = new WindowManager.LayoutParams();
            // Bottom gravity measures y from the bottom edge, and horizontal centering ignores x.
            // With coordY 40, the popup sits 140 px above the bottom.
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            // The window background is replaced with the app's shape drawable.
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // A confirm prompt on the route-edit layout: the first button is greyed-out, non-clickable
        // text, and only the second one reports, with code 1. Declining works only by touching
        // outside, which sends no code.
        if (tipo==8){ // confirm creation of a new marker

            final View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);


            TextView nomeAC = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomeAC.setText(R.string.ac_newmarker);


            TextView statusAC = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            statusAC.setClickable(false);
            statusAC.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            statusAC.setText(R.string.ac_areyousure);

            TextView save_changes = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            save_changes.setClickable(true);
            save_changes.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            save_changes.setText(R.string.ac_yescreate);

            save_changes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(1);
                }
            });



            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Sharing menu with codes 1, 5, 2 and 3 for its four fixed rows and 4 for the conditional
        // navigation row. The codes do not follow the order of the rows.
        if (tipo == 9) {

            final View contenuto = i.inflate(R.layout.layout_mydialog_3options, null);

            TextView nomePM = (TextView) contenuto.findViewById(R.id.tv_title_dialog3options);
            nomePM.setText(R.string.share);


            TextView deletePortMap = (TextView) contenuto.findViewById(R.id.tv_option1_dialog3options);
            deletePortMap.setClickable(true);
            deletePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            deletePortMap.setText(R.string.gec_account_label);

            deletePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(1);
                }
            });

            TextView folderPM = (TextView) contenuto.findViewById(R.id.tv_option1b_dialog3options);
            View FolderOption = contenuto.findViewById(R.id.ll_option1b_dialog3options);
            // The optional 1b row and its separator are made visible together, so the divider sits
            // only between rows that are both shown.
            FolderOption.setVisibility(View.VISIBLE);

            (contenuto.findViewById(R.id.ll_option1b_separator)).setVisibility(View.VISIBLE);

            folderPM.setClickable(true);
            folderPM.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            folderPM.setText(R.string.public_folder);

            folderPM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(5);
                }
            });

            TextView updatePortMap = (TextView) contenuto.findViewById(R.id.tv_option2_dialog3options);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.live_sharing_label);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(2);
                }
            });
            TextView option4 = (TextView) contenuto.findViewById(R.id.tv_option4_dialog3options);
            option4.setClickable(true);
            option4.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            option4.setText(R.string.share);

            option4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(3);
                }
            });



            // The navigation row appears only when APPTYPE is "TerraMap" (ignoring case) and the
            // host context's class simple name is not "TrackInfoActivity". In any other case the
            // row keeps whatever visibility the layout gives it.
            if ((MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))&&(!getContext().getClass().getSimpleName().equalsIgnoreCase("TrackInfoActivity"))){
                LinearLayout option3Ly = (LinearLayout) contenuto.findViewById(R.id.ll_option3_dialog3options);
                option3Ly.setVisibility(View.VISIBLE);

                TextView option3 = (TextView) contenuto.findViewById(R.id.tv_option3_dialog3options);
                option3.setClickable(true);
                option3.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                option3.setText(R.string.map_navigation);

                option3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(4);
                    }
                });

            }

            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Two active buttons on the route-edit layout: 1 for the first (delete linked file) and 2
        // for the second (change linked file).
        if (tipo == 10) {

            final View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.friends_chat_label);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            deletePortMap.setClickable(true);
            deletePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            deletePortMap.setText(R.string.ls_chat_delete_linkedfile);

            deletePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(1);
                }
            });

            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.ls_chat_change_linkedfile);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(2);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }


        // Route-explorer menu whose rows report 1 (go there), 3 (remove highlight) and 4 (cancel).
        // The details row is hidden, so code 2 cannot occur here.
        if (tipo==11){ // route explorer options, without description


            final View contenuto = i.inflate(R.layout.routeexplorer_options_dialog, null);

            // Read without a null check; only the six-argument factory stores it.
            String windowtype = getArguments().getString("windowtype");


            TextView name = (TextView) contenuto.findViewById(R.id.tv_re_options_name);
            name.setClickable(false);
            name.setText(getArguments().getString("title"));

            TextView description = (TextView) contenuto.findViewById(R.id.tv_re_options_description);
            description.setVisibility(View.GONE);


            TextView gothere = (TextView) contenuto.findViewById(R.id.tv_re_options_gothere);
            gothere.setClickable(true);
            gothere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "go there");
                    closePopup(1);
                }
            });

            TextView viewDetails = (TextView) contenuto.findViewById(R.id.tv_re_options_viewdetail);
            viewDetails.setVisibility(View.GONE);

            TextView removeHighlight = (TextView) contenuto.findViewById(R.id.tv_re_options_removehighlight);

            // Only the window type "Highlight", ignoring case, keeps the remove-highlight row; any
            // other value hides it with GONE, so it takes no space.
            if (windowtype.equalsIgnoreCase("Highlight")) {
                removeHighlight.setClickable(true);
                removeHighlight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(3);
                        Log.d("TAG", "remove highlights");
                    }
                });
            }else{
                removeHighlight.setVisibility(View.GONE);
            }
            TextView cancel = (TextView) contenuto.findViewById(R.id.tv_re_options_cancel);
            cancel.setClickable(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(4);
                    Log.d("TAG", "cancel");
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            // Center gravity turns x and y into pixel shifts from the screen center, so the menu
            // follows the point the caller passed and not the bottom edge.
            wlp.gravity = Gravity.CENTER;
            wlp.x = coordX;
            wlp.y = coordY;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            dWindow.setAttributes(wlp);

            return contenuto;
        }
        // Same menu as tipo 11 with the subtitle line filled in; codes stay 1, 3 and 4.
        if (tipo==12){ // route explorer options, with description


            final View contenuto = i.inflate(R.layout.routeexplorer_options_dialog, null);

            String windowtype = getArguments().getString("windowtype");


            TextView name = (TextView) contenuto.findViewById(R.id.tv_re_options_name);
            name.setClickable(false);
            name.setText(getArguments().getString("title"));

            TextView description = (TextView) contenuto.findViewById(R.id.tv_re_options_description);
            description.setClickable(false);
            description.setText(getArguments().getString("subtitle"));


            TextView gothere = (TextView) contenuto.findViewById(R.id.tv_re_options_gothere);
            gothere.setClickable(true);
            gothere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "go there");
                    closePopup(1);
                }
            });

            TextView viewDetails = (TextView) contenuto.findViewById(R.id.tv_re_options_viewdetail);
            viewDetails.setVisibility(View.GONE);

            TextView removeHighlight = (TextView) contenuto.findViewById(R.id.tv_re_options_removehighlight);

            if (windowtype.equalsIgnoreCase("Highlight")) {
                removeHighlight.setClickable(true);
                removeHighlight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(3);
                        Log.d("TAG", "remove highlights");
                    }
                });
            }else{
                removeHighlight.setVisibility(View.GONE);
            }
            TextView cancel = (TextView) contenuto.findViewById(R.id.tv_re_options_cancel);
            cancel.setClickable(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(4);
                    Log.d("TAG", "cancel");
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER;
            wlp.x = coordX;
            wlp.y = coordY;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Full route-explorer menu: adds the details row with code 2 alongside 1, 3 and 4.
        if (tipo==13){ // route explorer options, with description and details


            final View contenuto = i.inflate(R.layout.routeexplorer_options_dialog, null);
            String windowtype = getArguments().getString("windowtype");


            TextView name = (TextView) contenuto.findViewById(R.id.tv_re_options_name);
            name.setClickable(false);
            name.setText(getArguments().getString("title"));

            TextView description = (TextView) contenuto.findViewById(R.id.tv_re_options_description);
            description.setClickable(false);
            description.setText(getArguments().getString("subtitle"));


            TextView gothere = (TextView) contenuto.findViewById(R.id.tv_re_options_gothere);
            gothere.setClickable(true);
            gothere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "go there");
                    closePopup(1);
                }
            });

            TextView viewDetails = (TextView) contenuto.findViewById(R.id.tv_re_options_viewdetail);
            viewDetails.setClickable(true);
            viewDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(2);
                    Log.d("TAG", "view details");
                }
            });

            TextView removeHighlight = (TextView) contenuto.findViewById(R.id.tv_re_options_removehighlight);

            if (windowtype.equalsIgnoreCase("Highlight")) {
                removeHighlight.setClickable(true);
                removeHighlight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(3);
                        Log.d("TAG", "remove highlights");
                    }
                });
            }else{
                removeHighlight.setVisibility(View.GONE);
            }
            TextView cancel = (TextView) contenuto.findViewById(R.id.tv_re_options_cancel);
            cancel.setClickable(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(4);
                    Log.d("TAG", "cancel");
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER;
            wlp.x = coordX;
            wlp.y = coordY;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Recording popup with three actions: 14 (pause), 15 (save track) and 16 (delete track).
        if (tipo == 14) {
            // Gestione visiva pop up Rec

            View contenuto = i.inflate(R.layout.layout_rec_button, null);

            final TextView try_gps = (TextView) contenuto.findViewById(R.id.bottone_pause_rec);
            try_gps.setClickable(true);
            try_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });
            final TextView save_button = (TextView) contenuto.findViewById(R.id.salva_traccia_rec);
            save_button.setClickable(true);
            save_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("TAG", "salva traccia");
                    closePopup(15);
                }
            });
            final TextView delete_button = (TextView) contenuto.findViewById(R.id.elimina_traccia_rec);
            delete_button.setClickable(true);
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(16);
                    Log.v("TAG", "elimina traccia");
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();

            // Top-left gravity makes x and y offsets from the screen's top-left corner. With
            // coordX 200 and coordY 300, the popup's corner lands at (280, 290).
            wlp.gravity = Gravity.LEFT | Gravity.TOP;
            wlp.x = coordX+80;
            wlp.y = coordY-10;

            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            dWindow.setAttributes(wlp);

            return contenuto;
        }
        // Track-edit popup: both buttons of the route-edit layout are active, first with 14 and
        // second with 15. Their texts come from the layout because none are set here.
        if (tipo == 15) {
            // Popup riferito a editing di una traccia

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView try_gps = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            try_gps.setClickable(true);
            try_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });
            final TextView save_button = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            save_button.setClickable(true);
            save_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("TAG", "salva traccia");
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();

            // Top gravity measures y from the top edge, unlike the bottom-anchored popups. With
            // coordY 40, the popup sits 140 px below the top.
            wlp.gravity = Gravity.CENTER| Gravity.TOP;

            wlp.y = coordY+100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Start-point popup: the first button reports 14. The second button gets a handler for 15
        // but is then made invisible, and invisible views take no taps, so only 14 can arrive.
        if (tipo==16){ // Pop up to set starting point

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            TextView nomeAC = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomeAC.setText(R.string.route_navigation_start);


            TextView delete_button = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            delete_button.setClickable(true);
            delete_button.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            delete_button.setText(R.string.route_navigation_start);

            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });
            TextView reversing_route = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            reversing_route.setClickable(true);
            reversing_route.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            reversing_route.setText(R.string.route_navigation_reverse);

            reversing_route.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });
            // INVISIBLE rather than GONE keeps the button's space, so the layout keeps the same
            // width and spacing as the two-button popups.
            reversing_route.setVisibility(View.INVISIBLE);


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Duplicate-route prompt: a grey warning text and one active button reporting 15.
        if (tipo == 17) {
            // Gestione visiva pop up Duplicate Route

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.route_duplicate_route);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            deletePortMap.setClickable(false);
            deletePortMap.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            deletePortMap.setText(R.string.route_duplicatewarning);



            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.route_duplicate);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Delete-route prompt: the row holding the first button is hidden entirely, and the
        // remaining button is red and reports 15.
        if (tipo == 18) {
            // Gestione visiva pop up Delete Route

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.confirm);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            final LinearLayout option_delete = contenuto.findViewById(R.id.ll_delete_changes);
            option_delete.setVisibility(View.GONE);
            deletePortMap.setClickable(false);
            // The label joins the delete word and the route word with one space, so the two parts
            // can be translated separately.
            String warning = getActivity().getResources().getString(R.string.capitol_delete)+" "+ getActivity().getResources().getString(R.string.route);



            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(R.color.red));
            updatePortMap.setText(warning);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Delete-track prompt, built like the delete-route one, but its label is a single string
        // resource; it reports 15.
        if (tipo == 19) {
            // Gestione visiva pop up delete Track

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.confirm);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            final LinearLayout option_delete = contenuto.findViewById(R.id.ll_delete_changes);
            option_delete.setVisibility(View.GONE);
            deletePortMap.setClickable(false);
            String warning = getActivity().getResources().getString(R.string.elimina_traccia);

            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(R.color.red));
            updatePortMap.setText(warning);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Delete-connection prompt, built like the delete-route one with the connection word in
        // the label; it reports 15.
        if (tipo == 20) {
            // Gestione visiva pop up Delete Connection

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.confirm);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            final LinearLayout option_delete = contenuto.findViewById(R.id.ll_delete_changes);
            option_delete.setVisibility(View.GONE);
            deletePortMap.setClickable(false);
            String warning = getActivity().getResources().getString(R.string.capitol_delete)+" "+ getActivity().getResources().getString(R.string.connection);


            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(R.color.red));
            updatePortMap.setText(warning);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }


        // Reverse-route prompt: grey warning text and one active button reporting 15.
        if (tipo == 21) {
            // Gestione visiva pop up Reverse Route

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.route_reverse);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            deletePortMap.setClickable(false);
            deletePortMap.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            deletePortMap.setText(R.string.route_reverse_warning);

            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.route_reverse_button);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Split-track menu: 1 splits, 2 deletes from here to the end, and 3 from the start to here. The first
        // row is disabled and only shows the description text.
        if (tipo == 22) {

            // Rows map to codes by position: option 2 gives 1, option 3 gives 2 and option 4 gives
            // 3. The option 1 row is used for the description text.
            View contenuto = i.inflate(R.layout.layout_mydialog_3options, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.tv_title_dialog3options);
            nomePM.setText(R.string.split_track);


            final TextView deleteButton = (TextView) contenuto.findViewById(R.id.tv_option1_dialog3options);
            deleteButton.setClickable(false);
            deleteButton.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            deleteButton.setText(R.string.split_track_description);
            // setEnabled(false) together with setClickable(false) keeps the description row from
            // reacting to touch even if the layout makes it clickable.
            deleteButton.setEnabled(false);

            (contenuto.findViewById(R.id.ll_option3_dialog3options)).setVisibility(View.VISIBLE);
            final TextView midTrack_end = (TextView) contenuto.findViewById(R.id.tv_option3_dialog3options);
            midTrack_end.setClickable(true);
            midTrack_end.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            midTrack_end.setText(R.string.split_track_toEnd);

            midTrack_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(2);
                }
            });
            final TextView midTrack_action = (TextView) contenuto.findViewById(R.id.tv_option2_dialog3options);
            midTrack_action.setClickable(true);
            midTrack_action.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            midTrack_action.setText(R.string.split_track_action);

            midTrack_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(1);
                }
            });


            final TextView option4 = (TextView) contenuto.findViewById(R.id.tv_option4_dialog3options);
            option4.setClickable(true);
            option4.setVisibility(View.VISIBLE);
            option4.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            option4.setText(R.string.split_track_fromStart);

            option4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(3);
                }
            });
            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            // Here the attributes are set before the background, the reverse of most branches;
            // each call sets its own window property independently.
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }



        // Reverse-track prompt: grey warning text and one active button reporting 15.
        if (tipo == 23) {
            // Popup riferito all'inversione di una traccia

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.track_reverse);


            final TextView deleteButton = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            deleteButton.setClickable(false);
            deleteButton.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            deleteButton.setText(R.string.track_reverse_warning);

            final TextView reverseTrack = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            reverseTrack.setClickable(true);
            reverseTrack.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            reverseTrack.setText(R.string.route_reverse_button);

            reverseTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }

        // Duplicate-track prompt on the route-edit layout, reporting 15 from its one active
        // button.
        if (tipo == 24) {
            // Gestione visiva pop up Duplicate Track

            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textViewStop_route_edit);
            nomePM.setText(R.string.track_duplicate_title);

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_routechanges_button);
            deletePortMap.setClickable(false);
            deletePortMap.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2));
            deletePortMap.setText(R.string.track_duplicatewarning);


            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_routchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.route_duplicate);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }
        // Anchor-alarm position choice with codes 12 (remote), 13 (previous position), 14 (after
        // drop) and 15 (live). The option-0 row is hidden in this variant.
        if (tipo==25){ // Anchor Alarm GPS set up

            View contenuto = i.inflate(R.layout.layout_aa_gps, null);
            (contenuto.findViewById(R.id.ll_gps_option0)).setVisibility(View.GONE);

            final TextView SetupPopUpLabel = (TextView) contenuto.findViewById(R.id.tv_gps_choosing);
            SetupPopUpLabel.setText(R.string.aa_whichposition);

            // Checked once while the view is built. A remote sender appearing later does not add
            // the row to a popup that is already open.
            if (AnchorAlarmManager.get().existsRemoteSender()) {
                final TextView remoteOption = (TextView) contenuto.findViewById(R.id.remote_option);
                remoteOption.setClickable(true);

                remoteOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(12);
                    }
                });
            } else {
                (contenuto.findViewById(R.id.ll_gps_option_remote)).setVisibility(View.GONE);
            }
            final TextView afterDeltaOption = (TextView) contenuto.findViewById(R.id.previous_option);
            afterDeltaOption.setClickable(true);

            afterDeltaOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(13);
                }
            });

            final TextView ccTurnOption = (TextView) contenuto.findViewById(R.id.afterDrop);
            ccTurnOption.setClickable(true);

            ccTurnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });


            final TextView liveTrackingOption = (TextView) contenuto.findViewById(R.id.live_anchoring);
            liveTrackingOption.setClickable(true);

            liveTrackingOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });



            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }

        // Same choices and codes as tipo 25, but the option-0 row stays visible with no handler
        // set here, and the heading is a fixed English string rather than a resource.
        if (tipo==26){ // Anchor Alarm GPS set up, all options

            View contenuto = i.inflate(R.layout.layout_aa_gps, null);

            final TextView SetupPopUpLabel = (TextView) contenuto.findViewById(R.id.tv_gps_choosing);
            SetupPopUpLabel.setText("Which gps Position would you use for Anchoring?");

            if (AnchorAlarmManager.get().existsRemoteSender()) {
                final TextView remoteOption = (TextView) contenuto.findViewById(R.id.remote_option);
                remoteOption.setClickable(true);

                remoteOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(12);
                    }
                });
            } else {
                (contenuto.findViewById(R.id.ll_gps_option_remote)).setVisibility(View.GONE);
            }
            final TextView afterDeltaOption = (TextView) contenuto.findViewById(R.id.previous_option);
            afterDeltaOption.setClickable(true);

            afterDeltaOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(13);
                }
            });

            final TextView ccTurnOption = (TextView) contenuto.findViewById(R.id.afterDrop);
            ccTurnOption.setClickable(true);

            ccTurnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });


            final TextView liveTrackingOption = (TextView) contenuto.findViewById(R.id.live_anchoring);
            liveTrackingOption.setClickable(true);

            liveTrackingOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });



            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }


        // Delete-marker prompt on its own layout; the red button reports 15.
        if (tipo == 27) {
            // Gestione visiva pop up delete Marker

            View contenuto = i.inflate(R.layout.layout_delete_marker, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.textView_Marker);
            nomePM.setText(R.string.confirm);


            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.delete_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(R.color.red));
            updatePortMap.setText("DELETE the marker");

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }




        // Duplicate-marker prompt with fixed English texts; only the second button reports, with
        // 15.
        if (tipo == 28) {
            // Gestione visiva pop up Duplicate Marker

            View contenuto = i.inflate(R.layout.layout_duplicate_marker, null);

            final TextView nomePM = (TextView) contenuto.findViewById(R.id.tv_duplicate);
            nomePM.setText("Duplicate the Marker");

            final TextView deletePortMap = (TextView) contenuto.findViewById(R.id.delete_markerchanges_button);
            deletePortMap.setClickable(false);
            deletePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            deletePortMap.setText("Do you want to create a new Marker with the same content of this one?");



            final TextView updatePortMap = (TextView) contenuto.findViewById(R.id.save_markerchanges_button);
            updatePortMap.setClickable(true);
            updatePortMap.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
            updatePortMap.setText(R.string.route_duplicate);

            updatePortMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER |Gravity.BOTTOM;
            wlp.y     = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);

            return contenuto;
        }

        // Share-format choice: the GPX text and its icon both report 13, the KML pair 14 and the
        // cancel pair 15. Each choice has two tap targets so that tapping either the label or the
        // icon works.
        if (tipo==32){ // choose the share format

            View contenuto = i.inflate(R.layout.layout_select_format, null);
            // Outside taps no longer cancel, so the popup ends through one of its buttons or the
            // back key. The back key closes it without a code.
            getDialog().setCanceledOnTouchOutside(false);

            final TextView choosingLabel = (TextView) contenuto.findViewById(R.id.tv_options_choosing);
            choosingLabel.setText(getString(R.string.share_format_alert));

            final TextView gpx = (TextView) contenuto.findViewById(R.id.tv_gpx);
            gpx.setClickable(true);

            gpx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(13);
                }
            });

            final ImageButton ibgpx = (ImageButton) contenuto.findViewById(R.id.ib_gpx);
            ibgpx.setClickable(true);

            ibgpx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(13);
                }
            });

            final TextView kml = (TextView) contenuto.findViewById(R.id.tv_kml);
            kml.setClickable(true);

            kml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });
            final ImageButton ibkml = (ImageButton) contenuto.findViewById(R.id.ib_kml);
            ibkml.setClickable(true);

            ibkml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(14);
                }
            });


            final TextView cancel = (TextView) contenuto.findViewById(R.id.tv_exit);
            cancel.setClickable(true);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });

            final ImageButton ibCancel = (ImageButton) contenuto.findViewById(R.id.ib_cancel);
            ibCancel.setClickable(true);

            ibCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup(15);
                }
            });



            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            // Centered, with the usual 100 px added to coordY as a shift from the center and no
            // horizontal shift.
            wlp.gravity = Gravity.CENTER;
            wlp.y     = coordY + 100;
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }
        // Sign-in layout with no handlers wired here. Outside touch is disabled, so closing
        // depends on the layout's own controls or the back key.
        // Route-edit confirmations on the route-edit layout: 34 save (14 save, 15 save and
        // navigate), 35 discard changes (15), 36 start a route from a map point (14), 37 leave
        // editing for the tutorial (14 discard and start, 15 keep editing). Code 0 hides a button.
        if (tipo >= 34 && tipo <= 37) {
            View contenuto = i.inflate(R.layout.layout_stop_routeedit, null);
            int[][] texts = {{R.string.popup_route_save_title, R.string.popup_route_save, R.string.popup_route_save_navigate},
                    {R.string.popup_route_discard_title, 0, R.string.popup_route_discard},
                    {R.string.popup_route_addstop_title, R.string.popup_route_addstop, 0},
                    {R.string.popup_tutorial_editing_title, R.string.popup_tutorial_discard_start, R.string.cancel}};
            // The range check above keeps the index between 0 and 3. For example, tipo 36 selects
            // the third row: its title and first-button text are the add-stop strings, and its
            // second entry is 0, so that button is hidden.
            int[] t = texts[tipo - 34];
            ((TextView) contenuto.findViewById(R.id.textViewStop_route_edit)).setText(t[0]);
            int[] buttonIds = {R.id.delete_routechanges_button, R.id.save_routchanges_button};
            for (int b = 0; b < 2; b++) {
                // The code comes from the button's position, so the first (delete-changes) button
                // always reports 14 and the second (save) button 15, whatever text it shows.
                final int code = 14 + b;
                TextView button = (TextView) contenuto.findViewById(buttonIds[b]);
                // INVISIBLE keeps the hidden button's space and gets no handler, so that code
                // cannot arrive for this popup.
                if (t[b + 1] == 0) {
                    button.setVisibility(View.INVISIBLE);
                    continue;
                }
                button.setText(t[b + 1]);
                button.setClickable(true);
                // Every visible button here uses the runtime-resolved colour, including the
                // discard and cancel actions.
                button.setTextColor(getActivity().getResources().getColor(mColorButtonsResID));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup(code);
                    }
                });
            }
            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER | Gravity.BOTTOM;
            wlp.y = coordY + 100;
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));
            dWindow.setAttributes(wlp);
            return contenuto;
        }

        // Sign-in popup: no control in this view calls closePopup, so the listener never receives
        // a code from it.
        if (tipo==33){ // gec account sign-in

            View contenuto = i.inflate(R.layout.layout_gec_account_signin, null);
            getDialog().setCanceledOnTouchOutside(false);


            dWindow = getDialog().getWindow();
            wlp = new WindowManager.LayoutParams();
            wlp.gravity = Gravity.CENTER;
            wlp.y     = coordY + 100;
            dWindow.setAttributes(wlp);
            dWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_layer_shape, null));

            return contenuto;
        }



        // Reached for any code no branch above handles, such as 0-6, 29-31 or anything above 37.
        return null;
    }


    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message before super.onDestroyView stops
        // the dialog's teardown from sending its dismiss message and removing the retained
        // fragment. Doing this after super would be too late.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Runs after the dialog is shown, so these window sizes override what the content measured.
     * Codes 11-13 get popup_rec_width_phone by half of popup_height_portrait (600 px gives 300).
     * Code 14 gets the recording dimensions. Codes 0-3, 7 and 8 keep their measured size. The rest
     * get popup_width by popup_height_portrait only when the device-size value is 3 or more.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A fragment shown without a dialog has no window to size.
        if (getDialog() == null) {
            return;
        }
        Log.v("TAG", "grandezza dispositivo : "+ String.valueOf(grandezzaDispositivo));
        if (tipo==13 ||tipo == 12 || tipo == 11){ //set a constant cell size for dialog menu
            Log.v("TAG", "Grandezza Pop up fissa");
            int width_pixel = getResources().getDimensionPixelSize(R.dimen.popup_rec_width_phone);
            int height_pixel = getResources().getDimensionPixelSize(R.dimen.popup_height_portrait);
            getDialog().getWindow().setLayout(
                    width_pixel, height_pixel/2);

        }else if (tipo==14){ // Pop up gestione  REC
            int width_pixel = getResources().getDimensionPixelSize(R.dimen.popup_rec_width_phone);
            int height_pixel = getResources().getDimensionPixelSize(R.dimen.popup_rec_height_phone);
            getDialog().getWindow().setLayout(
                    width_pixel, height_pixel);

        }else if (tipo == 3 || tipo == 8 || tipo==0 || tipo==1 || tipo==2 || tipo==7) {
            Log.v("TAG", "Grandezza Pop up variabile");
        }else if (grandezzaDispositivo>=3){ // Fissa larghezza e altezza
            Log.v("TAG", "Grandezza Pop up fissa");
            int width_pixel = getResources().getDimensionPixelSize(R.dimen.popup_width);
            int height_pixel = getResources().getDimensionPixelSize(R.dimen.popup_height_portrait);
            getDialog().getWindow().setLayout(
                    width_pixel, height_pixel);
        }else{
            Log.v("TAG", "Grandezza Pop up variabile");
        }


    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        // Set after super.onStart, which shows the dialog, so the window already exists when the
        // animation style is applied.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    /**
     * Can be set at any time before a tap; closePopup reads the field when the tap happens.
     * Passing null silences later choices without stopping the dismiss.
     */
    public void setDialogReturnListener(dialogReturnListener listener){
        mDialogReturnListener = listener;
    }

}
