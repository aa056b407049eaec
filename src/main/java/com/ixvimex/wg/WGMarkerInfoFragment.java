/*
 * Shows one waterway point's stored details as six tabs (general, navigation, dockage, fuel,
 * services, reviews) and lets the user open an online review or comments page for it. onCreate
 * reads the marker id from the fragment arguments or the host intent, loads the marker from the
 * local database and reads the user's code from shared preferences. onCreateView then turns the
 * marker's fields into label/text rows with costruisciStringa, binds them to list views, loads the
 * stored reviews through getAllReviews and hides tabs that do not apply to the marker type.
 * cambiaVisibilitaListe is the one switch that shows a panel and highlights its tab, so every view
 * field it touches must be assigned before it is first called. After a review upload succeeds on a
 * background task, the review is written to the local database and updateReviewsList rebuilds the
 * review list from a fresh query.
 */
package com.ixvimex.wg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.support.NetworkStatusReceiver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class WGMarkerInfoFragment extends Fragment   {

    /**
     * Log tag used by WGSaveReviewEdit; the upload task logs under its own tags.
     */
    private static final String TAG = "WGMarkerInfoFragment";

    /**
     * Bundle key under which the caller passes the marker's local database id as a long; onCreate
     * reads it with a default of -1 when the key is absent.
     */
    public static final String EXTRA_WGMARKER_ID = "com.ixvimex.WGMarkerInfo.marker_id";


    /**
     * Tab labels, in the index order cambiaVisibilitaListe uses: 0 general, 1 navigation, 2
     * dockage, 3 fuel, 4 services, 5 reviews. Each label and its matching icon button send clicks
     * to the same index.
     */
    private TextView textViewBottoni;
    private TextView textViewBottoni1;
    private TextView textViewBottoni2;
    private TextView textViewBottoni3;
    private TextView textViewBottoni4;
    private TextView textViewBottoni5;
    /**
     * Tab icon buttons, in the same 0 to 5 order as the labels; cambiaVisibilitaListe tints their
     * drawables to mark the active tab.
     */
    ImageButton buttonMarinaGeneral ;
    ImageButton buttonMarinaNavigation ;
    ImageButton buttonMarinaDockage ;
    ImageButton buttonMarinaFuel ;
    ImageButton buttonMarinaServices ;
    ImageButton buttonMarinaReviews ;
    /**
     * One list per data tab (listview is general, then navigation, dockage, fuel and services).
     * They sit in the shared frame listDataLayout, and only one is VISIBLE at a time.
     */
    ListView listview;
    ListView listview1;
    ListView listview2;
    ListView listview3;
    ListView listview4;
    ListView listviewReview;

    /**
     * Backing list for adapterReview; updateReviewsList clears and refills this same instance
     * instead of creating a new one.
     */
    LinkedList<listObjectReview> listReview = new LinkedList<listObjectReview>();

    /**
     * Web view that takes the data frame's place while an online review or comments page is shown
     * (panel index -1).
     */
    WebView ratingWeb;

    /**
     * Rebuilt around listReview each time the review list is refreshed.
     */
    CustomAdapterReview adapterReview;
    /**
     * Frame holding the data lists; it is set GONE in web mode so ratingWeb can use its space.
     */
    FrameLayout listDataLayout;
    private ImageButton buttonWGPoiEdit;
    /**
     * Button that starts the online review flow. It is hidden while the web page is open, and any
     * tab switch other than -1 or a successful upload shows it again.
     */
    ImageButton buttonReviewEdit;
    ImageButton buttonHazardReviews;
    ImageButton buttonHazardDetails;
    ImageButton buttonAnchorReviews;
    ImageButton buttonAnchorDetails;
    Button buttonReviewSave;

    /**
     * Review form inputs read by WGSaveReviewEdit for the review title and comment text.
     */
    EditText mReviewTitle_et;
    EditText mReviewComment_et;

    /**
     * Only mReviewRate_rb is read in this class, and only when the marker can have stars.
     */
    RatingBar mCurrentRate_rb;
    RatingBar mWindRate_rb;
    RatingBar mHoldingRate_rb;
    RatingBar mWakeRate_rb;
    RatingBar mSceneryRate_rb;
    RatingBar mShoppingRate_rb;
    RatingBar mReviewRate_rb;

    ScrollView mAnchorRating_sv;

    /**
     * Local database id of the marker being shown, taken from the EXTRA_WGMARKER_ID argument; -1
     * when no id was passed.
     */
    private long idMarkerActiveCaptain;
    private long mCaptainID;
    /**
     * User code from the "wg_code" preference, or "" when it is unset. getAllReviews compares it
     * with each review's captain text to find the user's own review.
     */
    private String mCaptain;
    private SharedPreferences mPrefs;

    /**
     * Resource id of the "blu_bottoni" colour, looked up by name at runtime. It is the highlight
     * tint of the active tab, while inactive tabs use dark_gray_transparent.
     */
    private int mColorButtonsResID;

    /**
     * Root of the inflated layout, kept so updateReviewsList can find the review counter again
     * after onCreateView has returned.
     */
    View rootView = null;

    /**
     * Marker loaded in onCreate; every tab, the review query and the review URLs read from it.
     */
    private WGMarkerData myMarker;
    /**
     * Scratch holder for the review at the cursor's current row while getAllReviews walks it.
     * After the walk it holds the last row read, which is the cursor's first row.
     */
    private WGReviewData myMarkerReview = null;
    /**
     * The user's own review when one was found among the stored reviews, or the new one
     * WGSaveReviewEdit creates. This object is sent to the server and then written locally.
     */
    private WGReviewData mEditReview = null;

    /**
     * Bundle that supplies the marker id: the fragment arguments when set, otherwise the host
     * activity's intent extras.
     */
    private Bundle mMarkerInfo;

    /**
     * Back button; it closes this fragment without finishing the activity.
     */
    ImageButton mBack_ib;

    /**
     * Chooses between insert and update after a successful upload. It starts true; getAllReviews
     * clears it when a stored review matches mCaptain, and WGSaveReviewEdit sets it again when it
     * has to create a new review.
     */
    private boolean mIsNewReview = true;

    /**
     * Review text validity flags; WGStartReviewEdit resets both to false each time the review page
     * is opened.
     */
    private boolean mReviewTextValid;
    private boolean mReviewTileTextValid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         // Arguments take precedence, and the intent extras are the fallback for a fragment
         // created without arguments. One of the two must hold a bundle, because the id is read
         // from it with no null check.
         mMarkerInfo = getArguments();
        if (mMarkerInfo == null)  mMarkerInfo = getActivity().getIntent().getExtras();

        idMarkerActiveCaptain = mMarkerInfo.getLong(EXTRA_WGMARKER_ID, -1);

        // The marker must be loaded here, before onCreateView, because every tab built there
        // dereferences myMarker.
        myMarker = WGDatabaseHelper.get(getActivity()).getWGMarkerData(idMarkerActiveCaptain);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // The default "" means no user code. getAllReviews needs a code longer than one character
        // before it matches, so with no code no review is treated as the user's own.
        mCaptain = mPrefs.getString("wg_code", "");

        // Resolved by name against the running package. The id goes to getResources().getColor in
        // every branch of cambiaVisibilitaListe.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }


    /**
     * Builds the screen in a fixed order: first the tab buttons and labels with their click
     * handlers, then one list per data tab from a label/field table, then the review list, then
     * the type-based tab hiding, and finally a selection of tab 0. The final
     * cambiaVisibilitaListe(0) call must stay last because it touches every list, label, button
     * and layout field assigned above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Row lists for the five data tabs. Each is filled from its label table below and then
        // handed to its adapter.
        LinkedList<listObject> lista = new LinkedList<listObject>();
        LinkedList<listObject> lista1 = new LinkedList<listObject>();
        LinkedList<listObject> lista2 = new LinkedList<listObject>();
        LinkedList<listObject> lista3 = new LinkedList<listObject>();
        LinkedList<listObject> lista4 = new LinkedList<listObject>();

        // Inflated without attaching; the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_waterway_poi, parent, false);

        mBack_ib = rootView.findViewById(R.id.ib_wgmarker_back);
        // Passing false removes only this fragment and broadcasts the close event; the host
        // activity stays open.
        mBack_ib.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // Header layout kept only so that a navalert marker can tint its background further down.
        LinearLayout header = (LinearLayout) rootView.findViewById(R.id.ll_ac_marina_info);

        buttonMarinaReviews = (ImageButton) rootView.findViewById(R.id.button_marina_reviews);

        // Comment icon swapped into the reviews tab for bridges, locks and navalerts, where that
        // tab shows comments instead of reviews.
        Drawable d = getResources().getDrawable(R.drawable.comments);

        ratingWeb = (WebView) rootView.findViewById(R.id.rating_onweb);

        // Lets the web view take focus when it shows the online review page.
        ratingWeb.setFocusable(true);

        // Each tab's icon and label both call cambiaVisibilitaListe with that tab's index. The
        // listeners only fire after this method has assigned every field the switch needs.
        buttonMarinaGeneral = (ImageButton) rootView.findViewById(R.id.button_marina_general);
        buttonMarinaGeneral.setClickable(true);
        buttonMarinaGeneral.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(0);
            }
        });

        buttonMarinaNavigation = (ImageButton) rootView.findViewById(R.id.button_marina_navigation);
        buttonMarinaNavigation.setClickable(true);
        buttonMarinaNavigation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(1);
            }
        });

        buttonMarinaDockage = (ImageButton) rootView.findViewById(R.id.button_marina_dockage);
        buttonMarinaDockage.setClickable(true);
        buttonMarinaDockage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(2);
            }
        });

        buttonMarinaFuel = (ImageButton) rootView.findViewById(R.id.button_marina_fuel);
        buttonMarinaFuel.setClickable(true);
        buttonMarinaFuel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(3);
            }
        });

        buttonMarinaServices = (ImageButton) rootView.findViewById(R.id.button_marina_services);
        buttonMarinaServices.setClickable(true);
        buttonMarinaServices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(4);
            }
        });

        // The reviews button was found earlier. The clickable flag set here is overwritten below
        // according to the number of stored reviews.
        buttonMarinaReviews.setClickable(true);
        buttonMarinaReviews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(5);
            }
        });


        TextView titoloMarker = (TextView) rootView.findViewById(R.id.titolo_marker);
        // The title bar shows the marker's name field.
        titoloMarker.setText(myMarker.getStringForField(WGMarkerData.WGMarkerField.name));

        textViewBottoni = (TextView) rootView.findViewById(R.id.text_marina_general);
        textViewBottoni1 = (TextView) rootView.findViewById(R.id.text_marina_navigation);
        textViewBottoni2 = (TextView) rootView.findViewById(R.id.text_marina_dockage);
        textViewBottoni3 = (TextView) rootView.findViewById(R.id.text_marina_fuel);
        textViewBottoni4 = (TextView) rootView.findViewById(R.id.text_marina_services);
        textViewBottoni5 = (TextView) rootView.findViewById(R.id.text_marina_reviews);

        textViewBottoni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(0);
            }
        });

        textViewBottoni1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(1);
            }
        });

        textViewBottoni2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(2);
            }
        });

        textViewBottoni3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(3);
            }
        });

        textViewBottoni4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(4);
            }
        });

        textViewBottoni5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(5);
            }
        });

        // General
        String[][] generalMap = {
                { "Name", myMarker.getStringForField(WGMarkerData.WGMarkerField.name) },
                { "Facility type", myMarker.getStringForField(WGMarkerData.WGMarkerField.type), myMarker.getStringForField(WGMarkerData.WGMarkerField.bridgeType) },
                { "Location", myMarker.getStringForField(WGMarkerData.WGMarkerField.location) },
                { "Location", myMarker.getStringForField(WGMarkerData.WGMarkerField.bodyOfWater) },
                { "Description", myMarker.getStringForField(WGMarkerData.WGMarkerField.description) },
                { "Address", myMarker.getStringForField(WGMarkerData.WGMarkerField.addrStreet), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.addrCity), myMarker.getStringForField(WGMarkerData.WGMarkerField.addrState), myMarker.getStringForField(WGMarkerData.WGMarkerField.addrZip), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.addrCountry)},
                { "Email", myMarker.getStringForField(WGMarkerData.WGMarkerField.email), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.email2) },
                { "Phone", myMarker.getStringForField(WGMarkerData.WGMarkerField.phone), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.phone2) },
                { "Fax", myMarker.getStringForField(WGMarkerData.WGMarkerField.fax) },
                { "VHF Channel", myMarker.getStringForField(WGMarkerData.WGMarkerField.vhfMonitored), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.vhfWorking), myMarker.getStringForField(WGMarkerData.WGMarkerField.vhfChannel) },
                { "Openings", myMarker.getStringForField(WGMarkerData.WGMarkerField.hours) },
                { "Schedule", myMarker.getStringForField(WGMarkerData.WGMarkerField.schedule) },
                { "Specials", myMarker.getStringForField(WGMarkerData.WGMarkerField.specials) },
                { "Staff comments", myMarker.getStringForField(WGMarkerData.WGMarkerField.staffComments) },
                { "Events", myMarker.getStringForField(WGMarkerData.WGMarkerField.events) },
                { "Reservations", myMarker.getStringForField(WGMarkerData.WGMarkerField.urlReservations) },
                { "Webcam", myMarker.getStringForField(WGMarkerData.WGMarkerField.urlWebcam) },
                { "Facebook", myMarker.getStringForField(WGMarkerData.WGMarkerField.urlFacebook) },
                { "Instagram", myMarker.getStringForField(WGMarkerData.WGMarkerField.urlInstagram) },
                { "Youtube", myMarker.getStringForField(WGMarkerData.WGMarkerField.urlYoutube) },
                { "Snag a slip", myMarker.getStringForField(WGMarkerData.WGMarkerField.snagAslipUrl) },
                { "Management company", myMarker.getStringForField(WGMarkerData.WGMarkerField.managementCompany)},
                { "WG Cruising Club" , myMarker.getStringForField(WGMarkerData.WGMarkerField.cruisingClubPartner)},
                { "Sponsor", myMarker.getStringForField(WGMarkerData.WGMarkerField.aglcaSponsor), myMarker.getStringForField(WGMarkerData.WGMarkerField.abmSponsor) },
                { "Description", myMarker.getStringForField(WGMarkerData.WGMarkerField.content) },
                { "Source", myMarker.getStringForField(WGMarkerData.WGMarkerField.source), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.sourceUrl) },
                { "Payment options", myMarker.getStringForField(WGMarkerData.WGMarkerField.paymentTypes) },
                { "Changed on", myMarker.getStringForField(WGMarkerData.WGMarkerField.postDate) },
                { "Website", myMarker.getStringForField(WGMarkerData.WGMarkerField.url), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.url2) } };

        // Each table row is a label followed by field values and separator literals.
        // costruisciStringa joins the values, and when none of them had text it returns the same
        // "" literal it started with, which this identity check drops. A field with no text
        // therefore never shows up as an empty row in the tab.
        for (int i = 0; i < generalMap.length; i++) {
            if (generalMap[i][0] != null) {
                String descrizione = costruisciStringa(generalMap[i]);
                if (descrizione != "") {
                    lista.add(new listObject(generalMap[i][0], descrizione));
                }
            }
        }

        // Each data list is found, cleared of laid-out children and given its adapter right after
        // its rows are built.
        listview = (ListView) rootView.findViewById(R.id.listview_general);
        listview.removeAllViewsInLayout();

        // All five data tabs use CustomAdapter, which decides for each row between plain text, an
        // HTML web view and an image web view.
        CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, lista);
        listview.setAdapter(adapter);

        // Navigation
        String[][] navigationMap = {
                { "Approach", myMarker.getStringForField(WGMarkerData.WGMarkerField.approachAndDocking) },
                { "Vertical clearance", myMarker.getStringForField(WGMarkerData.WGMarkerField.verticalClearance) },
                { "Horizontal clearance", myMarker.getStringForField(WGMarkerData.WGMarkerField.horizontalClearance) },
                { "Chambers", myMarker.getStringForField(WGMarkerData.WGMarkerField.chambers) },
                { "Tide", myMarker.getStringForField(WGMarkerData.WGMarkerField.tide) },
                { "Size", myMarker.getStringForField(WGMarkerData.WGMarkerField.size) },
                { "Tie-off", myMarker.getStringForField(WGMarkerData.WGMarkerField.tieOff) },
                { "Depth", myMarker.getStringForField(WGMarkerData.WGMarkerField.depthApproach) },
                { "Depth", myMarker.getStringForField(WGMarkerData.WGMarkerField.depth) },
                { "Location ref. point", myMarker.getStringForField(WGMarkerData.WGMarkerField.locationReferencePoint) },
                { "Mile marker", myMarker.getStringForField(WGMarkerData.WGMarkerField.mileMarker) },
                { "Position", myMarker.getStringForField(WGMarkerData.WGMarkerField.displayLat), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.displayLon) }};

        // Built the same way as the General tab, without the label null check. The Position row
        // puts displayLat and displayLon on two separate lines.
        for (int i = 0; i < navigationMap.length; i++) {
            String descrizione = costruisciStringa(navigationMap[i]);
            if (descrizione != "")
                lista1.add(new listObject(navigationMap[i][0], descrizione));
        }

        listview1 = (ListView) rootView.findViewById(R.id.listview_navigation);
        listview1.removeAllViewsInLayout();

        CustomAdapter adapter1 = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, lista1);
        listview1.setAdapter(adapter1);

        // Dockage
        String[][] dockageMap = {
                { "Dockage", myMarker.getStringForField(WGMarkerData.WGMarkerField.slipsTotal), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.slipsTransient), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockrateDaily), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockrateWeekly), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockrateMonthly), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockrateAnnual), "\n\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockrateComments)  },
                { "Type", myMarker.getStringForField(WGMarkerData.WGMarkerField.dockType) },
                { "Size restriction", myMarker.getStringForField(WGMarkerData.WGMarkerField.largestVessel) },
                { "Dockside depth", myMarker.getStringForField(WGMarkerData.WGMarkerField.depthDockside) },
                { "Bulkhead length", myMarker.getStringForField(WGMarkerData.WGMarkerField.bulkheadLength) },
                { "Cable TV", myMarker.getStringForField(WGMarkerData.WGMarkerField.docksideCable) },
                { "Dockage Liveaboard", myMarker.getStringForField(WGMarkerData.WGMarkerField.liveaboardAllowed) },
                { "Security or Patrol", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesSecurity) },
                { "Shore Power", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps15), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps20),"\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps30), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps50), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps100),"\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.amps200plus), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.meteredElectric), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.volts110), myMarker.getStringForField(WGMarkerData.WGMarkerField.volts220), myMarker.getStringForField(WGMarkerData.WGMarkerField.volts480) },
                { "Moorings", myMarker.getStringForField(WGMarkerData.WGMarkerField.mooringsOffered) },
                { "Phone hookup", myMarker.getStringForField(WGMarkerData.WGMarkerField.docksidePhone) },
                { "Water", myMarker.getStringForField(WGMarkerData.WGMarkerField.docksideWater) },
                { "Pet friendly", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesPetFriendly), myMarker.getStringForField(WGMarkerData.WGMarkerField.petFriendlyComments) },
                { "Wifi", myMarker.getStringForField(WGMarkerData.WGMarkerField.docksideWifi), myMarker.getStringForField(WGMarkerData.WGMarkerField.wifiComments) },
                { "Cell service", myMarker.getStringForField(WGMarkerData.WGMarkerField.cellServiceComments) },
                { "Holding", myMarker.getStringForField(WGMarkerData.WGMarkerField.holdingComments) },
                { "Wind Protection", myMarker.getStringForField(WGMarkerData.WGMarkerField.windProtectionComments) },
                { "Current flow", myMarker.getStringForField(WGMarkerData.WGMarkerField.currentFlowComments) },
                { "Wake Protection", myMarker.getStringForField(WGMarkerData.WGMarkerField.wakeProtectionComments) },
                { "Scenic Beauty", myMarker.getStringForField(WGMarkerData.WGMarkerField.scenicBeautyComments) },
                { "Ease of shopping", myMarker.getStringForField(WGMarkerData.WGMarkerField.easeOfShoppingComments) },
                { "Shore access", myMarker.getStringForField(WGMarkerData.WGMarkerField.shoreAccessComments) },
                { "Pet Friendly", myMarker.getStringForField(WGMarkerData.WGMarkerField.petFriendlyComments) }};

        // The Dockage row shows how separators work. With slipsTotal "40", dockrateComments "Call
        // ahead" and every other field null or empty, the first "\n" flushes "40\n", the later
        // "\n" markers add nothing, "\n\n" adds one "\n" because the text is not empty, and the
        // comment is appended at the end, giving "40\n\nCall ahead".
        for (int i = 0; i < dockageMap.length; i++) {
            String descrizione = costruisciStringa(dockageMap[i]);
            if (descrizione != "") lista2.add(new listObject(dockageMap[i][0],descrizione));
        }

        listview2 = (ListView) rootView.findViewById(R.id.listview_dockage);
        listview2.removeAllViewsInLayout();

        CustomAdapter adapter2 = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, lista2);
        listview2.setAdapter(adapter2);

        // getType is compared against WGMarkerType ordinals, so stored type numbers must follow
        // that enum's declaration order. The Dockage tab exists only for marinas, anchorages and
        // free docks, and GONE removes its space so the remaining tabs close up.
        if(myMarker.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal() || myMarker.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal()|| myMarker.getType() == WGMarkerData.WGMarkerType.WGFreeDock.ordinal() ) {
            buttonMarinaDockage.setVisibility(View.VISIBLE);
            textViewBottoni2.setVisibility(View.VISIBLE);
        } else {
            buttonMarinaDockage.setVisibility(View.GONE);
            textViewBottoni2.setVisibility(View.GONE);
        }

        // Fuel
        String[][] fuelMap = {
                { "Gas", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane87), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane89), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane90), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane91), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane92), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane93), "\n", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasOctane94) },
                { "Gas price", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelLastPrice) },
                { "Diesel", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelDiesel) },
                { "Contact", myMarker.getStringForField(WGMarkerData.WGMarkerField.pointOfContactFuel) },
                { "Phone fuel", myMarker.getStringForField(WGMarkerData.WGMarkerField.phoneFuel) },
                { "Volume discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountVolume) },
                { "WG Club discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountCruisingClub) },
                { "AGLCA discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountAglca) },
                { "MTOA discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountMtoa) },
                { "SSCA discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountSsca) },
                { "BoatUS discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountBoatus) },
                { "Other discount", myMarker.getStringForField(WGMarkerData.WGMarkerField.discountOther) },
                { "Propane", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyPropane) },
                { "Ethanol free", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelGasNonEthanol) },
                { "Notes", myMarker.getStringForField(WGMarkerData.WGMarkerField.fuelComments) } };

        // Fuel rows. Because of its "\n" markers, the Gas row lists each octane field that has
        // text on its own line.
        for (int i = 0; i < fuelMap.length; i++) {
            String descrizione = costruisciStringa(fuelMap[i]);
            if (descrizione != "") lista3.add(new listObject(fuelMap[i][0], descrizione));
        }

        listview3 = (ListView) rootView.findViewById(R.id.listview_fuel);
        listview3.removeAllViewsInLayout();

        CustomAdapter adapter3 = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, lista3);
        listview3.setAdapter(adapter3);

        // The fuel tab is shown only for marinas; every other type gets it GONE.
        if(myMarker.getType() == WGMarkerData.WGMarkerType.WGMarina.ordinal()) {
            buttonMarinaFuel.setVisibility(View.VISIBLE);
            textViewBottoni3.setVisibility(View.VISIBLE);
        } else {
            buttonMarinaFuel.setVisibility(View.GONE);
            textViewBottoni3.setVisibility(View.GONE);
        }

        // Services
        String[][] serviceMap = {
                { "Airport", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyAirport) },
                { "Beach", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyBeach) },
                { "Cellular reception", myMarker.getStringForField(WGMarkerData.WGMarkerField.cellServiceComments) },
                { "Restaurant", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyRestaurant) },
                { "Restrooms", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesRestrooms) },
                { "Laundry", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesLaundry) },
                { "Showers", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesShowers) },
                { "Town", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyTown) },
                { "Other amenities", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesPool), myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesGrills), myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesMeetingFacilities) },
                { "Repair Inboard engines", myMarker.getStringForField(WGMarkerData.WGMarkerField.repairsEngineInboard) },
                { "Repair Outboard engines", myMarker.getStringForField(WGMarkerData.WGMarkerField.repairsEngineOutboard) },
                { "Repair Hull", myMarker.getStringForField(WGMarkerData.WGMarkerField.repairsHull) },
                { "Repair Propellers", myMarker.getStringForField(WGMarkerData.WGMarkerField.repairsPropellers) },
                { "Other repair", myMarker.getStringForField(WGMarkerData.WGMarkerField.doItYourself) },
                { "Crane", myMarker.getStringForField(WGMarkerData.WGMarkerField.crane) },
                { "Lay days", myMarker.getStringForField(WGMarkerData.WGMarkerField.layDays) },
                { "Pompout", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesPompout) },
                { "Railway", myMarker.getStringForField(WGMarkerData.WGMarkerField.railway) },
                { "Pharmacy", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyPharmacy) },
                { "Block price", myMarker.getStringForField(WGMarkerData.WGMarkerField.blockPrice) },
                { "Golf", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyGolf) },
                { "ATM/Bank", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyAtmBank) },
                { "Car rental", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyCarRental) },
                { "Veterinarian", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyVeterinarian) },
                { "Tennis", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyTennis) },
                { "Post Office", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyPostOffice) },
                { "Liquor store", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyLiquorStore) },
                { "Doctor", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyDoctor) },
                { "Dentist", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyDentist) },
                { "Ice", myMarker.getStringForField(WGMarkerData.WGMarkerField.amenitiesIce) },
                { "Laundromat", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyLaundromat) },
                { "Grocery", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyGrocery) },
                { "Dry Cleaner", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyDryCleaner) },
                { "Hotel", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyMotel) },
                { "Hospital", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyHospital) },
                { "FedEx / UPS", myMarker.getStringForField(WGMarkerData.WGMarkerField.nearbyFedexUps) } };

        // Services rows. "Other amenities" has no "\n" markers, so pool, grills and meeting
        // facilities are joined with ", " on one line.
        for (int i = 0; i < serviceMap.length; i++) {
            String descrizione = costruisciStringa(serviceMap[i]);
            if (descrizione != "") lista4.add(new listObject(serviceMap[i][0], descrizione));
        }

        listview4 = (ListView) rootView.findViewById(R.id.listview_services);
        listview4.removeAllViewsInLayout();

        CustomAdapter adapter4 = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, lista4);
        listview4.setAdapter(adapter4);

        // Review
        WGDatabaseHelper.WGReviewDataCursor cursor = WGDatabaseHelper.get(getActivity()).queryWGReviewByMarkerId(myMarker.mWgId, myMarker.getType());

        // Counter badge beside the reviews tab; while it is visible, clicking it also opens tab 5.
        TextView numeroReview = (TextView) rootView.findViewById(R.id.numero_reviews);
        numeroReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cambiaVisibilitaListe(5);
            }
        });

        // With no stored reviews the counter is hidden and the reviews icon stops taking clicks,
        // but its text label still opens the tab.
        if (cursor.getCount() > 0) {
            numeroReview.setVisibility(View.VISIBLE);
            numeroReview.setText(Integer.toString(cursor.getCount()));
            buttonMarinaReviews.setClickable(true);
        } else  {
            numeroReview.setVisibility(View.INVISIBLE);
            buttonMarinaReviews.setClickable(false);
        }
        // Must run before the cursor is closed just below. It also sets mEditReview and
        // mIsNewReview when the user's own review is among the rows.
        getAllReviews(cursor, listReview);
        cursor.close();
        listviewReview = rootView.findViewById(R.id.listview_review);
        listviewReview.removeAllViewsInLayout();

        // The adapter wraps the field listReview, so updateReviewsList can refill that same list
        // later.
        adapterReview = new CustomAdapterReview(getActivity(), R.layout.layout_cella_review, listReview);
        listviewReview.setAdapter(adapterReview);

        buttonReviewEdit = rootView.findViewById(R.id.ibtn_ac_edit_review);
        buttonReviewEdit.setVisibility(View.VISIBLE);
        // Opens the online review or comments page, or shows an offline warning.
        buttonReviewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGStartReviewEdit();
            }
        });

        // Frame around the data lists; web mode (-1) hides it.
        listDataLayout = rootView.findViewById(R.id.frame_list_review_data);

        // Anchorages and locks have no services tab
        if(myMarker.getType() == WGMarkerData.WGMarkerType.WGAnchorage.ordinal() || myMarker.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal()) {
            // INVISIBLE keeps the tab's space in the row, unlike the GONE used for dockage and
            // fuel, so the remaining tabs keep their positions.
            textViewBottoni4.setVisibility(View.INVISIBLE);
            buttonMarinaServices.setVisibility(View.INVISIBLE);
        }

        // Bridges and locks relabel the reviews tab as comments and use the comment icon. A lock
        // matches both this check and the one above, and the two hide the same services tab.
        if(myMarker.getType() == WGMarkerData.WGMarkerType.WGBridge.ordinal() || myMarker.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal()) {
            textViewBottoni4.setVisibility(View.INVISIBLE);
            buttonMarinaServices.setVisibility(View.INVISIBLE);

            textViewBottoni5.setText(R.string.comments);
            buttonMarinaReviews.setImageDrawable(d);
        }

        // Navalerts also relabel the reviews tab as comments and hide services, and they get a
        // yellow header with RGB 231, 220, 76.
        if(myMarker.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal()) {
            textViewBottoni5.setText(R.string.comments);
            buttonMarinaServices.setVisibility(View.INVISIBLE);
            textViewBottoni4.setVisibility(View.INVISIBLE);
            buttonMarinaReviews.setImageDrawable(d);

            header.setBackgroundColor(Color.rgb(231, 220, 76));
        }

        // Ok now select the first tab to show.
        cambiaVisibilitaListe(0);
        return rootView;
    }

    /**
     * Removes this fragment through the host's support fragment manager. With mode true it then
     * finishes the host activity, otherwise it broadcasts the close event. commit only schedules
     * the removal, so the activity is still reachable for finish or the broadcast right after it.
     */
    private void closeMyFragment(boolean mode) {
        FragmentManager fm;

        fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragTransaction =  fm.beginTransaction();

        fragTransaction.remove(this);
        fragTransaction.commit();

        // Either close the hosting activity or notify that the fragment was closed
        if (mode) {
            getActivity().finish();
        } else sendMainMenuClosedAction();
        return;
    }

    private void sendMainMenuClosedAction() {
        // Local, in-process broadcast with action "GEc.Event.closeTide"; only receivers registered
        // with LocalBroadcastManager for that action get it.
        Intent intent = new Intent("GEc.Event.closeTide");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }


    /**
     * Turns one table row into display text, skipping index 0, the label. Consecutive values are
     * joined with ", " into a pending group, a "\n" marker flushes the group plus a newline, and
     * null or empty values are ignored. Example: {"Address", "1 Main St", "\n", "Springfield",
     * "IL", "62701", "\n", "USA"} gives "1 Main St\nSpringfield, IL, 62701\nUSA"; with the street
     * empty, the first marker finds no group and the result is "Springfield, IL, 62701\nUSA".
     */
    private String costruisciStringa(String[] list) {
        String lineaSeparataDaVirgole = null;
        String lineaSeparataDaCapo  = null;
        String stringaFinale = "";

         for (int i=1; i<list.length; i++) {
            // 1 controllo se esiste o no
            if(list[i]!=null && !list[i].isEmpty()) {
                // 2 aggiungo il dato alla stringa
                if (list[i] == "\n") {
                    if (lineaSeparataDaVirgole != null) {
                        lineaSeparataDaCapo = lineaSeparataDaVirgole + "\n";
                        stringaFinale = stringaFinale + lineaSeparataDaCapo;
                    }
                    lineaSeparataDaVirgole = null;
                    lineaSeparataDaCapo  = null;
                } else if (list[i] == "\n\n") {
                    if (lineaSeparataDaVirgole != null) {
                        lineaSeparataDaCapo = lineaSeparataDaVirgole + "\n\n";
                        stringaFinale = stringaFinale + lineaSeparataDaCapo;
                    }
                    else if (!stringaFinale.isEmpty()) {
                        stringaFinale = stringaFinale + "\n";
                    }
                    lineaSeparataDaVirgole = null;
                    lineaSeparataDaCapo  = null;
                } else {
                    if (lineaSeparataDaVirgole == null) {
                        lineaSeparataDaVirgole = list[i];
                    } else {
                        lineaSeparataDaVirgole = lineaSeparataDaVirgole + ", " + list[i];
                    }
                }
            }
        }
        // Flushes the last group, which has no marker after it. trim then drops a newline left by
        // a marker at the end of the row, so "a\n" becomes "a". When nothing was appended, trim
        // returns the same "" object the method started with, and the callers' identity checks
        // rely on that.
        if (lineaSeparataDaVirgole != null) stringaFinale = stringaFinale + lineaSeparataDaVirgole;
        return stringaFinale.trim();
    }

    /**
     * Converts the raw review strings built in getAllReviews into the six display strings that
     * listObjectReview holds, in this order: title, stars with date, author, text, the "Rating"
     * heading and the detail lines. Null slots become empty strings, so the review adapter can
     * test the heading and the details with isEmpty.
     */
    private String [] costruisciArrayReview(String[] listaReview) {
        String votoReview = "";
        String utenteReview = "";
        String titoloReview = "";
        String descrizioneReview = "";
        String ratingReview = "";
        String dettagliRatingReview = "";

        if (listaReview[0] != null) {
            titoloReview = titoloReview + listaReview[0];
        }

        if (listaReview[1] != null) {
            votoReview = votoReview + listaReview[1];
        }

        if (listaReview[2] != null) {
            // When the stars slot was null, votoReview is still the starting "" object, so the
            // date reads "on <month year>". Otherwise " on " joins the two parts, so stars "4"
            // give "4 on <month year>".
            if(votoReview == "") votoReview = votoReview + "on " + listaReview[2];
            else votoReview = votoReview + " on " + listaReview[2];
        }

        if (listaReview[3] != null) {
            utenteReview = utenteReview + listaReview[3];
        }

        if (listaReview[4] != null) {
            descrizioneReview = descrizioneReview + listaReview[4];
        }

        // Slots 5 onward are the detail ratings. Each non-null one becomes its own line, so two
        // set ratings x and y give "x\ny\n".
        for (int i=5; i<listaReview.length; i++) {
            if(listaReview[i]!=null) {
                dettagliRatingReview = dettagliRatingReview + listaReview[i] + "\n";
            }
        }

        // dettagliRatingReview stops being the starting "" object only when some detail slot was
        // non-null. The "Rating" heading therefore appears exactly when there is at least one
        // detail line.
        if (dettagliRatingReview != "") {
            ratingReview =  ratingReview + "Rating";
        }
        return new String[]{ titoloReview, votoReview, utenteReview, descrizioneReview, ratingReview, dettagliRatingReview };
    }

    /**
     * Walks the cursor from its last row back to its first and appends one listObjectReview per
     * row, so the list holds reviews in the reverse of the query's order. It also records the
     * user's own review: a row whose captain text equals mCaptain sets mEditReview and clears
     * mIsNewReview, and if several rows match, the one nearest the first row wins. The caller owns
     * the cursor and closes it.
     */
    private void getAllReviews(WGDatabaseHelper.WGReviewDataCursor crim, LinkedList<listObjectReview> listareview) {
        String [] listaReview;

        crim.moveToLast();
        // The two checks stop the walk once the position leaves the rows at either end, which also
        // covers an empty cursor.
        while(!crim.isBeforeFirst() && !crim.isAfterLast()) {
            String date = null, review = null;
            // get the record data from the cursor
            myMarkerReview = crim.getWGReviewData();
            if (myMarkerReview.getDate() != null) {
                // "MMM yyyy" keeps only the month and year, in the default locale. A review with
                // no date leaves the date slot null, and costruisciArrayReview drops that slot.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
                date = dateFormat.format(myMarkerReview.getDate());
            }

            review = myMarkerReview.getReview();

            // The slot order must match costruisciArrayReview: 0 is the title (the review title
            // followed directly by the marker name, with no separator), 1 stars, 2 date, 3 author,
            // 4 text, and 5 to 10 the six detail ratings.
            listaReview = new String[] { myMarkerReview.getTitle() + myMarker.getName(),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewStars),
                                         date,
                                         myMarkerReview.getCaptainText(),
                                         review,
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewCurrent),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewHolding),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewWind),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewWake),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewScenery),
                                         myMarkerReview.getStringForRating(WGReviewData.WGReviewField.reviewShopping)};

            //Return an array with all string concatenate
            listaReview = costruisciArrayReview(listaReview);
            listareview.add(new listObjectReview(listaReview[0], listaReview[1], listaReview[2], listaReview[3], listaReview[4], listaReview[5]));

            // A code of one character or less never matches. When a row does match, mEditReview is
            // read again from the cursor at that same row instead of reusing the scratch object.
            if (mCaptain != null && mCaptain.length() > 1 && myMarkerReview.mCaptainText.equals(mCaptain)) {
                mEditReview = crim.getWGReviewData();
                mIsNewReview = false;
            }

            crim.moveToPrevious();
        }
    }

    /**
     * Shows one panel and highlights its tab. Values 0 to 4 select the general, navigation,
     * dockage, fuel and services lists, -1 shows the review web page in place of the data frame,
     * and any other value (callers pass 5) shows the review list. Each branch sets every list, the
     * web view and the frame explicitly, so the result never depends on the previous state. Every
     * view field used here must be assigned before the first call.
     */
    private void cambiaVisibilitaListe (int bottone) {
        if (bottone == 0) {
            listview.setVisibility(View.VISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            // The active label gets the looked-up highlight colour and the other five get
            // dark_gray_transparent.
            textViewBottoni.setTextColor(getResources().getColor(mColorButtonsResID));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            // SRC_ATOP tints only the drawable's opaque pixels, so each icon keeps its shape in
            // the new colour.
            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else if (bottone == 1) {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.VISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(mColorButtonsResID));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else if (bottone == 2) {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.VISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(mColorButtonsResID));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else if (bottone == 3) {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.VISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(mColorButtonsResID));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else if (bottone == 4) {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.VISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(mColorButtonsResID));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else if (bottone == -1) {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.INVISIBLE);
            ratingWeb.setVisibility(View.VISIBLE);
            listDataLayout.setVisibility(View.GONE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(R.color.dark_gray_transparent));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
        } else {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);
            listviewReview.setVisibility(View.VISIBLE);
            ratingWeb.setVisibility(View.GONE);
            listDataLayout.setVisibility(View.VISIBLE);
            buttonReviewEdit.setVisibility(View.VISIBLE);

            textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
            textViewBottoni5.setTextColor(getResources().getColor(mColorButtonsResID));

            buttonMarinaGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaNavigation.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaDockage.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaFuel.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaServices.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            buttonMarinaReviews.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * One row of a data tab: the section label and the display text costruisciStringa built for
     * it.
     */
    private class listObject {
        private String sezione;
        private String descrizioneSezione;

        private listObject(String sezione, String descrizioneSezione) {
            this.sezione = sezione;
            this.descrizioneSezione = descrizioneSezione;
        }

        public String getSezione() {
            return sezione;
        }
        public String getDescrizioneSezione() {
            return descrizioneSezione;
        }
    }

    /**
     * One review row, holding the six strings costruisciArrayReview returns, in the same order;
     * CustomAdapterReview shows each one in its own text view.
     */
    private class listObjectReview {
        private String titoloReview;
        private String votoReview;
        private String utenteReview;
        private String descrizioneReview;
        private String ratingReview;
        private String dettagliRatingReview;

        private listObjectReview(String titolo, String voto, String utente, String descrizione, String rating, String dettagliRating) {
            this.titoloReview = titolo;
            this.votoReview = voto;
            this.utenteReview = utente;
            this.descrizioneReview = descrizione;
            this.ratingReview = rating;
            this.dettagliRatingReview = dettagliRating;
        }

        public String getTitoloReview() {
            return titoloReview;
        }

        public String getVotoReview() {
            return votoReview;
        }

        public String getUtenteReview() {
            return utenteReview;
        }

        public String getDescrizioneReview() {
            return descrizioneReview;
        }

        public String getRatingReview() {
            return ratingReview;
        }

        public String getDettagliRatingReview() {
            return dettagliRatingReview;
        }
    }

    /**
     * Row adapter for the five data tabs. getView picks the row layout itself for each item
     * instead of using the layout id given to the constructor.
     */
    private class CustomAdapter extends ArrayAdapter<listObject> {
        public CustomAdapter(Context context, int textViewResourceId, LinkedList<listObject> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Inflates a new row view on every call and picks its form from the text. Text mentioning
         * ".jpg", ".png" or ".jpeg" is loaded as HTML into a web cell. Text containing "<p>" is
         * loaded as HTML into the standard cell's web view, with the plain text view hidden.
         * Anything else is set as plain text. Example: "<p>Open daily</p>" goes to the web view
         * and "Open daily" to the text view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;

            listObject individualItem = getItem(position);
            // The image check runs first, so text that has both an image name and "<p>" goes to
            // the web cell.
            if(individualItem.getDescrizioneSezione().contains(".jpg") || individualItem.getDescrizioneSezione().contains(".png") || individualItem.getDescrizioneSezione().contains(".jpeg")) {
                v = inflater.inflate(R.layout.layout_cella_web, parent, false);

                TextView titolo = (TextView)v.findViewById(R.id.title_web);
                titolo.setText(individualItem.getSezione());

                WebView descrizioneWeb = (WebView)v.findViewById(R.id.mini_web);
                descrizioneWeb.getSettings().setBuiltInZoomControls(true);
                descrizioneWeb.getSettings().setSupportZoom(true);
                descrizioneWeb.loadData(individualItem.getDescrizioneSezione(), "text/html; charset=UTF-8", null);
            } else {
                v = inflater.inflate(R.layout.layout_cella_lista, parent, false);

                TextView titolo = (TextView) v.findViewById(R.id.titolo_sezione);
                TextView descrizione = (TextView) v.findViewById(R.id.descrizione_sezione);

                titolo.setText(individualItem.getSezione());

                // Check if the html summary contains a <p> section
                if(individualItem.getDescrizioneSezione().contains("<p>")) {
                    WebView descrizioneWeb = (WebView) v.findViewById(R.id.descrizione_web);
                    descrizione.setVisibility(View.GONE);
                    descrizioneWeb.setVisibility(View.VISIBLE);
                    descrizioneWeb.getSettings().setBuiltInZoomControls(true);
                    descrizioneWeb.getSettings().setSupportZoom(true);
                    descrizioneWeb.loadData(individualItem.getDescrizioneSezione(), "text/html; charset=UTF-8", null);
                } else  descrizione.setText(individualItem.getDescrizioneSezione());
              }
             return v;
        }
    }

    /**
     * Adapter for review rows; like CustomAdapter, it inflates a new row view on every call.
     */
    private class CustomAdapterReview extends ArrayAdapter<listObjectReview> {
        public CustomAdapterReview(Context context, int textViewResourceId, LinkedList<listObjectReview> objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;

            v = inflater.inflate(R.layout.layout_cella_review, parent, false);

            WGMarkerInfoFragment.listObjectReview individualItem = getItem(position);

            TextView titolo = (TextView) v.findViewById(R.id.titolo_review);
            TextView voto = (TextView) v.findViewById(R.id.voto_review);
            TextView utente = (TextView) v.findViewById(R.id.utente_review);
            TextView descrizione = (TextView) v.findViewById(R.id.descrizione_review);
            TextView rating = (TextView) v.findViewById(R.id.rating_review);
            TextView dettagliRating = (TextView) v.findViewById(R.id.dettagli_rating_review);

            titolo.setText(individualItem.getTitoloReview());
            voto.setText(individualItem.getVotoReview());
            utente.setText(individualItem.getUtenteReview());
            descrizione.setText(individualItem.getDescrizioneReview());

            // An empty heading or empty detail text shrinks its view to one pixel high instead of
            // hiding it, so review rows without detail ratings stay compact.
            if(individualItem.getRatingReview().isEmpty()) {
                rating.setHeight(1);
            }
            else {
                rating.setText(individualItem.getRatingReview());
            }

            if(individualItem.getDettagliRatingReview().isEmpty()) {
                dettagliRating.setHeight(1);
            } else dettagliRating.setText(individualItem.getDettagliRatingReview());
            return v;
        }
    }

    /**
     * Opens the marker's online review page in ratingWeb when NetworkStatusReceiver reports a
     * connection. Otherwise it shows an offline warning and leaves the tabs as they were.
     */
    private void WGStartReviewEdit() {
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            // Hidden before the switch because cambiaVisibilitaListe(-1) does not touch the edit
            // button.
            buttonReviewEdit.setVisibility(View.INVISIBLE);
            cambiaVisibilitaListe(-1);

            // Navalerts, locks and bridges load the comments URL, matching the tabs relabelled as
            // comments in onCreateView; all other types load the reviews URL.
            if(myMarker.getType() == WGMarkerData.WGMarkerType.WGNavalert.ordinal() ||
                    myMarker.getType() == WGMarkerData.WGMarkerType.WGLock.ordinal() ||
                    myMarker.getType() == WGMarkerData.WGMarkerType.WGBridge.ordinal() ) {
                ratingWeb.loadUrl(myMarker.mCommentsUrl);
            } else {
                ratingWeb.loadUrl(myMarker.mReviewsUrl);
            }
            mReviewTextValid = false;
            mReviewTileTextValid = false;
            return;
        } else
        {
            // Offline path: no page is loaded and the edit button stays visible, so the user can
            // try again.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getContext().getString(R.string.avviso_internet))
                    .setTitle(getContext().getString(R.string.attenzione))
                    .setIcon(R.drawable.icon);
            // OK only dismisses the dialog.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Fills mEditReview from the review form and starts the upload. When the user has no existing
     * review, it creates one stamped with the current time and marks it new, so a successful
     * upload is inserted rather than updated. The visit time is set to now on every save, and the
     * marker id links the review to myMarker's local id.
     */
    private void WGSaveReviewEdit () {
        Date date = new Date();

        if (mEditReview == null) {
            mEditReview = new WGReviewData();
            // The creation time is set only for a new review; an existing review keeps the date it
            // already had.
            mEditReview.setDate(new Timestamp(date.getTime()));
            mIsNewReview  = true;

        }
        mEditReview.mDateVisited = new Timestamp(date.getTime());
        mEditReview.setMarkerID(myMarker.getId_());
        mEditReview.setReview(mReviewComment_et.getText().toString());
        mEditReview.setTitle(mReviewTitle_et.getText().toString());
        // The rating bar's float is cast to long, which drops the fraction, so 3.5 stars is stored
        // as 3. For markers that cannot have stars, the review keeps whatever star value it
        // already held.
        if (myMarker.canHaveStars()) mEditReview.setStars((long) mReviewRate_rb.getRating());
        Log.i(TAG, "Ended save of new review editing");
        // Sending is asynchronous, so this method returns before the server replies.
        updateReview();
    }

    /**
     * Sends mEditReview to the server on a background thread and applies the result on the main
     * thread. On success it writes the review to the local database and refreshes the review tab;
     * on failure it shows an upload-failed dialog and leaves local data unchanged.
     */
    private void updateReview() {

        class updateReviewTask extends AsyncTask<Void, Void, Boolean> {

            protected Boolean doInBackground(
                    Void... params) {

                // Runs off the main thread so the network call does not block the UI. It reads
                // mEditReview directly, and onPostExecute uses the same object, so it must not be
                // replaced until the task finishes.
                return WGServerManager.get().sendUpdatedReview(mEditReview);
            }

            /**
             * Runs on the main thread, where views and dialogs can be touched.
             */
            protected void onPostExecute(Boolean success) {

                if (success) {
                    Log.i("UPLOAD REVIEW", "Review id: " + mEditReview.getId_() + ", Captain text: " + mEditReview.getCaptainText());
                    // If this is a new review, just add it to database
                    if (mIsNewReview) WGDatabaseHelper.get(getActivity()).insertWGReviewData(mEditReview);
                        else WGDatabaseHelper.get(getActivity()).updateWGReviewData(mEditReview);
                    // The refresh re-reads the stored reviews and can find the just-saved one by
                    // the user's code, clearing mIsNewReview, so a later save of it takes the
                    // update path.
                    updateReviewsList();
                    // Returns to the review list, which also shows the edit button again after
                    // WGStartReviewEdit hid it.
                    cambiaVisibilitaListe(5);
                    buttonReviewSave.setVisibility(View.INVISIBLE);
                    buttonReviewEdit.setVisibility(View.VISIBLE);
                    buttonWGPoiEdit.setVisibility(View.VISIBLE);
                    listDataLayout.invalidate();
                } else {
                    // There was a problem.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Upload failed: nothing is written locally, and the review page stays open.
                    builder.setMessage(R.string.ac_review_uploadfailed_desc)
                            .setTitle(R.string.ac_review_uploadfailed)
                            .setIcon(R.drawable.icon);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            return;
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
        updateReviewTask mUploadTask = new updateReviewTask();
        mUploadTask.execute();
        return;
    }

    /**
     * Rebuilds the review tab from a fresh database query. It clears listReview, refills it
     * through getAllReviews, binds a new adapter, and updates the counter and the reviews icon's
     * clickable state from the count. The cursor stays open until the end because its count is
     * still read after the list is rebuilt.
     */
    private void updateReviewsList() {
        Log.d("GlobalSettings", "Testing Review Connection");
        WGDatabaseHelper.WGReviewDataCursor cursor = WGDatabaseHelper.get(getActivity()).queryWGReviewByMarkerId(myMarker.mWgId, myMarker.getType());

        TextView numeroReview = rootView.findViewById(R.id.numero_reviews);
        numeroReview.setText(Integer.toString(cursor.getCount()));

        // The same list instance is cleared first because getAllReviews only appends, and rows
        // from the previous fill would otherwise stay.
        listReview.clear();

         getAllReviews(cursor, listReview);

        listviewReview.removeAllViewsInLayout();

        adapterReview = new CustomAdapterReview(getActivity(),R.layout.layout_cella_review, listReview);
        listviewReview.setAdapter(adapterReview);
        adapterReview.notifyDataSetChanged();

        // Same count rule as in onCreateView: with zero reviews the counter is hidden and the
        // reviews icon stops taking clicks.
        if (cursor.getCount() > 0) {
            numeroReview.setVisibility(View.VISIBLE);
            numeroReview.setText(Integer.toString(cursor.getCount()));
            buttonMarinaReviews.setClickable(true);
        } else  {
            numeroReview.setVisibility(View.INVISIBLE);
            buttonMarinaReviews.setClickable(false);
        }
        cursor.close();
    }

    /**
     * Shows a warning that the review text is too short; the OK button only closes the dialog.
     */
    private void sendAlertShortText() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ac_review_text_tooshort)
                .setTitle(R.string.ac_review_text_invalid)
                .setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
