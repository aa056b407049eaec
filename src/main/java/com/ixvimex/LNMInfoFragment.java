/*
 * Shows one info item's text in a screen of five tabbed lists, or in a single list when the item
 * is a local-data map object. onCreate reads a JSON string and an optional MapObject from the
 * fragment arguments, or else from the activity intent, and sets one mode flag per object type.
 * onCreateView then fills either the general list alone or all five lists from the JSON keys
 * "general", "advancednotice", "shoaling", "dredging" and "events". A tab with no text is disabled
 * and greyed. CustomAdapter renders each row as HTML in a WebView, and cambiaVisibilitaListe
 * switches between tabs. Closing removes the fragment, pops the back stack and sends a local
 * broadcast.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.support.MapObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;

/**
 * The mode flags and mMapObject are set once in onCreate and only read later, so onCreateView and
 * the tab handlers rely on the framework having run onCreate first.
 */
public class LNMInfoFragment extends Fragment {

    /**
     * Inflated in onCreateView and returned from it; every findViewById in the class goes through
     * this view.
     */
    View rootView = null;
    private static final String TAG = "LNMInfoFragment";
    /**
     * Argument key for the raw info text. In tabbed mode it is parsed as a JSON object; in
     * local-data mode it is shown as-is.
     */
    public static final String EXTRA_LNM_INFO = "com.ixvimex.LNMInfo.info";
    /**
     * Argument key for a serialized MapObject. Its type decides whether onCreateView builds the
     * single local-data list or the five tabs, and it may be absent.
     */
    public static final String EXTRA_LNM_OBJECT = "com.ixvimex.LNMInfo.mapObject";

    /**
     * Labels paired by index with the image buttons: 0 general, 1 notice, 2 shoaling, 3 dredging,
     * 4 events. A tap on a label selects the same tab as its button.
     */
    private TextView textViewBottoni;
    private TextView textViewBottoni1;
    private TextView textViewBottoni2;
    private TextView textViewBottoni3;
    private TextView textViewBottoni4;
    /**
     * If any of these flags is true, onCreateView builds only the general list and hides the tab
     * bar. Two object types, Sail250Local and Sail250TallShip, both set mIsSail250Data.
     */
    boolean mIsCCGWarning = false;
    boolean mIsUSCGLNMData = false;
    boolean mIsDKCGData = false;
    boolean mIsFRCGData = false;
    boolean mIsFRRegData = false;
    boolean mIsAUSCGData = false;
    boolean mIsSail250Data = false;

    /**
     * Kept so that onCreateView can ask LocalDataManager for a manager and read the object's
     * additional info.
     */
    private MapObject mMapObject = null;
    /**
     * Filled only in local-data mode, from the "image_url" entry of the map object's additional
     * info. CustomAdapter.getView reads it to put an image above the text, so in tabbed mode it
     * stays null and no image is added.
     */
    private String    mImageUrl = null;

    /**
     * A button's enabled state records whether its section had text. cambiaVisibilitaListe checks
     * it so that it never recolours a disabled tab.
     */
    ImageButton buttonLNMGeneral;
    ImageButton buttonLNMNotice;
    ImageButton buttonLNMShoaling;
    ImageButton buttonLNMDredging;
    ImageButton buttonLNMEvents;

    private Bundle bundle;
    private String mLNMInfo;

    /**
     * Holds the five tab buttons and labels. It is shown in tabbed mode and set to GONE in
     * local-data mode.
     */
    private LinearLayout mBottomBar;

    /**
     * listview1 to listview4 are only assigned in the tabbed branch of onCreateView;
     * cambiaVisibilitaListe sets the visibility of all five.
     */
    private ListView listview;       //Definizione della listView
    private ListView listview1;      //Definizione della listView
    private ListView listview2;      //Definizione della listView
    private ListView listview3;      //Definizione della listView
    private ListView listview4;      //Definizione della listView

    private TextView mViewTitle;
    private ImageButton mBackButton;

    private SharedPreferences mPrefs;

    /**
     * Colour resource looked up by name at runtime in the app's own package. getIdentifier gives 0
     * when no colour of that name exists. It marks the selected tab.
     */
    private int mColorButtonsResID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call has to come first, as the fragment lifecycle requires.
        super.onCreate(savedInstanceState);

        // Arguments take priority. The activity intent extras are used only when the fragment was
        // created without arguments, so one of the two must be present for the next getString to
        // run.
        bundle = getArguments();
        if(bundle == null)
            bundle = getActivity().getIntent().getExtras();

        mLNMInfo = bundle.getString(EXTRA_LNM_INFO);

        // The cast accepts null when the key is missing. Every type check below first tests for
        // null, so a missing object leaves all flags false and selects tabbed mode.
        MapObject mapObject = (MapObject)bundle.getSerializable(EXTRA_LNM_OBJECT);
        mMapObject = mapObject;
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.CCGwarning) {
            mIsCCGWarning = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.USCGLNM) {
            mIsUSCGLNMData = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.DKCGLocal) {
            mIsDKCGData = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.FRCGLocal) {
            mIsFRCGData = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.FRRegLocal) {
            mIsFRRegData = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.AUSCGLocal) {
            mIsAUSCGData = true;
        }
        // Both Sail250 object types share one flag, so they get the same single-list display.
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.Sail250Local) {
            mIsSail250Data = true;
        }
        if(mapObject != null && mapObject.type == MapObject.MapObjectType.Sail250TallShip) {
            mIsSail250Data = true;
        }

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        Resources res = getActivity().getResources();
        // Resolved once here rather than in each tab switch, because cambiaVisibilitaListe uses it
        // on every tap.
        mColorButtonsResID = res.getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // One row list per tab, in tab-index order. Each ends up with at most one row, because
        // every section puts a single value through costruisciStringa.
        LinkedList<listObject> mLista = new LinkedList<listObject>();
        LinkedList<listObject> mLista1 = new LinkedList<listObject>();
        LinkedList<listObject> mLista2 = new LinkedList<listObject>();
        LinkedList<listObject> mLista3 = new LinkedList<listObject>();
        LinkedList<listObject> mLista4 = new LinkedList<listObject>();

        rootView = inflater.inflate(R.layout.layout_lnm_poi, container, false);

        //Title
        mViewTitle = (TextView) rootView.findViewById(R.id.tv_lnm_info_title);

        //BackButton
        mBackButton = (ImageButton) rootView.findViewById(R.id.ib_lnmBack);
        // Closes with fromBroadcast false, so the activity stays open, the back stack is popped
        // and the close event is broadcast.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // Each button, and the label beside it, passes its own tab index to cambiaVisibilitaListe.
        // The indexes must match the order of the branches there.
        buttonLNMGeneral = (ImageButton)rootView.findViewById(R.id.btn_lnm_general);
        buttonLNMGeneral.setClickable(true);
        buttonLNMGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(0);
            }
        });
        buttonLNMNotice = (ImageButton)rootView.findViewById(R.id.btn_lnm_notice);
        buttonLNMNotice.setClickable(true);
        buttonLNMNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(1);
            }
        });
        buttonLNMShoaling = (ImageButton)rootView.findViewById(R.id.btn_lnm_shoaling);
        buttonLNMShoaling.setClickable(true);
        buttonLNMShoaling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(2);
            }
        });
        buttonLNMDredging = (ImageButton)rootView.findViewById(R.id.btn_lnm_dredging);
        buttonLNMDredging.setClickable(true);
        buttonLNMDredging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(3);
            }
        });
        buttonLNMEvents = (ImageButton)rootView.findViewById(R.id.btn_lnm_events);
        buttonLNMEvents.setClickable(true);
        buttonLNMEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(4);
            }
        });

        textViewBottoni = (TextView)rootView.findViewById(R.id.tv_lnm_general);
        textViewBottoni1 = (TextView)rootView.findViewById(R.id.tv_lnm_notice);
        textViewBottoni2 = (TextView)rootView.findViewById(R.id.tv_lnm_shoaling);
        textViewBottoni3 = (TextView)rootView.findViewById(R.id.tv_lnm_dredging);
        textViewBottoni4 = (TextView)rootView.findViewById(R.id.tv_lnm_events);

        textViewBottoni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(0);
            }
        });
        textViewBottoni1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(1);
            }
        });
        textViewBottoni2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(2);
            }
        });
        textViewBottoni3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(3);
            }
        });
        textViewBottoni4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaVisibilitaListe(4);
            }
        });


        // If parsing fails, or the JSON is not an object, lnmJson stays an empty object. Every
        // lnmJson.get below then returns null, and all five sections end up disabled and grey.
        JsonObject lnmJson = new JsonObject();
        // In local-data mode the parsed object is not read at all; only the tabbed branch uses
        // lnmJson.
        JsonParser parser = new JsonParser();
        try {
            lnmJson = (JsonObject) parser.parse(mLNMInfo);
        }
        catch(Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        // Looked up before the branch, because both branches change its visibility.
        mBottomBar = (LinearLayout) rootView.findViewById(R.id.ll_lnm_bottombar);

        // A single row of {label, text}. costruisciStringa starts reading at index 1, so the
        // "Name" label at index 0 never appears in the output.
        String[][] pCellaSection = {{"Name", ""}};

        // Local-data mode: any flag from onCreate puts the whole info string into the general
        // list, with a title taken from the object's symbol when one can be found.
        if( mIsCCGWarning ||
            mIsUSCGLNMData ||
            mIsDKCGData ||
            mIsFRCGData ||
            mIsFRRegData ||
            mIsAUSCGData ||
            mIsSail250Data )
        {
            // Returns a manager chosen by the object's type. When it is null, no title or image is
            // looked up and the fallback title is used.
            LocalDataManager dataManager = LocalDataManager.getInstanceByObjectType(mMapObject);
            String sLetterTitle = null;

            if (dataManager != null) {
                JsonObject mapObjectInfo = mMapObject.getAdditionalInfo();
                if (mapObjectInfo != null) {
                    // "symbol" is read without a has() check, so any additional info present here
                    // must carry an integer "symbol" entry.
                    int symbol = mapObjectInfo.get("symbol").getAsInt();
                    sLetterTitle = dataManager.titleForSymbol(getContext(), symbol);
                    // The image is optional; without "image_url", mImageUrl stays null and the
                    // cell shows text only.
                    if(mapObjectInfo.has("image_url")) {
                        mImageUrl = mapObjectInfo.get("image_url").getAsString();
                    }
                }
            }

            // A null title, from a missing manager, missing additional info or titleForSymbol
            // returning null, falls back to the fixed label.
            if(sLetterTitle != null) {
                //Title
                mViewTitle.setText(sLetterTitle);
            } else {
                mViewTitle.setText(" Local Data ");
            }

            // Only the general list is filled in this mode, so the tab bar is hidden and no tab is
            // ever switched.
            mBottomBar.setVisibility(View.GONE);
            // The raw info string is used unparsed. Any JSON structure in it is shown as literal
            // text.
            pCellaSection[0][1] = mLNMInfo;

            if(pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista.add(new listObject("Name", descrizione));
            }
            // The divider is removed only in this mode; the tabbed lists keep the ListView
            // default.
            listview = (ListView) rootView.findViewById(R.id.listview_general);
            // Clears child views the list may already hold before the new adapter is set.
            listview.removeAllViewsInLayout();
            listview.setDividerHeight(0);
            //Adattatore è un ponte tra l'array e l'interfaccia -
            ListAdapter adapter = new CustomAdapter(getActivity(),R.layout.layout_cella_lista, mLista);   //Setto l'adattatore dei dati
            listview.setAdapter(adapter);     //Setto il listView
        } else {

            // Tabbed mode: each of the five sections repeats the same steps, with its own JSON
            // key, list, button and label.
            mBottomBar.setVisibility(View.VISIBLE);

            //make the sections
            if (lnmJson.get("general") != null)
                pCellaSection[0][1] = lnmJson.get("general").getAsString();
            if (pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista.add(new listObject("Name", descrizione));
            }
            listview = (ListView) rootView.findViewById(R.id.listview_general);
            listview.removeAllViewsInLayout();
            //Adattatore è un ponte tra l'array e l'interfaccia
            ListAdapter adapter = new CustomAdapter(getActivity(), R.layout.layout_cella_lista, mLista);   //Setto l'adattatore dei dati
            listview.setAdapter(adapter);     //Setto il listView
            // An absent or empty section disables its button and greys its label and icon. For
            // example, with {"general":"A","events":""}, general stays enabled, notice, shoaling
            // and dredging are absent and events is empty, so only the general tab stays active.
            if (pCellaSection[0][1] == null || pCellaSection[0][1].equals("")) {
                buttonLNMGeneral.setEnabled(false);
                textViewBottoni.setTextColor(getResources().getColor(R.color.light_grey_bottoni_trasparenza));
                buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.light_grey_bottoni_trasparenza), PorterDuff.Mode.SRC_ATOP);
            }


            // A fresh row for every section, so a missing key gives "" here rather than the
            // previous section's text, which would wrongly enable the tab.
            pCellaSection = new String[][]{{"Name", ""}};

            if (lnmJson.get("advancednotice") != null)
                pCellaSection[0][1] = lnmJson.get("advancednotice").getAsString();
            if (pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista1.add(new listObject("Name", descrizione));
            }
            // The list for tab index 1. Its layout id differs from the section name, so each list
            // is tied to its tab only by this assignment.
            listview1 = (ListView) rootView.findViewById(R.id.listview_navigation);
            listview1.removeAllViewsInLayout();
            ListAdapter adapter1 = new CustomAdapter(getActivity(),R.layout.layout_cella_lista, mLista1);   //Setto l'adattatore dei dati
            listview1.setAdapter(adapter1);     //Setto il listView
            if (pCellaSection[0][1] == null || pCellaSection[0][1].equals("")) {
                buttonLNMNotice.setEnabled(false);
                textViewBottoni1.setTextColor(getResources().getColor(R.color.light_grey_bottoni_trasparenza));
                buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(R.color.light_grey_bottoni_trasparenza), PorterDuff.Mode.SRC_ATOP);
            }


            pCellaSection = new String[][]{{"Name", ""}};

            if (lnmJson.get("shoaling") != null)
                pCellaSection[0][1] = lnmJson.get("shoaling").getAsString();
            if (pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista2.add(new listObject("Name", descrizione));
            }
            // The list for tab index 2, fed from "shoaling".
            listview2 = (ListView) rootView.findViewById(R.id.listview_dockage);
            listview2.removeAllViewsInLayout();
            ListAdapter adapter2 = new CustomAdapter(getActivity(),R.layout.layout_cella_lista, mLista2);   //Setto l'adattatore dei dati
            listview2.setAdapter(adapter2);     //Setto il listView
            if (pCellaSection[0][1] == null || pCellaSection[0][1].equals("")) {
                buttonLNMShoaling.setEnabled(false);
                textViewBottoni2.setTextColor(getResources().getColor(R.color.light_grey_bottoni_trasparenza));
                buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(R.color.light_grey_bottoni_trasparenza), PorterDuff.Mode.SRC_ATOP);
            }


            pCellaSection = new String[][]{{"Name", ""}};

            if (lnmJson.get("dredging") != null)
                pCellaSection[0][1] = lnmJson.get("dredging").getAsString();
            if (pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista3.add(new listObject("Name", descrizione));
            }
            // The list for tab index 3, fed from "dredging".
            listview3 = (ListView) rootView.findViewById(R.id.listview_fuel);
            listview3.removeAllViewsInLayout();
            ListAdapter adapter3 = new CustomAdapter(getActivity(),R.layout.layout_cella_lista, mLista3);   //Setto l'adattatore dei dati
            listview3.setAdapter(adapter3);     //Setto il listView
            if (pCellaSection[0][1] == null || pCellaSection[0][1].equals("")) {
                buttonLNMDredging.setEnabled(false);
                textViewBottoni3.setTextColor(getResources().getColor(R.color.light_grey_bottoni_trasparenza));
                buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(R.color.light_grey_bottoni_trasparenza), PorterDuff.Mode.SRC_ATOP);
            }


            pCellaSection = new String[][]{{"Name", ""}};
            if (lnmJson.get("events") != null)
                pCellaSection[0][1] = lnmJson.get("events").getAsString();
            if (pCellaSection[0][0] != null) {
                String descrizione = costruisciStringa(pCellaSection[0]);
                if (descrizione != "")
                    mLista4.add(new listObject("Name", descrizione));
            }
            // The list for tab index 4, fed from "events".
            listview4 = (ListView) rootView.findViewById(R.id.listview_services);
            listview4.removeAllViewsInLayout();
            ListAdapter adapter4 = new CustomAdapter(getActivity(),R.layout.layout_cella_lista, mLista4);   //Setto l'adattatore dei dati
            listview4.setAdapter(adapter4);     //Setto il listView
            if (pCellaSection[0][1] == null || pCellaSection[0][1].equals("")) {
                buttonLNMEvents.setEnabled(false);
                textViewBottoni4.setTextColor(getResources().getColor(R.color.light_grey_bottoni_trasparenza));
                buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(R.color.light_grey_bottoni_trasparenza), PorterDuff.Mode.SRC_ATOP);
            }
            // Tab 0 is shown first. It gets the selected colour even if its section was empty,
            // because cambiaVisibilitaListe always recolours the chosen tab.
            cambiaVisibilitaListe(0);
        }

        return rootView;
    }

    /**
     * Joins the entries from index 1 onward. Plain entries are joined with ", ". A "\n" marker
     * entry ends the pending group with a newline. A "\n\n" marker ends it with a blank line, or
     * adds a single newline when nothing is pending but output exists. Null and empty entries are
     * skipped and the result is trimmed. Example: {"Name","a","b","\n","c"} gives "a, b\nc".
     */
    private String costruisciStringa(String[] risultato)
    {
        // Starts empty, so when no entry contributes anything the trimmed result is "".
        String stringaLocalita = "";
        String temp = null;
        // Index 0 holds the label and is skipped on purpose.
        for(int i = 1; i < risultato.length; i++)
        {
            if(risultato[i] != null && !risultato[i].isEmpty()) {

                if (risultato[i] == "\n") {
                    // A marker with no pending group adds nothing, so leading or repeated single
                    // markers do not stack newlines.
                    if (temp != null)
                        stringaLocalita = stringaLocalita + temp + "\n";
                    temp = null;
                }
                else if (risultato[i] == "\n\n") {
                    // With a pending group the blank line follows it. With none, only one newline
                    // is added, and only if earlier text exists, which keeps the output from
                    // starting with blank lines.
                    if (temp != null)
                        stringaLocalita = stringaLocalita + temp + "\n\n";
                    else if (!stringaLocalita.isEmpty())
                        stringaLocalita = stringaLocalita + "\n";
                    temp = null;
                } else if (temp == null)
                    temp = risultato[i];
                else
                    temp = temp + ", " + risultato[i];
            }

        }
        // Flushes the last group, which has no closing marker after it.
        if(temp != null)
            stringaLocalita = stringaLocalita + temp;
        // The trim removes surrounding whitespace, including a trailing newline left by a final
        // marker.
        return stringaLocalita.trim();
    }

    /**
     * One list row: sezione is a label that CustomAdapter hides, and descrizioneSezione is the
     * text it renders as HTML.
     */
    private class listObject
    {
        private String sezione;         //Es.  Telefono
        private String descrizioneSezione;
        private listObject(String sezione,String descrizioneSezione)
        {
            this.sezione=sezione;
            this.descrizioneSezione=descrizioneSezione;
        }

        public String getSezione()
        {
            return sezione;
        }

        public String getDescrizioneSezione()
        {
            return descrizioneSezione;
        }
    }

    /**
     * Makes one of the five lists visible and sets the others to INVISIBLE. The chosen tab gets
     * the mColorButtonsResID colour; every other tab that is still enabled gets dark grey, and
     * disabled tabs keep the light grey set in onCreateView. Indexes outside 0 to 4 change
     * nothing. All five list views must already be assigned.
     */
    private void cambiaVisibilitaListe(int lista)
    {
        // Tab 0, the general section.
        if(lista == 0)
        {
            listview.setVisibility(View.VISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);

            // The selected tab is recoloured without checking isEnabled, so a disabled tab chosen
            // here loses its grey.
            textViewBottoni.setTextColor(getResources().getColor(mColorButtonsResID));
            buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);

            // Only enabled tabs are reset to dark grey, so the light grey of empty sections
            // survives every tab switch.
            if(buttonLNMNotice.isEnabled()) {
                textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMShoaling.isEnabled()) {
                textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMDredging.isEnabled()) {
                textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMEvents.isEnabled()) {
                textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }

        }
        else if(lista == 1)
        {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.VISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);

            if(buttonLNMGeneral.isEnabled()) {
                textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            textViewBottoni1.setTextColor(getResources().getColor(mColorButtonsResID));
            buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            if(buttonLNMShoaling.isEnabled()) {
                textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMDredging.isEnabled()) {
                textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMEvents.isEnabled()) {
                textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }

        }
        else if(lista == 2)
        {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.VISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.INVISIBLE);

            if(buttonLNMGeneral.isEnabled()) {
                textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMNotice.isEnabled()) {
                textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            textViewBottoni2.setTextColor(getResources().getColor(mColorButtonsResID));
            buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            if(buttonLNMDredging.isEnabled()) {
                textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMEvents.isEnabled()) {
                textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }

        }
        else if(lista == 3)
        {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.VISIBLE);
            listview4.setVisibility(View.INVISIBLE);

            if(buttonLNMGeneral.isEnabled()) {
                textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMNotice.isEnabled()) {
                textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMShoaling.isEnabled()) {
                textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            textViewBottoni3.setTextColor(getResources().getColor(mColorButtonsResID));
            buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
            if(buttonLNMEvents.isEnabled()) {
                textViewBottoni4.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }

        }
        else if(lista == 4)
        {
            listview.setVisibility(View.INVISIBLE);
            listview1.setVisibility(View.INVISIBLE);
            listview2.setVisibility(View.INVISIBLE);
            listview3.setVisibility(View.INVISIBLE);
            listview4.setVisibility(View.VISIBLE);

            if(buttonLNMGeneral.isEnabled()) {
                textViewBottoni.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMGeneral.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMNotice.isEnabled()) {
                textViewBottoni1.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMNotice.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMShoaling.isEnabled()) {
                textViewBottoni2.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMShoaling.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            if(buttonLNMDredging.isEnabled()) {
                textViewBottoni3.setTextColor(getResources().getColor(R.color.dark_gray_transparent));
                buttonLNMDredging.getDrawable().setColorFilter(getResources().getColor(R.color.dark_gray_transparent), PorterDuff.Mode.SRC_ATOP);
            }
            textViewBottoni4.setTextColor(getResources().getColor(mColorButtonsResID));
            buttonLNMEvents.getDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Removes this fragment. With fromBroadcast true the whole activity is finished. Otherwise the
     * back stack is popped and the close event is sent. Every caller shown passes false.
     */
    private void closeMyFragment(boolean fromBroadcast){
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        // Finishing the activity tears down the fragment with it, so no back-stack pop or
        // broadcast is needed on that path.
        if(fromBroadcast) {
            getActivity().finish();
        }
        else {
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction();
        }
    }

    private void sendMainMenuClosedAction() {
        // Only receivers registered with LocalBroadcastManager for this action string receive the
        // event; the intent carries no extras.
        Intent intent = new Intent("GEc.Event.closeTide");
        // Uses the application-wide context from ApplicationContextProvider rather than the
        // activity, so the send does not depend on the fragment still being attached.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Not a Fragment override, since Fragment has no such callback; the host has to call it itself
     * to close the screen.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    /**
     * Adapter whose rows are WebViews. The layout resource given to the constructor is passed to
     * ArrayAdapter, but getView inflates layout_cella_web itself.
     */
    private class CustomAdapter extends ArrayAdapter<listObject>
    {
        public CustomAdapter(Context context, int resource, LinkedList<listObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {      //Costruisce la cella della listView
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     //Viene creato l'inflater che verrà usato per clonare la cella
            listObject i = getItem(position);        //Estraggo l'elemento iesimo della lista

            // This layout, not the one given to the constructor, decides how each row looks.
            View view = vi.inflate(R.layout.layout_cella_web, parent, false);
            TextView sezioneTextView = (TextView) view.findViewById(R.id.title_web);
            sezioneTextView.setText(i.getSezione());
            // The label is set but hidden, so only the HTML body is visible.
            sezioneTextView.setVisibility(View.GONE);

            WebView miniBrowser = (WebView) view.findViewById(R.id.mini_web);
            miniBrowser.getSettings().setBuiltInZoomControls(true);
            miniBrowser.getSettings().setSupportZoom(true);
            // This client is replaced after loading by the one below, which handles link taps.
            miniBrowser.setWebViewClient(new WebViewClient());

            String webHtml = i.getDescrizioneSezione().replace("\n", "<br>");
            String urlPattern = "(https?://[\\w./?=&%-]+)";
            String replacement = "<a href=\"$1\">$1</a>";
            webHtml = webHtml.replaceAll(urlPattern, replacement);
            // The full html/head/body wrapper, with viewport and image styles, is built only when
            // an image URL exists; otherwise the WebView gets the bare converted text.
            if (mImageUrl != null && !mImageUrl.isEmpty()) {
                String imgElement = "<img src='" + mImageUrl + "' style='display:block;margin:40px auto;max-width:100%%;height:auto;'>";
                webHtml = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>img{max-width:100%;height:auto;display:block;margin:20px auto;}</style></head><body>" + imgElement + webHtml + "</body></html>";
            }

            // A null base URL means the HTML has no base address to resolve relative links
            // against; absolute links and the absolute image URL are what it relies on.
            miniBrowser.loadDataWithBaseURL(null, webHtml, "text/html", "UTF-8", null);
            // Links open in an external browser
            miniBrowser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    view.getContext().startActivity(browserIntent);
                    return true;
                }
            });

            return view;
        }

    }

}
