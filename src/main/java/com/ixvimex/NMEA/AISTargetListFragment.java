/*
 * Shows the AIS targets known to AISManager as a searchable, sortable list and keeps it current
 * while the screen is visible. Each rebuild turns each target AISManager returns into a
 * QuickSearch row in mDataList, which is the one list the RecyclerView adapter reads, and sorts it
 * by the chosen tab: CPA, distance or name. Search text narrows mDataList to rows whose name
 * contains it and pauses the timed refresh, which otherwise reruns updateUI every five seconds
 * between onResume and onPause. Local broadcasts come in to trigger refreshes and go out to center
 * the map, show a chosen target or report that the list closed.
 */
package com.ixvimex.NMEA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AISTargetListFragment extends Fragment implements MobileAppConstants {
    private ImageButton mBack_ib;
    private Bundle mArguments;
    /**
     * Scratch list for filterList. Each call clears it, then fills it with the matches, or with
     * all rows when the filter is empty. mDataList gets a copy of it and does not share the same
     * list object.
     */
    private ArrayList<QuickSearch> filteredList = new ArrayList<>();
    private TextView mDeleteLost_tv;
    private SharedPreferences mPrefs;
    private LinearLayout mDeleteLost_ll;
    private AISManager mAISManager;
    /**
     * Read from EXTRA_SHOWFRIENDSONLY in onCreateView. True limits rows to AISManager's friend
     * list and hides the delete-lost control. It stays null until onCreateView runs, and updateUI
     * unboxes it.
     */
    private Boolean mFriendsOnly;
    /**
     * Last fix from LocationUpdatesService. It is read again at each rebuild and is null while no
     * fix exists.
     */
    myGeoPoint mGpsPosition;
    private RecyclerView.Adapter mDataListAdapter;
    private RecyclerView.LayoutManager mDataList_lm;
    private RecyclerView mDataList_rv;
    /**
     * The rows on screen. The adapter reads this field at every bind and count, so code that
     * stores a new list here, as filterList does, must call notifyDataSetChanged afterwards.
     */
    private ArrayList<QuickSearch> mDataList = new ArrayList<>();
    private int mColorButtonsResID;
    private LinearLayout mRecycler_ll;
    public static final String EXTRA_SHOWFRIENDSONLY = "com.ixvimex.AISTargetList.onlyfriends";
    private EditText search;
    private TabHost dataOrder;

    /**
     * Registered in onCreate for two actions and unregistered in onDestroy. The marker-info-closed
     * event rebuilds the full list. The POI search event, which showPOISonMap also sends,
     * reapplies any search text so a filtered view stays filtered.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Gec_Event_Markerinfomenuclosed":
                    updateUI();
                    break;
                case "Gec_Event_POISSearch":
                    // Skipped once the fragment is detached, because filtering shows a Toast and
                    // rebuilding reads the activity's resources.
                    if (getActivity()!=null) {
                        if (search.getText().length() > 0)
                            filterList(search.getText().toString());
                        else
                            updateUI();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Resolved by name at runtime; getIdentifier returns 0 when no such color resource exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_scritte_coordinate", "color", getActivity().getPackageName());
        mArguments = getArguments();
        // With no fragment arguments, the host activity's intent extras supply the options, so the
        // friends-only flag can come from either source.
        if (mArguments == null) {
            Intent intent = getActivity().getIntent();
            mArguments = intent.getExtras();
        }
        mAISManager = AISManager.get();
        // Both actions go to the same receiver, and one unregisterReceiver call in onDestroy drops
        // both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_POISSearch"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_Markerinfomenuclosed"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ais_target_list, container, false);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mBack_ib = (ImageButton) v.findViewById(R.id.ib_aislist_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });
        mFriendsOnly = false;
        // Missing arguments or a missing key both give the full list rather than friends only.
        if (mArguments != null) {
            mFriendsOnly = mArguments.getBoolean(EXTRA_SHOWFRIENDSONLY, Boolean.FALSE);
        }
        mGpsPosition = LocationUpdatesService.takeLastLocationGeoPoint();
        mRecycler_ll = (LinearLayout) v.findViewById(R.id.ll_recycle_aislist);
        mDeleteLost_ll = (LinearLayout) v.findViewById(R.id.ll_deletelost_aislist);
        mDeleteLost_tv = (TextView) v.findViewById(R.id.tv_deletelost_aislist);
        search = (EditText) v.findViewById(R.id.searchText);

        mDeleteLost_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lost targets are removed from AISManager first, so the rebuild that follows no
                // longer lists them and re-checks whether the control stays enabled.
                mAISManager.cleanLostTargets();
                updateUI();
            }
        });
        ImageButton clearButton = v.findViewById(R.id.clearTextButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
                updateUI();
                // Restarts the timed refresh that typing a search had stopped.
                mRefresAISListHandler.postDelayed(mRefresAISListRunnable, delay);
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on an empty field consumes the action but changes nothing, and the
                // refresh keeps running. Returning true tells the editor the Done action was
                // handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //handle the search action here
                    if (search.getText().length() > 0) {
                        // Stopped before filtering, or the next timed updateUI would rebuild
                        // mDataList unfiltered and drop the matches.
                        mRefresAISListHandler.removeCallbacks(mRefresAISListRunnable);
                        filterList(search.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field restores the full list and restarts the 5-second refresh. Any
                // other text filters the full list.
                if (search.getText().length() == 0) {
                    //refresh the list
                    updateUI();
                    // Schedule the task to repeat after 5 seconds:
                    mRefresAISListHandler.postDelayed(mRefresAISListRunnable, delay);
                } else {
                    // No refresh is pending while text is present. It starts again only when the
                    // field empties or Clear is pressed.
                    mRefresAISListHandler.removeCallbacks(mRefresAISListRunnable);
                    filterList(search.getText().toString());
                }
            }
        });

        mDataList_rv = v.findViewById(R.id.rv_dataList_aislist);
        mDataList_lm = new LinearLayoutManager(getActivity());
        mDataList_rv.setLayoutManager(mDataList_lm);
        // The adapter receives the same list object, and its constructor stores it back into
        // mDataList.
        mDataListAdapter = new DataListAdapter(mDataList);
        mDataList_rv.setAdapter(mDataListAdapter);


        dataOrder = (TabHost) v.findViewById(R.id.th_dataorder_aislist);

        // setup() must run before tabs are added, because this TabHost comes from a layout and not
        // from a TabActivity.
        dataOrder.setup();

        TabHost.TabSpec cpaSpec = dataOrder.newTabSpec("cpaData");
        cpaSpec.setContent(R.id.ll_cpa_aislist);
        cpaSpec.setIndicator(getString(R.string.ais_cpa));
        dataOrder.addTab(cpaSpec);

        TabHost.TabSpec distanceSpec = dataOrder.newTabSpec("distanceData");
        distanceSpec.setContent(R.id.ll_distance_aislist);
        distanceSpec.setIndicator(getString(R.string.order_distance));
        dataOrder.addTab(distanceSpec);

        TabHost.TabSpec nameSpec = dataOrder.newTabSpec("nameData");
        nameSpec.setContent(R.id.ll_name_aislist);
        nameSpec.setIndicator(getString(R.string.order_name));
        dataOrder.addTab(nameSpec);

        // CPA is the starting order, which matches the CPA sort that every rebuild applies first.
        dataOrder.setCurrentTabByTag("cpaData");
        // Every tab first gets the unselected style: blue title, one line, no forced caps. The
        // block after the loop then turns only the current tab's title white.
        for (int i = 0; i < dataOrder.getTabWidget().getChildCount(); i++) {
            dataOrder.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            dataOrder.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#FF0080FF"));
            tv.setTextSize(14);
            tv.setAllCaps(false);
            tv.setMaxLines(1);
        }

        dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).findViewById(android.R.id.title); //Selected Tab
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        tv.setAllCaps(false);
        tv.setMaxLines(1);


        dataOrder.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // k and getCurrentTab() name the same tab here. The loop resets all titles to blue
                // before the chosen one turns white.
                int k = dataOrder.getCurrentTab();
                for (int i = 0; i < dataOrder.getTabWidget().getChildCount(); i++) {
                    dataOrder.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                    tv.setTextColor(Color.parseColor("#FF0080FF"));
                }

                dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(k).findViewById(android.R.id.title); //Selected Tab
                tv.setTextColor(Color.WHITE);
                // Re-sorts the rows already in mDataList without rebuilding, so a filtered list
                // keeps its filter and is only reordered.
                orderDataList();
                mDataListAdapter.notifyDataSetChanged();
            }
        });
        return v;
    }

    /**
     * Filters the full target list, rebuilt in the selected tab's order, so each call starts from
     * all targets. With a non-empty filter, mDataList itself is replaced by the matches. With an
     * empty filter it holds the full list.
     */
    private void filterList(String filter) {
        filteredList.clear();
        // Rebuilding first means a longer search is not run against the previous result: typing
        // "ab" after "a" still scans every target.
        initDataList();
        orderDataList();
        // The test is a case-insensitive substring match. For example, filter "sea" keeps "BLUE
        // SEA" and "Seagull" but not "Ocean".
        if (!filter.isEmpty()) {
            for (QuickSearch item : mDataList) {
                if (item.getName().toLowerCase().contains(filter.toLowerCase())) {
                    filteredList.add(item);
                }
            }
            // The matches were taken from the already ordered list in order, so the new mDataList
            // needs no further sort.
            mDataList = new ArrayList<>(filteredList);
        } else {
            filteredList.addAll(mDataList);
        }
        // The Toast also appears with an empty filter when there are no targets at all.
        if (filteredList.isEmpty()) {
            Toast.makeText(getContext(), "No items found", Toast.LENGTH_SHORT).show();
        }
        mDataListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the delete-lost control's visibility and look, then rebuilds the full list from
     * AISManager. The rebuild discards any filter, which is why refreshes are cancelled while
     * search text is present.
     */
    private void updateUI() {
        if (mFriendsOnly) {
            mDeleteLost_tv.setVisibility(View.INVISIBLE);
            mDeleteLost_ll.setVisibility(View.GONE);
        } else {
            mDeleteLost_tv.setVisibility(View.VISIBLE);
            mDeleteLost_ll.setVisibility(View.VISIBLE);
            // The control is red and clickable only while AISManager reports a lost target;
            // otherwise it is disabled and grayed.
            if (mAISManager.isThereLostTarget()) {
                mDeleteLost_tv.setEnabled(true);
                mDeleteLost_tv.setTextColor(getActivity().getResources().getColor(getActivity().getResources().getIdentifier("red", "color", getActivity().getPackageName()),null));
            } else {
                mDeleteLost_tv.setEnabled(false);
                mDeleteLost_tv.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent, null));   // the tv looks erased
            }
        }
        initDataList();
        mDataListAdapter.notifyDataSetChanged();
    }

    /**
     * Removes this fragment with an asynchronous commit, then broadcasts the close event whatever
     * the value of fromMainMenu.
     */
    private void closeMyFragment(boolean fromMainMenu) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().remove(this).commit();
        if (fromMainMenu) {
            sendMainMenuClosedAction();
        } else {
            sendMainMenuClosedAction();
        }
    }


    private void sendMainMenuClosedAction() {
        Intent local = new Intent();
        local.setAction("Gec_Event_aislistinfomenuclosed");
        // Sent through the application-wide context, which does not depend on this fragment still
        // being attached after its removal.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(local);
    }

    /**
     * Clears and refills mDataList from AISManager. When the manager returns null or no targets,
     * the list stays empty and no sort runs.
     */
    private void initDataList() {
        mDataList.clear();
        mGpsPosition = LocationUpdatesService.takeLastLocationGeoPoint();
        // creo un arraylist di ais target
        ArrayList<AISTarget> aisTargetList;
        // se tutti non sono amici leggo la lista di tutti
        if (!mFriendsOnly) {
            aisTargetList = mAISManager.getAllTargets(false);
        } else {// leggo tutti i target che sono anche amici
            aisTargetList = mAISManager.getListOfFriends();
        }

        if (aisTargetList != null && aisTargetList.size() > 0) {
            // Iterates a shallow copy of the returned list, so the loop does not walk the list
            // object AISManager handed out.
            for (AISTarget target : (ArrayList<AISTarget>) aisTargetList.clone()) {
                QuickSearch item = new QuickSearch();
                item.setName(target.getNameMarker());
                // Distances are measured from mGpsPosition, the boat's last fix read at each
                // rebuild; -1 while there is no fix yet.
                item.setDistance(mGpsPosition == null ? -1 : mGpsPosition.distanceTo(target.getPosition()));
                // The description reads as distance text, a bar, then the target's own marker
                // description. With no fix, the distance part is formatted from -1.
                item.setDescription(Utility.distanceString(item.getDistance(), false) + " | " + target.getDescriptionMarker());
                item.setIcon(target.realIcon());
                item.setColor(0);
                // The MMSI key becomes the row ID that showAISTargetInfoById and showPOISonMap
                // later pass on.
                item.setID(target.getMmsiKey());
                item.setCpa(target.getCpa());
                item.setObjectType(13);
                mDataList.add(item);
            }
            // Every rebuild sorts by CPA, then applies the order of the selected tab.
            CpaComparator local = new CpaComparator();
            Collections.sort(mDataList, local);
            orderDataList();
        }
    }

    private void showAISTargetInfoById(long id) {
        // The row ID is narrowed from long to int before AISManager is asked to show that target.
        AISManager.get().showTargetInfoByID((int) id, true);
    }

    /**
     * The centering broadcast goes out before the search broadcast that carries the row's type and
     * ID. LocalBroadcastManager also delivers the search event to this fragment's own receiver,
     * which reapplies the current filter or rebuilds the list.
     */
    public void showPOISonMap(QuickSearch userData) {
        // send action: map centered on gps position
        sendActionMapCentered();

        // send action: find POIS selected and show it on map
        Intent local = new Intent();
        local.setAction("Gec_Event_POISSearch");
        local.putExtra(String.valueOf("Gec_Message_PoisType"), userData.getType());
        local.putExtra(String.valueOf("Gec_Message_PoisID"), userData.getID());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(local);
    }

    public void sendActionMapCentered() {
        Intent local = new Intent();
        local.setAction("Gec_Event_MapCenteredOnUserData");        // action: map centered on data
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(local);
    }


    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        // updateUI runs at once so the list is current on return. The first timed refresh comes
        // 3000 ms later, and the runnable then repeats every delay milliseconds.
        mRefresAISListHandler.postDelayed(mRefresAISListRunnable, 3000);
    }

    /**
     * new Handler() binds to the Looper of the thread that creates the fragment. The runnable's
     * updateUI touches views, so that thread must be the main thread.
     */
    Handler mRefresAISListHandler = new Handler();
    private Runnable mRefresAISListRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first leaves exactly one run queued after the repost, even
            // when other code has also posted this runnable.
            mRefresAISListHandler.removeCallbacks(mRefresAISListRunnable);
            updateUI();
            // Re-run the task after a delay:
            mRefresAISListHandler.postDelayed(mRefresAISListRunnable, delay);
        }
    };
    /**
     * Interval between repeated runs, in milliseconds. onResume uses its own 3000 ms for the first
     * run.
     */
    int delay = 5000; //delay in milliseconds

    @Override
    public void onPause() {
        super.onPause();
        // Without this, timed rebuilds would keep running and touching views while the fragment is
        // paused.
        mRefresAISListHandler.removeCallbacks(mRefresAISListRunnable);  //stop handler when fragment not visible
    }

    /**
     * Binds rows straight from the fragment's mDataList field rather than a list of its own, so it
     * shows whatever list that field holds at bind time.
     */
    public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public View cellaView;

            public MyViewHolder(View v) {
                super(v);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                cellaView = inflater.inflate(R.layout.cella_data, null, false);
                cellaView = v;
            }
        }

        public DataListAdapter(ArrayList<QuickSearch> myDataList) {
            mDataList = myDataList;
        }

        @Override
        public DataListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder vh;
            View v = LayoutInflater.from(getContext()).inflate(R.layout.cella_data, parent, false);
            vh = new DataListAdapter.MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // position indexes the current mDataList, so any change to that list must be followed
            // by a notify call before the next bind.
            QuickSearch quickObject = mDataList.get(position);
            TextView name_tview = (TextView) holder.itemView.findViewById(R.id.textViewUserDataName);
            name_tview.setText(quickObject.getName());
            TextView description_tview = (TextView) holder.itemView.findViewById(R.id.textViewUserDataDescription);
            description_tview.setText(quickObject.getDescription());
            LinearLayout infoLayout = holder.itemView.findViewById(R.id.infoLayout);
            LinearLayout selectController = holder.itemView.findViewById(R.id.selectController);
            ImageView icon_ibutton = (ImageView) holder.itemView.findViewById(R.id.imageButtonUserDataIcon);
            icon_ibutton.setPadding(0, 0, 0, 0);
            ImageButton iconChoose_ibutton = (ImageButton) holder.itemView.findViewById(R.id.imageButtonSelectIcon);
            ImageButton info_ibutton = (ImageButton) holder.itemView.findViewById(R.id.imageButtonUserDataInfo);
            LinearLayout showControllerBis = (LinearLayout) holder.itemView.findViewById(R.id.showControllerBis);
            LinearLayout showController = (LinearLayout) holder.itemView.findViewById(R.id.showController);

            // AIS targets
            if (quickObject.getType() == 13) {
                icon_ibutton.setBackgroundColor(Color.WHITE);
                if (quickObject.getIcon() != null)
                    icon_ibutton.setImageDrawable(quickObject.getIcon());

                name_tview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the name or description centers the map and searches for this
                        // row; the info button opens the target's details instead.
                        showPOISonMap(quickObject);
                    }
                });

                description_tview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPOISonMap(quickObject);
                    }
                });

                infoLayout.setVisibility(View.VISIBLE);
                info_ibutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAISTargetInfoById(quickObject.getID()); // show the AIS target info
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

    }

    /**
     * Sorts mDataList in place by the current tab tag. Any tag other than distanceData or
     * nameData, including cpaData, falls back to CPA. Collections.sort is stable, so tied rows
     * keep their prior order, which after initDataList is the CPA order.
     */
    private void orderDataList() {
        if (dataOrder.getCurrentTabTag().equals("distanceData")) {
            DistanceComparator comparator = new DistanceComparator();
            Collections.sort(mDataList, comparator);
        } else if (dataOrder.getCurrentTabTag().equals("nameData")) {
            NameComparator comparator = new NameComparator();
            Collections.sort(mDataList, comparator);
        } else {
            CpaComparator comparator = new CpaComparator();
            Collections.sort(mDataList, comparator);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both action registrations made in onCreate. They are kept through onPause, so
        // broadcasts still reach a paused fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }


    /**
     * Sorts by ascending distance. Rows without a fix carry -1 and sort first: distances 250, -1
     * and 80 come out as -1, 80, 250. With no fix every row ties at -1, so the CPA order stays.
     */
    public class DistanceComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch object1, QuickSearch object2) {

            if (object1.getDistance() < object2.getDistance())
                return -1;
            if (object1.getDistance() > object2.getDistance())
                return 1;
            return 0;
        }
    }


    /**
     * Ignores case: "alpha" sorts before "Bravo", whereas plain compareTo would put "Bravo" first.
     */
    public class NameComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch object1, QuickSearch object2) {
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    }

    /**
     * Sorts by ascending CPA, so the smallest CPA comes first. Equal values return 0 and keep
     * their order under the stable sort.
     */
    public class CpaComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch object1, QuickSearch object2) {

            if (object1.getCpa() < object2.getCpa())
                return -1;
            if (object1.getCpa() > object2.getCpa())
                return 1;
            return 0;
        }
    }


}
