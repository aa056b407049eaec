/*
 * Shows a detail screen for one route: its totals, a per-leg waypoint list and a route explorer
 * summary, with actions that act on the route. The route is found by the id taken from the
 * fragment arguments or, failing that, from the host activity's intent extras. onCreate resolves
 * the route through the RouteManager singleton, may start an explorer search and registers one
 * local broadcast receiver; onCreateView builds the views and the button handlers, which call back
 * into the RouteManager and NavManager singletons. updateUI is the common refresh path: it
 * re-reads route data by id, recomputes distance, time and fuel, decides which action buttons are
 * enabled, and schedules itself again after one second while the route is navigating or the
 * explorer is calculating. Navigation changes arrive through a NavManager listener added in
 * onResume, and settings or explorer changes arrive as broadcasts; actions that change the route
 * list broadcast events for other screens and close this fragment.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.GCNavigableObject;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.routeexplorer.RouteExplorerFragment;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Most view fields are assigned in onCreateView, and only when onCreate found the route; every
 * later method that touches them (updateUI, updateNavRelatedInfo, the adapter) relies on that
 * having happened.
 */
public class RouteInfoFragment extends Fragment {

    private static final String TAG = "RouteInfoFragment";
    /**
     * Obtained once in onCreate from the RouteManager.get() singleton and used for every lookup,
     * delete, duplicate, share and navigation start or stop on this screen.
     */
    private RouteManager mRouteManager;
    private TextView mNameField; //nome della rotta
    private ImageView mRouteIconField; //icona della rotta
    private TextView mDescriptionField; //descrizione
    /**
     * Null when no route matches mRouteId, for example when the id is -1; in that case
     * onCreateView returns the bare layout without wiring any view.
     */
    private GCRoute mRoute; //rotta selezionata
    /**
     * Refreshed from the manager by id on each updateUI pass, so its values follow the latest
     * saved state rather than the state at creation.
     */
    private RouteData mRouteData;
    /**
     * -1 stands for "no id supplied"; it is the default used when neither bundle carries
     * EXTRA_ROUTE_ID.
     */
    private long mRouteId = -1;
    private ImageButton mOnMapButton;
    private ImageButton mDeleteButton;
    private ImageButton mShareButton;
    private ImageButton mPlayButton;
    private ImageButton mDuplicateButton;
    private ImageButton mReverse_ib;
    private ImageButton mRouteExpDetails_ib;
    private ImageButton mBack_ib;
    private TextView mDistanceTotal; //distanza totale
    private TextView mTimeTotal; //tempo totale
    private TextView mTimeTotalLabel_tv; //ETA
    private TextView mFuelTotal; //consumo di carburante
    private TextView mEXternalPathTitle;
    private GCRoute mCurrentRouteForData;

    /**
     * Key read from either the arguments or the intent extras; startRouteExplorerInfo writes the
     * same literal string when it passes the id on to the explorer fragment.
     */
    public static final String EXTRA_ROUTE_ID = "com.ixvimex.RouteInfo.route_id";
    /**
     * Whichever bundle supplied the id; it is reused unchanged as the arguments of the settings
     * fragment, so that fragment receives the same id and caller keys.
     */
    private Bundle mRouteInfo = null;
    /**
     * Shared with WPListAdapter, which reads this outer field on every bind; initRouteDatas
     * replaces it with the route's current list before the adapter is notified.
     */
    private ArrayList<GCNavigableObject.RouteIncrementalData> mRouteIncrementalDatas;
    private ListView mRouteIncrementalDataListView; //lista dei dati incrementali della rotta
    /**
     * Compared against "NavManager" and "NavManager1" to decide whether onCreate may skip the
     * explorer search and whether onResume opens the explorer list automatically; it may be null.
     */
    private String mCaller;
    /**
     * Resolved at runtime by resource name in onCreate and used to tint the stop icon on the play
     * button while the route is not in planning mode.
     */
    private int mColorButtonsResID; //risorsa del colore dei bottoni
    public static final String EXTRA_ROUTE_CENTER_ONMAP = "com.ixvimex.RouteInfo.RouteIsCentered"; //extra del risultato
    /**
     * Key for the caller string, read from the same bundle as the route id.
     */
    public static final String EXTRA_CALLER = "com.ixvimex.RouteInfo.caller"; //extra caller
    /**
     * Private preferences holding the explorer fuel type, the explorer enable flag and the compass
     * type used for leg bearings.
     */
    private SharedPreferences mPrefs;
    private LinearLayout mPrincipalTextField_ll;
    private RecyclerView.LayoutManager mWPList_lm;
    private RecyclerView.Adapter mWPListAdapter;

    //segnalatori route explorer
    private LinearLayout mDataAvailable_ll; //linea per la visualizzazione informazioni punti di interesse
    private LinearLayout mDataNotAvailable_ll;
    private TextView mDanger_tv; //informazioni sui pericoli
    private TextView mBridge_tv; //informazioni sui ponti
    private TextView mFuelType_tv; //tipo di carburante utilizzato
    private TextView mFuelPrice_tv; //prezzo del carburante
    private TextView mStatus_tv;
    /**
     * Shown while the explorer is still searching with no results; hidden in updateUI once the
     * search is no longer calculating and nothing was found.
     */
    ProgressBar mCaclulatingRE_pb; //progress bar di calcolo Route Explorer

    // Data format Short
    DateFormat mDtformatShort = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Lists one row per incremental data element; each row shows the leg that leads to the
     * following element.
     */
    private RecyclerView mWPList_rv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything here runs before any view exists, so it only resolves data and registers
        // receivers; view setup waits for onCreateView.
        super.onCreate(savedInstanceState);
        Log.i("RouteInfoFragment", "ROUTE INFO ON CREATE " + new Date().toString());
        // getIdentifier returns 0 when no color of that name exists in the package.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());

        //recupero il route id dell'oggetto rotta selezionato
        mRouteId = -1;
        // The fragment arguments take precedence: the intent extras are consulted only when the
        // fragment was created without an arguments bundle.
        mRouteInfo = getArguments();
        //il bundle può arrivare o come argomento del fragment
        //o come extra dell'intent
        if (mRouteInfo != null) {
            // A bundle without the id key leaves mRouteId at -1, which normally means no route is
            // found below.
            mRouteId = mRouteInfo.getLong(EXTRA_ROUTE_ID, -1);
            mCaller = mRouteInfo.getString(EXTRA_CALLER);
        }
        else {
            // Fallback for when the fragment is hosted directly by an activity started with the
            // route id as an intent extra.
            mRouteInfo = getActivity().getIntent().getExtras();
            if (mRouteInfo != null) {
                mRouteId = mRouteInfo.getLong(EXTRA_ROUTE_ID, -1);
                mCaller = mRouteInfo.getString(EXTRA_CALLER);
            }
        }

        //dichiarazioni
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The route data and the route object are fetched separately by the same id; mRouteData is
        // replaced again on each updateUI pass.
        mRouteManager = RouteManager.get();
        mRouteData = mRouteManager.getRouteData(mRouteId); //dati rotta
        mRoute = mRouteManager.findRouteByID(mRouteId); //oggetto rotta

        if (mRoute != null) {
            // Builds the incremental data list before onCreateView hands it to the waypoint
            // adapter.
            initRouteDatas();

            //lancia la ricerca oggetti dati utente sulla rotta selezionata
            //per l'esittore
            Log.d(TAG, "ROUTE INFO START SEARCH " + new Date().toString());
            // The explorer search is skipped entirely for the app type compared here, matching the
            // hidden explorer rows in onCreateView.
            if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                // The search is skipped only when the explorer has already calculated and the
                // caller is "NavManager" or "NavManager1" (compared ignoring case). For example, a
                // screen opened from the route list with a null caller searches again even if
                // results exist.
                if (!mRoute.getRouteExplorerManager().alreadyCalculated() || mCaller==null || (mCaller!=null && !mCaller.equalsIgnoreCase("NavManager") && !mCaller.equalsIgnoreCase("NavManager1"))) {
                    // Without a ready map view no search is started; the explorer rows then keep
                    // their no-data state until a status-change broadcast triggers updateUI.
                    if (mRoute.getMapView().isReady())
                        mRoute.getRouteExplorerManager().searchRouteExplorerObjects();
                }
            }
        }
        Log.d(TAG, "ROUTE INFO END SEARCH " + new Date().toString());

        //intent filter
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RouteSettingsChanged"));
        // One receiver is registered under three actions; the single unregister call in onDestroy
        // removes every registration of that receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MarkerSettingsChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_RouteExplorerStatusChanged"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflated without attaching to parent; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.route_info, parent, false);

        // With no route found, none of the fields below are set and no listeners exist, so the
        // screen stays an unfilled layout.
        if (mRoute == null)
            return v;

        //immagine del back button
        mBack_ib = (ImageButton) v.findViewById(R.id.ib_routeinfo_back);
        // The back button closes with callFromActivity false, which pops the back stack and
        // broadcasts that the info menu closed.
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });

        //nome rotta
        mNameField = (TextView) v.findViewById(R.id.textViewRouteInfoName);
        // Name and description come from the RouteData fetched in onCreate; updateUI rewrites them
        // later from a fresh copy.
        mNameField.setText(mRouteData.getName());

        //descrizione rotta
        mDescriptionField = (TextView) v.findViewById(R.id.textViewRouteInfoDescription);
        mDescriptionField.setText(mRouteData.getDescription());

        View name_linear = v.findViewById(R.id.ll_RouteInfoName);
        // Tapping the name row and tapping the settings button both open the same route settings
        // fragment.
        name_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeSettingsDetails();
            }
        });

        //tasto impostazioni
        View settings_ib = v.findViewById(R.id.imageButtonRouteInfoGoSettings);
        settings_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeSettingsDetails();
            }
        });


        mPrincipalTextField_ll = (LinearLayout) v.findViewById(R.id.ll_principalField);
        mEXternalPathTitle=(TextView) v.findViewById(R.id.tv_external_file_path);
        // A route linked to an external user data file gets a header naming the file, its user and
        // its date, and a highlighted background.
        ExternalUserDataFile externalUserDataFile=mRouteData.getExternalFile();
        if (externalUserDataFile !=null){
            // The file-by-user format string is filled with the file name and the user, then a
            // second line adds the updated-on label and the date in the locale's short date
            // format.
            String extrastring=String.format(getString(R.string.file_by_user),externalUserDataFile.getFileName(),externalUserDataFile.getUser())+"\n"+getString(R.string.ais_updatedon)+": "+mDtformatShort.format(externalUserDataFile.getDate());
            mEXternalPathTitle.setText(extrastring);//set del titolo del file esterno
            // Uses the deprecated Resources.getColor(int) without a theme, which returns the plain
            // resource color.
            int backColor = getResources().getColor(R.color.sand_boat_intense);
            mPrincipalTextField_ll.setBackgroundColor(backColor);
        }

        //distanza totale
        mDistanceTotal = (TextView) v.findViewById(R.id.textViewRouteInfoTotalDistance);
        // Mode 1 is navigation; this first render shows the total route distance in both branches,
        // and the navigation branch only adds a log of the remaining distance. updateUI switches
        // to the remaining distance later.
        if (mRoute.getRouteMode() != 1) //non in navigazione
            mDistanceTotal.setText(Utility.spannableStringForUnits(Utility.distanceString(mRouteData.getDistanceTotal().longValue(), true), getContext()));
        else {
            // Assumes NavManager has a current nav object whenever this route is in mode 1;
            // otherwise this call throws.
            Log.i("DEBUG ROUTE INFO", Utility.distanceString(NavManager.get().getCurrentNavObject().getDistanceRemaining(), true));
            mDistanceTotal.setText(Utility.spannableStringForUnits(Utility.distanceString(mRouteData.getDistanceTotal().longValue(), true), getContext()));
        }

        //vengono impostate le informazioni di tempo e carburante
        // con l'eccezione per l'applicazione TerraMap
        long timeS; float fuelTot;
        mTimeTotal = (TextView) v.findViewById(R.id.textViewRouteInfoTotalTime);
        //impostazione label
        mTimeTotalLabel_tv=(TextView) v.findViewById(R.id.textViewRouteInfoTotalTimeLabel);

        // ETA is computed only when navigating with a positive measured speed; in navigation with
        // speed 0 the planned total time is shown instead, under the total-time label.
        if (mRoute.getRouteMode() == 1 && NavManager.get().getRealSpeed()>0.0f) { //in navigazione
            final Date now = new Date();
            // Remaining distance divided by speed gives the seconds to arrival, as the
            // multiplication by 1000 below shows. For example, 9000 remaining at a speed of 5
            // gives 1800 s, so the label shows the clock time 30 minutes from now.
            long eta=(long) (NavManager.get().getCurrentNavObject().getDistanceRemaining()/NavManager.get().getRealSpeed());
            Date arrivo = new Date(now.getTime()+eta*1000L);
            mTimeTotal.setText(Utility.clockTimeString(arrivo));
            mTimeTotalLabel_tv.setText(R.string.eta);
            // Keeps the seconds-to-arrival value so the fuel estimate below uses remaining time
            // rather than planned time.
            timeS=eta;
        } else { //siamo in pianificazione
            // Planned total time in seconds from the stored route data, formatted as elapsed time.
            timeS=mRouteData.getTimeTotal();
            mTimeTotal.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(timeS),getContext()));
            mTimeTotalLabel_tv.setText(R.string.tempo_totale);
        }

        mFuelTotal = (TextView) v.findViewById(R.id.textViewRouteInfoTotalFuel);
        // Fuel is hours times average consumption; for example, timeS 5400 s and average fuel 20
        // give 5400 / 3600 × 20 = 30. The float divisor avoids integer truncation of the long
        // timeS.
        fuelTot=timeS/3600.0f*mRouteData.getAverageFuel();
        mFuelTotal.setText(Utility.spannableStringForUnits(Utility.fuelTotString(fuelTot),getContext()));

        //messaggio nel caso dell'applicazione TerraMap
        if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
            // For this app type the time and fuel values are computed but hidden, and the whole
            // explorer area is removed, so the later explorer fields are never assigned.
            mTimeTotal.setVisibility(View.INVISIBLE);
            mFuelTotal.setVisibility(View.INVISIBLE);
            TextView textView= (TextView) v.findViewById(R.id.textViewRouteInfoTotalDistanceLabel);
            textView.setText(R.string.linear_distance);
            // nasconde anche le label di tempo e fuel
            v.findViewById(R.id.textViewRouteInfoTotalTimeLabel).setVisibility(View.GONE);
            v.findViewById(R.id.textViewRouteInfoTotalFuelLabel).setVisibility(View.GONE);
            v.findViewById(R.id.ll_total_fuel).setVisibility(View.GONE);
            v.findViewById(R.id.ll_total_time).setVisibility(View.GONE);
            v.findViewById(R.id.ll_re_line_data).setVisibility(View.GONE);
            v.findViewById(R.id.ll_re_title).setVisibility(View.GONE);
        }

        //icona della rotta
        mRouteIconField = (ImageView) v.findViewById(R.id.imageViewRouteInfoIcon);
        // Looked up by name at runtime; a missing drawable yields id 0.
        int picid = getResources().getIdentifier("routeforlist_new", "drawable", getActivity().getPackageName());
        mRouteIconField.setImageResource(picid);
        // The stored route color code is mapped to an Android color by getColorAndroid; unknown
        // codes fall back to red.
        mRouteIconField.setBackgroundColor(getColorAndroid(mRouteData.getColor()));

        //bottone per centrare la mappa sull'oggetto rotta
        mOnMapButton = (ImageButton) v.findViewById(R.id.imageButtonRouteInfoShowOnMap);
        // Centers by the id held in mRouteData, then broadcasts so other screens can react to the
        // map being centered.
        mOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //centra la mappa sull'oggetto rotta
                mRouteManager.centerRouteById(mRouteData.getId());
                //allerta che l'oggetto è stato centrato sulla mappa
                sendActionMapCentered();
            }
        });

        //bottone cancella
        mDeleteButton = (ImageButton) v.findViewById(R.id.imageButtonRouteInfoDelete);
        // The red tint is applied to the button's drawable, which may be shared with other views
        // using the same drawable resource.
        mDeleteButton.getDrawable().setColorFilter(getResources().getColor(R.color.red),PorterDuff.Mode.SRC_ATOP);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The external file link is looked up in the database at click time, not taken
                // from the mRouteData cached in this fragment.
                ExternalUserDataFile externalUserDataFile = UserDatabaseHelper.get(getContext()).findExternalFileForUserDataId(mRouteData.getId());
                final ExternalUserDataFile extfile = externalUserDataFile;
                // Routes that belong to an external file get a standard alert explaining the link;
                // the other routes get the app's DialogPopup confirmation.
                if (extfile != null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Add the buttons
                    String deleteRouteMsg = getString(R.string.belong_synched) + " " + String.format(getString(R.string.file_by_user), externalUserDataFile.getFileName(), externalUserDataFile.getUser());
                    deleteRouteMsg = deleteRouteMsg + "\n\n" + getString(R.string.delete_synched);

                    builder.setMessage(deleteRouteMsg)
                            .setTitle(R.string.attenzione);
                    // Deleting through the external file removes the file and its user data by
                    // path; the fragment is closed before the deleted broadcast goes out.
                    builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GECAccountFolderManager.get().deleteExtFileAndUserData(extfile.getPath());
                            closeMyFragment(false);
                            sendActionRouteDeleted();
                        }
                    });
                    // Cancel only dismisses the dialog; nothing is deleted.
                    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else{
                    //recupera il puntatore al fragment manager
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    //crea la DialogPopup per la richiesta di conferma cancellazione rotta
                    DialogPopup dlgDeleteRoute;
                    // The popup is created from message number 18 and anchored at the tapped
                    // button's left and top position.
                    dlgDeleteRoute = DialogPopup.newInstanceRecPopup(18, view.getLeft(), view.getTop());
                    dlgDeleteRoute.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int messageNumber) {
                            // Only a return value of 15 deletes; any other value leaves the route
                            // as it is.
                            if (messageNumber == 15) {
                                //cancella la rotta appena definita
                                mRouteManager.deleteRouteById(mRouteData.getId());
                                //chiude il fragment di dettaglio
                                closeMyFragment(false);

                                //allerta che la rotta è stata cancellata
                                sendActionRouteDeleted();
                            }
                        }
                    });

                    //mostra la richiesta di conferma
                    dlgDeleteRoute.show(ft, "popup");
                }


            }
        });

        //bottone condividi rotta
        mShareButton = (ImageButton) v.findViewById(R.id.imageButtonRouteInfoShare);
        // Same drawable tint approach as the delete button, with a different color resource.
        mShareButton.getDrawable().setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_ATOP);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The id is captured when the share popup opens, so the callback below uses that
                // id even if mRouteData is replaced in between.
                final long id = mRouteData.getId();
                Log.i("Want to share Track","Selected track id: "+id);

                //recupera il puntatore al fragment manager
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                //crea la DialogPopup per la scelta del formato di condivisione della rotta
                DialogPopup dlgShareRoute;
                // The share choice popup uses message number 9 and the same anchoring as the other
                // popups.
                dlgShareRoute = DialogPopup.newInstanceRecPopup(9, view.getLeft(), view.getTop());
                dlgShareRoute.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int messageNumber) {

                        // Each accepted return value passes a different format argument to
                        // downloadRouteForSharing: 1 passes 2, 2 passes 1, 3 passes 0 and 5 passes
                        // 3. Any other value, including 4, does nothing.
                        if (messageNumber == 1) {
                            //chiama la routine del rotta manager che salva i dati relativi alla rotta in un file su supporto persistente
                            mRouteManager.downloadRouteForSharing(view, getActivity(), id, 2);
                        }
                        if (messageNumber == 2) {
                            //chiama la routine del rotta manager che salva i dati relativi alla rotta in un file su supporto persistente
                            mRouteManager.downloadRouteForSharing(view, getActivity(), id, 1);
                        }

                        if (messageNumber == 3) {
                            //chiama la routine del rotta manager che salva i dati relativi alla rotta in un file su supporto persistente
                            mRouteManager.downloadRouteForSharing(view, getActivity(), id, 0);
                        }

                        if (messageNumber == 5) {
                            //chiama la routine del rotta manager che salva i dati relativi alla rotta in un file su supporto persistente
                            mRouteManager.downloadRouteForSharing(view, getActivity(), id, 3);
                        }
                    }
                });

                //mostra la richiesta
                dlgShareRoute.show(ft, "popup");
            }
        });

        //bottone inverti rotta
        mReverse_ib = (ImageButton) v.findViewById(R.id.ib_route_reverse);
        // Reversal asks for confirmation first through popup message 21.
        mReverse_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {

                //recupera il puntatore al fragment manager
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                //crea la DialogPopup per la richiesta di conferma inversione rotta
                DialogPopup dlgRevertRoute;
                dlgRevertRoute = DialogPopup.newInstanceRecPopup(21, view.getLeft(), view.getTop());
                dlgRevertRoute.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int messageNumber) {
                        // After the route is reversed, updateUI re-reads the route data and
                        // rebuilds the incremental list, so the waypoint rows follow the new
                        // direction.
                        if (messageNumber == 15) {
                            //inverte il verso della rotta
                            mRoute.revertNavigation();
                            //aggiorna i dati sulla schermata
                            updateUI();
                        }
                    }
                });

                //mostra la richiesta di conferma
                dlgRevertRoute.show(ft, "popup");

            }
        });

        //immagine del bottone duplica
        mDuplicateButton = (ImageButton) v.findViewById(R.id.imageButtonRouteDuplicate);
        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //recupera il puntatore al fragment manager
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                //crea la DialogPopup per la richiesta di conferma duplicazione rotta
                DialogPopup dlgDuplicateRoute;
                // Duplication is confirmed through popup message 17; only a return value of 15
                // acts on it.
                dlgDuplicateRoute = DialogPopup.newInstanceRecPopup(17, view.getLeft(), view.getTop());
                dlgDuplicateRoute.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                    @Override
                    public void returnValue(int messageNumber) {
                        // After duplicating, the marker-deleted broadcast is reused to make other
                        // screens reload their lists, and then this screen closes.
                        if (messageNumber == 15) {
                            //duplica la rotta appena definita
                            mRouteManager.duplicateRoute(mRouteData.getId());
                            //aggiorna il fragment main menu
                            sendActionRouteDeleted();
                            //chiude il fragment di dettaglio
                            closeMyFragment(false);
                        }
                    }
                });

                //mostra la richiesta di conferma
                dlgDuplicateRoute.show(ft, "popup");

            }
        });

        ///accede o chiude la rotta in navigazione
        mPlayButton = (ImageButton)v.findViewById(R.id.imageButtonRouteInfoPlay);
        // Mode 2 (planning) shows the play icon; any other mode shows the tinted stop icon, and
        // the click handler below follows the same split.
        if (mRoute.getRouteMode() == 2) //in pianificazione
            mPlayButton.setImageResource(R.drawable.icon_play);
        else {
            mPlayButton.setImageResource(R.drawable.route_active_stop);
            // The tint needs mColorButtonsResID from onCreate; a resource lookup that returned 0
            // fails here.
            mPlayButton.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID),PorterDuff.Mode.SRC_ATOP);
        }
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In planning mode a tap starts navigation; in any other mode it stops navigation.
                if (mRoute.getRouteMode() == 2) {
                    //modifica la modalita di navigazione della rotta
                    //recupera il puntatore al fragment manager
                    final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

                    //crea la DialogPopup per richiedere se procedere dall'inizio o meno
                    final DialogPopup dlgStartNavigation;
                    // Popup message 16 offers two ways to start: return 14 keeps the active
                    // waypoint and return 15 starts from the beginning.
                    dlgStartNavigation = DialogPopup.newInstanceRecPopup(16, view.getLeft(), view.getTop());
                    dlgStartNavigation.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int messageNumber) {

                            //procede senza spostare il waypoint attivo
                            if (messageNumber == 14) {
                                //attiva la navigazione sulla rotta senza spostare il waypoint
                                if (!mRouteManager.isEditing()) {
                                    // Starting without moving the waypoint is refused while the
                                    // route manager is editing; a warning alert is shown instead.
                                    mRouteManager.startNavigation(mRoute, false);
                                    //modifica la GUI in funzione della navigazione in corso
                                    updateUI();
                                    sendNavigationStarted();
                                } else{
                                    // Only the keep-waypoint path checks isEditing; the
                                    // start-from-beginning path below starts regardless.
                                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                                    aBuilder.setMessage(R.string.activerouteediting_warning)
                                            .setTitle(R.string.attenzione)
                                            .setIcon(R.drawable.gec_share);
                                    // Add the buttons
                                    aBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User clicked OK button: do nothing
                                        }
                                    });
                                    // Create the AlertDialog
                                    AlertDialog dialog = aBuilder.create();
                                    dialog.show();
                                }
                            }
                            //procede dall'inizio
                            if (messageNumber == 15) {
                                //attiva la navigazione sulla rotta spostando il waypoint
                                mRouteManager.startNavigation(mRoute, true);
                                //modifica la GUI in funzione della navigazione in corso
                                updateUI();
                                sendNavigationStarted();
                            }
                        }
                    });

                    // An active anchor alarm conflicts with route navigation, so the user must
                    // first confirm that the anchor alarm will be turned off.
                    if (AnchorAlarmManager.get().anchorActive()){
                        //manda un messaggio di warning sulla compatibilità
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.ancoraggio_rotta_conflitto)
                                .setTitle(R.string.attenzione)
                                .setIcon(R.drawable.gec_share);
                        // Add the buttons
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //ferma la funzione di ancoraggio
                                Intent intent = new Intent("Gec_Event_FinishSearch");
                                // Broadcasting this event and clearing the anchor flag both happen
                                // before the start popup is shown, so the anchor stays off even if
                                // the popup is then dismissed.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                // The start popup is shown on the transaction created for this
                                // click; the dialog callback runs after the user confirms, still
                                // using that transaction.
                                AnchorAlarmManager.get().setAnchorActive(false);
                                //procede con l'attivazione della navigazione
                                dlgStartNavigation.show(ft, "popup");
                            }
                        });
                        // Choosing no leaves both the anchor alarm and the planning mode
                        // unchanged.
                        builder.setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
                        // Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        // The anchor warning replaces the start popup until the user answers it.
                        dialog.show();

                    }else
                        //mostra la richiesta
                        dlgStartNavigation.show(ft, "popup");
                }else {

                    //nel caso in cui ci sia solamente il punto di avvio si cancella la rotta
                    //altrimenti si interrompe solamente la navigazione
                    if (mRoute.numberOfStops() == 1) {
                        //si cancella la rotta dopo aver interrotto la navigazione
                        mRouteManager.stopNavigation(mRoute);
                        //si chiude la schermata di informazioni di rotta
                        closeMyFragment(false);
                        //allerta che la rotta è stata cancellata
                        sendActionRouteDeleted();
                    } else  {
                        //interrompe la navigazione sulla rotta
                        mRouteManager.stopNavigation(mRoute);
                        //modifica la GUI in funzione della sessione di navigazione in corso
                        updateUI();

                        // Reached only when the route has more than one stop; with a single stop
                        // the screen instead closes and sends the deleted broadcast. Here the
                        // screen stays open and other screens are told navigation ended.
                        sendNavigationEnded();
                    }
                }
            }
        });

        //indicatore di calcolo del route explorer
        mCaclulatingRE_pb = (ProgressBar) v.findViewById(R.id.pb_route_re_calculating);
        // The explorer summary views exist only for app types other than the excluded one;
        // updateUI checks the same condition before touching them.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mDataAvailable_ll=(LinearLayout)v.findViewById(R.id.ll_re_line_data);
            // Starts in the no-data state with a calculating status; updateUI switches to the data
            // row once the explorer reports at least one object.
            mDataAvailable_ll.setVisibility(View.GONE);
            mDataNotAvailable_ll=(LinearLayout)v.findViewById(R.id.ll_re_line_nodata);
            mDataNotAvailable_ll.setVisibility(View.VISIBLE);

            mDanger_tv = (TextView) v.findViewById(R.id.tv_re_danger);
            mBridge_tv = (TextView) v.findViewById(R.id.tv_re_bridge);
            mFuelType_tv = (TextView) v.findViewById(R.id.tv_re_fueltype);
            mFuelPrice_tv = (TextView) v.findViewById(R.id.tv_re_fuelprice);

            // Smaller screens, by the size class from MapFragment.getSizeName, get 12sp text on
            // the four explorer labels.
            if (MapFragment.getSizeName(getContext())<3) {
                mDanger_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                mBridge_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                mFuelType_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                mFuelPrice_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            }

            View bridge_iv = v.findViewById(R.id.iv_re_bridge);
            // Tapping the bridge icon opens the same explorer list as the details button.
            bridge_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //attiva la lista dei punti di interesse
                    startRouteExplorerInfo();
                }
            });

            // Both routes into the explorer list go through startRouteExplorerInfo, which may open
            // the purchase screen instead.
            v.findViewById(R.id.ib_re_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //attiva la lista dei punti di interesse
                    startRouteExplorerInfo();
                }
            });

            //imposta il tipo di carburante
            if (mPrefs.getString("routeexplorer_routeselectedfuel", "DIESEL").equalsIgnoreCase("DIESEL")) {
                // The preference defaults to "DIESEL", so with no stored value the diesel label is
                // shown; any other stored value shows the gas label.
                mFuelType_tv.setText(R.string.re_fueltype_diesel);
            } else {
                mFuelType_tv.setText(R.string.re_fueltype_gas);
            }

            mStatus_tv = (TextView) v.findViewById(R.id.tv_re_status);
            // Replaced in updateUI by the no-objects message once calculation finishes without
            // results.
            mStatus_tv.setText(R.string.re_calculating);
        }

        //lista dei dati incrementali per waypoint
        mWPList_rv = (RecyclerView) v.findViewById(R.id.rv_wp_elements);
        // The adapter receives the route's current incremental list; later refreshes replace the
        // outer field that the adapter reads and then notify it.
        mWPList_lm = new LinearLayoutManager(getActivity());
        mWPList_rv.setLayoutManager(mWPList_lm);
        mWPListAdapter = new WPListAdapter(mRoute.getRouteIncremetalDataList());
        mWPList_rv.setAdapter(mWPListAdapter);

        return v;
    }

    @Override
    public void onResume() {
        // After registering for navigation changes, the screen is fully refreshed, which also
        // starts the one-second repeat when navigating or calculating.
        super.onResume();
        // The change listener is added only while the current navigation object is in navigation
        // mode (1). onPause removes it whenever it exists.
        if (NavManager.get().getCurrentNavObject() != null && NavManager.get().getCurrentNavObject().getRouteMode() == 1) {

            NavManager.get().addNavObjectChangeListener(mRouteChangeListener);
        }
        // updateUI uses the view fields, so this assumes onCreateView found the route and wired
        // them.
        updateUI();
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            // Only the exact caller "NavManager" (ignoring case) opens the explorer list
            // automatically; "NavManager1" does not.
            if (mCaller!=null && mCaller.equalsIgnoreCase("NavManager")){//attiva la lista dei punti di interesse
                startRouteExplorerInfo();
            }
        }
    }

    @Override
    public void onPause() {
        // Runs on every pause, so the listener added in onResume is detached while the screen is
        // not in the foreground.
        super.onPause();
        if (NavManager.get() != null && mRouteChangeListener != null) {
            NavManager.get().removeRouteChangeListener(mRouteChangeListener);
        }
        if (NavManager.get() != null) {
            // NavManager state is saved each time this screen pauses.
            NavManager.get().saveNavManagerStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate; broadcasts arriving between onDestroyView and
        // this call still reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Removes this fragment with its own transaction, then either finishes the host activity or
     * pops the back stack; every shown caller passes false.
     */
    private void closeMyFragment(boolean callFromActivity){
        //chiude questo fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(RouteInfoFragment.this).commit();
        if (callFromActivity)
            getActivity().finish();
        else {
            // After popping, the menu-closed broadcast lets other screens react to the info screen
            // going away.
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction();
        }
    }

    /**
     * Broadcasts on the application context, so it works after the fragment is detached from its
     * activity.
     */
    private void sendMainMenuClosedAction() {
        //allerta che le informazioni relative alla rotta sono state chiuse
        Intent localIntent = new Intent("Gec_Event_Routeinfomenuclosed");
        // Uses the application-wide context from ApplicationContextProvider rather than the
        // activity, unlike the delete and center broadcasts.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(localIntent);
    }

    /**
     * Sent after startNavigation and updateUI, so listeners see the route already in navigation
     * mode.
     */
    private void sendNavigationStarted() {
        //allerta che la navigazione è stata avviata
        Intent localIntent = new Intent("Gec_Event_NavigationStarted");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(localIntent);
    }

    /**
     * Sent after stopNavigation when the route keeps at least two stops.
     */
    private void sendNavigationEnded() {
        //allerta che la navigazione è stata interrotta
        Intent localIntent = new Intent("Gec_Event_NavigationEnded");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(localIntent);
    }

    /**
     * Does nothing if the fragment has no activity, so delayed runs after detaching stop without
     * touching views. Every view-dependent step assumes onCreateView set up the fields.
     */
    public void updateUI() {
        //recupera i dati della rotta correntemente visualizzata
        if (getActivity()!=null) {
            // Reloads route data by id each pass, replacing any RouteData set earlier, including
            // the one set in refreshRouteInfos.
            mRouteData = mRouteManager.getRouteData(mRouteId);

            // A route deleted elsewhere returns null here, and then the screen is left as it was.
            if (mRouteData != null) { //possibile overhead dato dal rileggere la lista dal database
                //nome rotta
                mNameField.setText(mRouteData.getName());

                //descrizione rotta
                mDescriptionField.setText(mRouteData.getDescription());

                //icona della rotta
                mRouteIconField.setBackgroundColor(getColorAndroid(mRouteData.getColor()));

                ExternalUserDataFile externalFile = mRouteData.getExternalFile();

                // While the explorer calculates, play, reverse, duplicate and delete are disabled
                // and dimmed to 0.3 alpha; the mode checks further down can override some of these
                // states.
                if (mRoute.getRouteExplorerManager().isCalculating()) { //disabilita i bottoni play, inverti, duplica, cancella
                    mPlayButton.setEnabled(false);
                    mPlayButton.setAlpha(0.3f);
                    mReverse_ib.setEnabled(false);
                    mReverse_ib.setAlpha(0.3f);
                    mDuplicateButton.setEnabled(false);
                    mDuplicateButton.setAlpha(0.3f);
                    mDeleteButton.setEnabled(false);
                    mDeleteButton.setAlpha(0.3f);
                } else {
                    mPlayButton.setEnabled(true);
                    mPlayButton.setAlpha(1f);
                    mReverse_ib.setEnabled(true);
                    mReverse_ib.setAlpha(1f);
                    mDuplicateButton.setEnabled(true);
                    mDuplicateButton.setAlpha(1f);
                    mDeleteButton.setEnabled(true);
                    mDeleteButton.setAlpha(1f);
                }

                // A route linked to an external file keeps play enabled even while the explorer is
                // calculating.
                if (externalFile != null) {
                    mPrincipalTextField_ll.setVisibility(View.VISIBLE);
                    mPlayButton.setEnabled(true);
                    mPlayButton.setAlpha(1f);
                }

                //distanza totale
                if (mRoute.getRouteMode() != 1)
                    mDistanceTotal.setText(Utility.spannableStringForUnits(Utility.distanceString(mRouteData.getDistanceTotal().longValue(), true), getContext()));
                else if (NavManager.get() != null && NavManager.get().getCurrentNavObject() != null) {
                    // In navigation the distance shows the remaining distance from the current nav
                    // object, not the route total shown at first render.
                    Log.i("DEBUG ROUTE INFO", Utility.distanceString(NavManager.get().getCurrentNavObject().getDistanceRemaining(), true));
                    mDistanceTotal.setText(Utility.spannableStringForUnits(Utility.distanceString(NavManager.get().getCurrentNavObject().getDistanceRemaining(), true), getContext()));
                }

                //vengono impostate le informazioni di tempo e carburante
                // con l'eccezione per l'applicazione TerraMap
                float timeS = 0.0f;
                // In navigation the time is remaining distance over measured speed, and it stays 0
                // when the speed is not positive; in planning it is the stored total time.
                if (mRoute.getRouteMode() == 1) {
                    if (NavManager.get() != null && NavManager.get().getCurrentNavObject() != null && NavManager.get().getRealSpeed() > 0)
                        timeS = (float) (NavManager.get().getCurrentNavObject().getDistanceRemaining() / NavManager.get().getRealSpeed());
                } else //siamo in pianificazione
                    timeS = mRouteData.getTimeTotal();

                //tempo totale
                mTimeTotal.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(timeS), getContext()));

                //consumo di carburante totale
                float fuelTot=timeS/3600*mRouteData.getAverageFuel();
                // Same formula as in onCreateView: for example timeS 1800 s and average fuel 12
                // give 0.5 × 12 = 6. Unlike onCreateView, the time label here always shows elapsed
                // time, never a clock time.
                mFuelTotal.setText(Utility.spannableStringForUnits(Utility.fuelTotString(fuelTot),getContext()));


                // segnalatori route explorer
                if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    Log.d(TAG, "ROUTE EXPLORER INFO START " + new Date().toString());
                    // Whether any explorer object exists decides between the data row and the
                    // no-data row.
                    boolean atLeastOneREObject = mRoute.getRouteExplorerManager().atLeastOneREObject();
                    Log.d(TAG, "ROUTE EXPLORER INFO END TEST 1 " + new Date().toString() + " " + atLeastOneREObject);
                    boolean routeExplorerEnabled = mPrefs.getBoolean("RouteExplorer_enabled", true);
                    Log.d(TAG, "ROUTE EXPLORER INFO END TEST 2 " + new Date().toString() + " " + routeExplorerEnabled);
                    // With results, the hazard, bridge and fuel summaries come from the route's
                    // explorer manager as strings.
                    if (atLeastOneREObject) {
                        Log.d(TAG, "ROUTE EXPLORER INFO CHECK HAZARD " + new Date().toString());
                        mDanger_tv.setText(mRoute.getRouteExplorerManager().hazardQuickInfo());
                        Log.d(TAG, "ROUTE EXPLORER INFO CHECK BRIDGE " + new Date().toString());
                        mBridge_tv.setText(mRoute.getRouteExplorerManager().bridgeQuickInfo());
                        Log.d(TAG, "ROUTE EXPLORER INFO CHECK FUEL " + new Date().toString());
                        mFuelPrice_tv.setText(mRoute.getRouteExplorerManager().fuelQuickInfo());
                        mDataAvailable_ll.setVisibility(View.VISIBLE);
                        mDataNotAvailable_ll.setVisibility(View.GONE);

                    } else {
                        //nasconde la riga dei dati e mostra quella "Nessun dato disponibile"
                        mDataAvailable_ll.setVisibility(View.GONE);
                        // Without results the progress bar is shown first and hidden only if
                        // calculation has finished, which also switches the status text to the
                        // no-objects message.
                        mDataNotAvailable_ll.setVisibility(View.VISIBLE);

                        //deve attivare l'indicatore di ricerca
                        mCaclulatingRE_pb.setVisibility(View.VISIBLE);
                        if (!mRoute.getRouteExplorerManager().isCalculating()) {
                            mStatus_tv.setText(R.string.re_noobjectfoundmsg);
                            mCaclulatingRE_pb.setVisibility(View.GONE);
                        }
                    }
                    Log.d(TAG, "ROUTE EXPLORER INFO START CHECK CALCULATING " + new Date().toString());
                    // While navigating or calculating, one more updateUI is posted one second
                    // later on a Handler bound to the calling thread's looper; the chain ends once
                    // neither condition holds or the fragment has no activity.
                    if (mRoute.isNavigating() || mRoute.getRouteExplorerManager().isCalculating()) {
                        //aggiorna di nuovo la schermata dopo un secondo
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                updateUI();
                            }
                        }, 1000L);
                    }
                }
                // Planning mode re-enables reverse, duplicate and delete when no calculation is
                // running, and shows the external file header only for linked routes; afterwards
                // the incremental list is rebuilt and the adapter notified.
                if (mRoute.getRouteMode() == 2) {
                    mPlayButton.setImageResource(R.drawable.icon_play);
                    if (!mRoute.getRouteExplorerManager().isCalculating()) {
                        mDuplicateButton.setAlpha(1f);
                        mDuplicateButton.setEnabled(true);
                        mReverse_ib.setAlpha(1f);
                        mReverse_ib.setEnabled(true);
                        mDeleteButton.setAlpha(1f);
                        mDeleteButton.setEnabled(true);
                    }
                    if (externalFile != null) {
                        mPrincipalTextField_ll.setVisibility(View.VISIBLE);
                        mPlayButton.setEnabled(true);
                        mPlayButton.setAlpha(1f);
                    } else
                        mPrincipalTextField_ll.setVisibility(View.GONE);
                } else {
                    // Any mode other than planning shows the stop icon and disables delete,
                    // duplicate and reverse, whatever the explorer state.
                    mPlayButton.setImageResource(R.drawable.route_active_stop);
                    mPlayButton.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
                    mDeleteButton.setAlpha(0.3f);
                    mDeleteButton.setEnabled(false);
                    mDuplicateButton.setAlpha(0.3f);
                    mDuplicateButton.setEnabled(false);
                    mReverse_ib.setAlpha(0.3f);
                    mReverse_ib.setEnabled(false);
                }

                //inizializa i dati incrementali della rotta
                initRouteDatas();

                //aggiorna l'elenco del dettaglio waypoints
                mWPListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the route to rebuild its incremental data and takes the resulting list; a null route
     * leaves the previous list in place.
     */
    private void initRouteDatas() {
        if (mRoute != null) {
            mRoute.initRouteIncrementalDatas();
            mRouteIncrementalDatas = mRoute.getRouteIncremetalDataList();
        }
    }

    /**
     * Same rebuild as initRouteDatas but only in navigation mode, where the legs depend on the
     * current position.
     */
    private void updateNavRouteDatas() {
        if (mRoute.getRouteMode() == 1) {
            mRoute.initRouteIncrementalDatas();
            mRouteIncrementalDatas  = mRoute.getRouteIncremetalDataList();
        }
    }

    /**
     * Added in onResume only when the current nav object is navigating; each route change runs the
     * lighter navigation refresh.
     */
    private NavManager.NavObjectChangeListener mRouteChangeListener = new NavManager.NavObjectChangeListener() {

        @Override
        public void onRouteChanged() {
            //aggiorna le informazioni di navigazione

            updateNavRelatedInfo();
        }

    };

    /**
     * Navigation updates avoid a full updateUI: they recompute only distance, time, fuel and the
     * leg list; when the route is no longer navigating, a full updateUI rebuilds everything.
     */
    private void updateNavRelatedInfo() {

        if (mRoute.isNavigating()) {
            //leggo la distanza residua
            NavManager.get().getCurrentNavObject().getDistanceRemaining();
            //impostazione distanza residua
            mDistanceTotal.setText(Utility.spannableStringForUnits(Utility.distanceString(NavManager.get().getCurrentNavObject().getDistanceRemaining(), true), getContext()));

            //imposta il valore del tempo residuo superiormente
            float timeL = 0.0f;
            // Time stays 0 while the measured speed is not positive; for example 3000 remaining at
            // speed 2 gives 1500 s.
            if (NavManager.get().getRealSpeed() > 0)
                timeL=(float) (NavManager.get().getCurrentNavObject().getDistanceRemaining()/NavManager.get().getRealSpeed());

            // Unlike updateUI, the time text here is set without the unit spans.
            mTimeTotal.setText(Utility.elapsedTimeString(timeL));

            // For example 1500 s and average fuel 24 give 1500 / 3600 × 24 = 10.
            float fuelTot=timeL/3600*mRouteData.getAverageFuel();
            //impostazione carburante totale
            mFuelTotal.setText(Utility.spannableStringForUnits(Utility.fuelTotString(fuelTot),getContext()));

            // The incremental data is rebuilt before the adapter is notified so the rows bind to
            // current values.
            updateNavRouteDatas();
            mWPListAdapter.notifyDataSetChanged();

        } else {
            // Covers the case where navigation ended between events; updateUI then restores the
            // planning layout.
            updateUI();
        }
    }

    /**
     * Maps the stored route color code to an ARGB color; codes 1 to 8 use android.graphics.Color
     * constants and 11 to 19 use app color resources. Codes with no case, such as 4, 9 or 10, fall
     * to the default.
     */
    private int getColorAndroid(int color) {
        switch(color) {
            case 1:
                return Color.RED;
            case 2:
                return Color.YELLOW;
            case 3:
                return Color.GREEN;
            case 5:
                return Color.BLUE;
            case 6:
                return Color.MAGENTA;
            case 7:
                return Color.WHITE;
            case 8:
                return Color.BLACK;

            case 11:
                return ApplicationContextProvider.getContext().getColor(R.color.blu_light);
            case 12:
                return ApplicationContextProvider.getContext().getColor(R.color.cyan);
            case 13:
                return ApplicationContextProvider.getContext().getColor(R.color.brown);
            case 14:
                return ApplicationContextProvider.getContext().getColor(R.color.burgundy);
            case 15:
                return ApplicationContextProvider.getContext().getColor(R.color.green_fluo);
            case 16:
                return ApplicationContextProvider.getContext().getColor(R.color.ochre);
            case 17:
                return ApplicationContextProvider.getContext().getColor(R.color.orange);
            case 18:
                return ApplicationContextProvider.getContext().getColor(R.color.purple);
            case 19:
                return ApplicationContextProvider.getContext().getColor(R.color.verdone);

            // For example a stored code of 4 returns Color.RED, the same as code 1.
            default: //colore sconosciuto: rosso
                return Color.RED;
        }
    }

    /**
     * Route settings changes and the end of an explorer search only refresh the screen. Marker
     * changes also redraw the route and recompute its data from the nodes.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions registered in onCreate reach this receiver; the default case
            // ignores anything else.
            String event = intent.getAction();
            switch (event) {
                case "Gec_Event_RouteSettingsChanged":
                case "Gec_Event_RouteExplorerStatusChanged":
                    updateUI();
                    break;
                case "Gec_Event_MarkerSettingsChanged":
                    refreshRouteInfos();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marker changes can move stops, so the route is redrawn and its data recomputed from the
     * nodes before the screen and the leg list are refreshed.
     */
    public void refreshRouteInfos() {
        mRoute.refreshDrawing();
        mRoute.updateRouteDataFromNodes();
        // updateUI, called next, reloads mRouteData from the manager by id whenever the fragment
        // is attached.
        mRouteData = mRoute.getRouteData();
        initRouteDatas();
        // updateUI also rebuilds the incremental list and notifies the adapter, so those steps run
        // twice on this path.
        updateUI();
        mWPListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the marker coordinates editor for the stop at routePosition on top of this screen;
     * routePosition must be a valid index into the route's stops, or List.get throws.
     */
    private void launchMarkerCoordinatesEdit(int routePosition) {
        // The marker id is passed under the track-info marker key that the coordinates fragment
        // reads from its arguments.
        long markerId = mRoute.getRouteStops().get(routePosition).getMarkerData().getId();
        Bundle bundle = new Bundle();
        bundle.putLong("com.ixvimex.TrackInfo.marker_id", markerId);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment newFragment = new MarkerCoordinatesFragment();
        newFragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, newFragment)
                .addToBackStack("Coordinates")
                .commit();
    }

    /**
     * Uses the activity for the broadcast manager, so it must run while the fragment is attached.
     */
    public void sendActionMapCentered() {

        //intent
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");

        //invia il messaggio
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Also used after duplicating and after stopping a single-stop route, as a general signal for
     * other screens to reload their lists.
     */
    public void sendActionRouteDeleted() {

        //intent
        Intent intent = new Intent("Gec_Event_MarkerDeleted");

        //invia il messaggio
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Opens the explorer list as a new fragment on the back stack, but only for users with either
     * purchase; others are sent to the purchase screen.
     */
    private void startRouteExplorerInfo() {
        //attiva la lista dei punti di interesse
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Without the master or expert purchase, the feature name is stored on the activity intent
        // for the purchase screen to read, and the method returns without opening the explorer.
        if (!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased()){
            //apre la sezione acquisti per abilitare la funzione
            getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "routeexplorer");
            GlobalSettingsFragment.startMasterInfo(getActivity());
            return;
        }

        //crea il bundle necessario alla creazione del fragment di Route Explorer
        Bundle bundle = new Bundle();
        // Same key string as EXTRA_ROUTE_ID, carrying this screen's route id.
        bundle.putLong("com.ixvimex.RouteInfo.route_id", mRouteId);
        // The explorer fragment is told the object it explores is a route.
        bundle.putString("com.ixvimex.RouteExplorer.navobjtype", "Route");

        //crea il route explorer fragment con l'argomento specificato
        Fragment newFragment = new RouteExplorerFragment();
        newFragment.setArguments(bundle);
        //lancia il fragment di route explorer
        fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, newFragment)
                .addToBackStack("RouteExplorer")
                .commit();
    }

    /**
     * Adds the settings fragment on top of this one with a back stack entry, so back returns here;
     * changes come back as the settings-changed broadcast.
     */
    public void routeSettingsDetails() {
        //lancia le impostazioni della rotta selezionata
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        //inizializza il fragment di impostazioni di rotta
        Fragment newFragment = new RouteSettingsFragment();
        // Passes the bundle this screen got its id from, which may be the activity's intent extras
        // rather than fragment arguments.
        newFragment.setArguments(mRouteInfo);
        //lancia il fragment di impostazioni rotta
        fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, newFragment)
                .addToBackStack("Settings")
                .commit();
    }

    /**
     * Binds each incremental data element to a row; the list it reads is the outer fragment's
     * field, so refreshes that replace that field are picked up on the next notify.
     */
    private class WPListAdapter extends RecyclerView.Adapter {
        public WPListAdapter(ArrayList<GCNavigableObject.RouteIncrementalData> mRouteIncrementalDatas) {
            // The constructor stores its argument into the outer field instead of keeping its own
            // copy.
            RouteInfoFragment.this.mRouteIncrementalDatas = mRouteIncrementalDatas;
        }

        @Override
        public WPViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated without attaching; the RecyclerView adds them.
            View itemview = LayoutInflater.from(getContext()).inflate(R.layout.routeprogress_list_element, parent, false);
            return new WPViewHolder(itemview, this);
        }

        /**
         * Views are looked up on every bind rather than cached in the view holder, and row state
         * is set explicitly each time because recycled rows keep earlier visibilities.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            //recupera l'elemento i-esimo della lista dei Route Incremental Data
            GCNavigableObject.RouteIncrementalData routeIncrementalData = mRouteIncrementalDatas.get(position);
            View v = holder.itemView;

            TextView startStopNumber_tv = (TextView)v.findViewById(R.id.textViewStartStopNumber);
            TextView endStopNumber_tv = (TextView) v.findViewById(R.id.textViewEndStopNumber);
            TextView distanceFromPrevious_tv = (TextView)v.findViewById(R.id.textViewDistanceFromPrevious);
            TextView bearingFromPrevious_tv = (TextView)v.findViewById(R.id.textViewBearingFromPrevious);
            TextView timeFromPrevious_tv = (TextView)v.findViewById(R.id.textViewTimeFromPrevious);
            TextView fuelFromPrevious_tv = (TextView)v.findViewById(R.id.textViewFuelFromPrevious);
            TextView distanceFromStart_tv = (TextView)v.findViewById(R.id.textViewDistanceFromStart);
            TextView timeFromStart_tv = (TextView)v.findViewById(R.id.textViewTimeFromStart);
            TextView fuelFromStart_tv = (TextView)v.findViewById(R.id.textViewFuelFromStart);
            LinearLayout title_ll=(LinearLayout) v.findViewById(R.id.ll_route_session_title);
            LinearLayout info_ll=(LinearLayout) v.findViewById(R.id.ll_route_session_info);

            ImageButton imageButtonArrow = (ImageButton)v.findViewById(R.id.btnCoordinateArrow);

            // Se APPTYPE = TerraMap nasconde i campi Tempo da Precedente e Carburante da Precedente, Tempo da Partenza e Carburante da Partenza
            if (MobileAppConstants.APPTYPE.equals("TerraMap")) {
                // For the excluded app type only distance and bearing stay visible; time and fuel
                // fields are hidden.
                distanceFromPrevious_tv.setVisibility( View.VISIBLE );
                bearingFromPrevious_tv.setVisibility( View.VISIBLE );
                timeFromPrevious_tv.setVisibility( View.GONE );
                fuelFromPrevious_tv.setVisibility( View.GONE );
                distanceFromStart_tv.setVisibility( View.VISIBLE );
                timeFromStart_tv.setVisibility( View.GONE );
                fuelFromStart_tv.setVisibility( View.GONE );
            } else {
                // Other app types show all seven fields; the last row hides them again further
                // down.
                distanceFromPrevious_tv.setVisibility( View.VISIBLE );
                bearingFromPrevious_tv.setVisibility( View.VISIBLE );
                timeFromPrevious_tv.setVisibility( View.VISIBLE );
                fuelFromPrevious_tv.setVisibility( View.VISIBLE );
                distanceFromStart_tv.setVisibility( View.VISIBLE );
                timeFromStart_tv.setVisibility( View.VISIBLE );
                fuelFromStart_tv.setVisibility( View.VISIBLE );
            }

            //setta il valore del numero di tappa iniziale, finale, la distanza
            //e il tempo rispetto alla tappa precedente
            if (mRoute.getRouteMode() == 1 && routeIncrementalData.mStopnumber==NavManager.get().getCurrentNavObject().getActiveStop() - 1) {
                // Reached when navigating and this row's stop number is one less than the active
                // stop, so for active stop 3 the row with stop number 2 is the GPS row showing the
                // leg from the current position.
                startStopNumber_tv.setVisibility(View.GONE);
                ImageView nextprevImageButton = (ImageView) v.findViewById(R.id.imageButtonToArrow);
                nextprevImageButton.setVisibility(View.VISIBLE);

                endStopNumber_tv.setText("GPS");
            }
            else {
                //setta il valore delle tappe iniziali e finali del track session
                //relativo alla elemento i-esimo della lista dei Route Incremental Data
                if (routeIncrementalData.mStopnumber != 0) {
                    // Stop numbers other than 0 and stop 0 end with the same visibility, so the
                    // start number text is never shown.
                    ImageView nextprevImageButton = (ImageView) v.findViewById(R.id.imageButtonToArrow);
                    nextprevImageButton.setVisibility(View.VISIBLE);
                    startStopNumber_tv.setVisibility(View.GONE);
                    startStopNumber_tv.setText(String.format("%d", routeIncrementalData.mStopnumber));
                } else {
                    ImageView nextprevImageButton = (ImageView) v.findViewById(R.id.imageButtonToArrow);
                    nextprevImageButton.setVisibility(View.VISIBLE);
                    startStopNumber_tv.setVisibility(View.GONE);
                }
                //costruzione stringa marcatore da mostrare
                String markerlabel=routeIncrementalData.mStopname;
                // An empty stop name falls back to the coordinate stamp of the stop position; if
                // the position is also null the label stays empty.
                if (routeIncrementalData.mStopname.length()<1 && routeIncrementalData.mPosition != null) {
                    markerlabel = Utility.preferencesCoordinateStamp(routeIncrementalData.mPosition.getLatitude(), routeIncrementalData.mPosition.getLongitude());
                }
                // Stop numbers are shown one-based: stop number 0 displays as "1" followed by its
                // label.
                endStopNumber_tv.setText(String.format("%d", routeIncrementalData.mStopnumber + 1)+"   "+markerlabel);
            }

            //setta il valore della distanza, tempo e consumo di carburante rispetto alla
            //tappa precedente
            if (position < mRouteIncrementalDatas.size()-1) {

                // Each row shows the leg leading to the next element, so for a list of 3 elements
                // rows 0 and 1 show legs and row 2 takes the else branch.
                GCNavigableObject.RouteIncrementalData routeIncrementalDataNext = mRouteIncrementalDatas.get(position+1);

                distanceFromPrevious_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(routeIncrementalDataNext.mDistanceFromPrevious, true), getContext()));

                // Compass type 1 subtracts the magnetic declination correction and shows a
                // magnetic heading; any other value shows the true bearing.
                if (mPrefs.getInt("gec_compass_type", 0)==1)//metodo compass
                    bearingFromPrevious_tv.setText(Utility.spannableStringForUnits(Utility.directionString(routeIncrementalDataNext.mBearingFromPrevious-Utility.getMagneticDeclinationCorrection(), MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit ),getContext()));
                else //metodo gps
                    bearingFromPrevious_tv.setText(Utility.spannableStringForUnits(Utility.directionString(routeIncrementalDataNext.mBearingFromPrevious, MobileAppConstants.MyHeadingUnits.TrueHeadingUnit ),getContext()));

                // Time and fuel from previous come from the next element's leg values, like
                // distance and bearing.
                timeFromPrevious_tv.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(routeIncrementalDataNext.mTimeFromPrevious),getContext()));

                fuelFromPrevious_tv.setText(Utility.spannableStringForUnits(Utility.fuelTotString(routeIncrementalDataNext.mFuelFromPrevious),getContext()));

                //setta il valore della distanza, tempo e consumo di carburante rispetto
                //alla tappa iniziale
                distanceFromStart_tv.setText(Utility.spannableStringForUnits(Utility.distanceString(routeIncrementalDataNext.mDistanceFromStart, true),getContext()));

                timeFromStart_tv.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString(routeIncrementalDataNext.mTimeFromStart),getContext()));
                // Se in navigazione ETA
                if (mRoute.getRouteMode() == 1) {
                    // In navigation the cumulative time is turned into a clock arrival time: 1200
                    // s from start shows the time 20 minutes from now.
                    final Date now = new Date();
                    Date arrivo = new Date(now.getTime()+(routeIncrementalDataNext.mTimeFromStart*1000L));
                    timeFromStart_tv.setText(Utility.clockTimeString(arrivo));
                }
                fuelFromStart_tv.setText(Utility.spannableStringForUnits(Utility.fuelTotString(routeIncrementalDataNext.mFuelFromStart),getContext()));
            }
            else {
                // The last element has no following leg, so all leg and cumulative fields are
                // hidden in that row.
                distanceFromPrevious_tv.setVisibility(View.GONE);
                bearingFromPrevious_tv.setVisibility(View.GONE);
                timeFromPrevious_tv.setVisibility(View.GONE);
                fuelFromPrevious_tv.setVisibility(View.GONE);
                distanceFromStart_tv.setVisibility(View.GONE);
                timeFromStart_tv.setVisibility(View.GONE);
                fuelFromStart_tv.setVisibility(View.GONE);
            }

            //la freccia delle coordinate resta sempre nascosta
            if (mRoute.getRouteMode() != 1) {
                // The coordinate arrow is hidden in every mode; outside navigation the empty
                // listeners also make the arrow and both row sections consume taps without acting.
                imageButtonArrow.setVisibility(View.GONE);
                imageButtonArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                info_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                title_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else {
                // In navigation only the arrow is hidden; no click listeners are set in this
                // branch, so a recycled row keeps whatever listeners it had.
                imageButtonArrow.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the outer field at call time, so the count follows the list last set by
            // initRouteDatas or updateNavRouteDatas.
            return mRouteIncrementalDatas.size();
        }

        public class WPViewHolder extends RecyclerView.ViewHolder {
            /**
             * Keeps a reference to the adapter that created the holder; binding itself works on
             * holder.itemView.
             */
            final WPListAdapter mAdapter;

            public WPViewHolder(View itemView, WPListAdapter adapter) {
                super(itemView);
                mAdapter = adapter;
            }
        }
    }
}
