/*
 * Shows the Sail250 tall ships as a searchable list, sortable by distance or by name, inside a
 * fragment. initDataList rebuilds mDataList from Sail250TallShipsManager, measuring each ship's
 * distance from the GPS fix read when the view is created, and then sorts it by the selected tab.
 * A Handler repeats that rebuild every delay milliseconds while the fragment is resumed and no
 * search text is set. Typing stops the repeats and narrows the list with filterList. Local
 * broadcasts trigger rebuilds, and the fragment also sends broadcasts to centre the map on a ship,
 * show a ship's info or report that the list closed. The adapter reads the outer mDataList field
 * directly, so every rebuild or filter only needs notifyDataSetChanged.
 */
package com.ixvimex.sail250;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TallShipsListFragment extends Fragment implements MobileAppConstants {
    public static final String EXTRA_SHOWFRIENDSONLY = "com.ixvimex.AISTargetList.onlyfriends";
    /**
     * Period in milliseconds between list rebuilds; the first rebuild after onResume uses 3000 ms
     * instead.
     */
    int delay = 5000; // Delay for 5 seconds.  (Latency before each update)
    myGeoPoint mGpsPosition;
    private ImageButton mBack_ib;
    private RecyclerView.Adapter mDataListAdapter;
    private EditText search;
    /**
     * Scratch list that filterList fills with matches and then copies into mDataList.
     */
    private ArrayList<QuickSearch> filteredList = new ArrayList<>();
    /**
     * Rows shown by the adapter. The field may be replaced by a new list in filterList, which the
     * adapter still sees because it reads this field rather than a copy.
     */
    private ArrayList<QuickSearch> mDataList = new ArrayList<>();
    private LinearLayout mRecycler_ll;
    private RecyclerView mDataList_rv;
    private LinearLayout mDeleteLost_ll;
    private TextView mDeleteLost_tv;
    private RecyclerView.LayoutManager mDataList_lm;
    private TabHost dataOrder;
    private int mColorButtonsResID;
    private Bundle mArguments;
    private AISManager mAISManager;
    private Boolean mFriendsOnly;
    private SharedPreferences mPrefs;
    /**
     * One receiver handles both actions registered in onCreate, and each one rebuilds the list
     * from the manager.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Gec_Event_POISSearch":
                    // The search broadcast can arrive after the fragment is detached, so the
                    // rebuild is skipped when there is no activity.
                    if (getActivity() != null) {
                        updateUI();
                    }
                    break;
                case "Gec_Event_Markerinfomenuclosed":
                    updateUI();
                    break;
            }
        }
    };
    // Handler and Runnable for periodic updates of POIS list
    Handler mRefreshListHandler = new Handler();
    /**
     * If several posts of this runnable are queued, the first to run removes the others and
     * reposts once, so the clear button and the text watcher posting it again still leave a single
     * refresh chain.
     */
    private Runnable mRefreshListRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshListHandler.removeCallbacks(this);
            updateUI();
            // Set the handler to repeat this task after the specified delay
            mRefreshListHandler.postDelayed(this, delay);
        }
    };

    public TallShipsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up a colour by resource name; getIdentifier yields 0 when no such resource exists.
        mColorButtonsResID = getActivity().getResources().getIdentifier(
                "blu_scritte_coordinate", "color", getActivity().getPackageName());
        // Arguments fall back to the hosting activity's intent extras when the fragment was
        // created without any.
        mArguments = getArguments();
        if (mArguments == null) {
            Intent i = getActivity().getIntent();
            mArguments = i.getExtras();
        }
        mAISManager = AISManager.get();

        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "Gec_Event_POISSearch" and "Gec_Event_Markerinfomenuclosed".
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_POISSearch"));

        // A second registration of the same receiver, because each IntentFilter here matches only
        // one action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_Markerinfomenuclosed"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ais_target_list, container, false);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        mBack_ib = v.findViewById(R.id.ib_aislist_back);

        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button passes false, but both branches of closeMyFragment send the same
                // broadcast.
                closeMyFragment(false);
            }
        });

        mFriendsOnly = false;
        // Read my gps coordinate
        mGpsPosition = LocationUpdatesService.takeLastLocationGeoPoint();

        mRecycler_ll = v.findViewById(R.id.ll_recycle_aislist);
        mDeleteLost_ll = v.findViewById(R.id.ll_deletelost_aislist);
        mDeleteLost_tv = v.findViewById(R.id.tv_deletelost_aislist);
        mDeleteLost_ll.setVisibility(View.GONE);
        mDeleteLost_tv.setVisibility(View.GONE);

        search = v.findViewById(R.id.searchText);
        ImageButton clearTextButton = v.findViewById(R.id.clearTextButton);
        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires afterTextChanged, which rebuilds and posts the
                // refresh too; the runnable's removeCallbacks keeps that from doubling the refresh
                // chain.
                search.setText("");
                updateUI();
                mRefreshListHandler.postDelayed(mRefreshListRunnable, delay);
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. Empty text does nothing here, because
                // afterTextChanged has already restored the full list.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (search.getText().length() > 0) {
                        mRefreshListHandler.removeCallbacks(mRefreshListRunnable);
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
                // Empty text restores the full, periodically refreshed list. Any other text pauses
                // the refresh so the next rebuild cannot overwrite the filtered rows.
                if (search.getText().length() == 0) {
                    updateUI();
                    mRefreshListHandler.postDelayed(mRefreshListRunnable, delay);
                } else {
                    mRefreshListHandler.removeCallbacks(mRefreshListRunnable);
                    filterList(search.getText().toString());
                }

            }
        });

        mDataList_rv = v.findViewById(R.id.rv_dataList_aislist);
        // use a linear layout manager
        mDataList_lm = new LinearLayoutManager(getActivity());
        mDataList_rv.setLayoutManager(mDataList_lm);
        // specify an adapter
        mDataListAdapter = new DataListAdapter(mDataList);
        mDataList_rv.setAdapter(mDataListAdapter);

        dataOrder = v.findViewById(R.id.th_dataorder_aislist);
        dataOrder.setup();

        // The tags "distanceData" and "nameData" must match the tag that orderDataList compares
        // against.
        TabHost.TabSpec distanceData = dataOrder.newTabSpec("distanceData");
        distanceData.setContent(R.id.ll_distance_aislist);
        distanceData.setIndicator(getString(R.string.order_distance));
        dataOrder.addTab(distanceData);


        TabHost.TabSpec nameData = dataOrder.newTabSpec("nameData");
        nameData.setContent(R.id.ll_name_aislist);
        nameData.setIndicator(getString(R.string.order_name));
        dataOrder.addTab(nameData);

        // Name order is selected before the change listener is attached, so this does not trigger
        // a sort; initDataList sorts by reading the current tag instead.
        dataOrder.setCurrentTabByTag("nameData");

        //set Tab Background Here
        for (int i = 0; i < dataOrder.getTabWidget().getChildCount(); i++) {
            dataOrder.getTabWidget().getChildAt(i).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
            dataOrder.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView title = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            title.setTextColor(Color.parseColor("#FF0080FF"));
            title.setTextSize(14);
            title.setAllCaps(false);
            title.setMaxLines(1);
        }

        //Select Current Tab
        dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
        TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        tv.setAllCaps(false);
        tv.setMaxLines(1);

        dataOrder.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                // All titles are reset to blue first, and then the selected one is turned white,
                // so exactly one tab appears selected after a change.
                int i = dataOrder.getCurrentTab();
                for (int j = 0; j < dataOrder.getTabWidget().getChildCount(); j++) {
                    dataOrder.getTabWidget().getChildAt(j).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));
                    TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(j).findViewById(android.R.id.title);
                    tv.setTextColor(Color.parseColor("#FF0080FF"));

                }
                //Select Selected Tab
                dataOrder.getTabWidget().getChildAt(dataOrder.getCurrentTab()).setBackground(getContext().getDrawable(R.drawable.tab_bg_selector));

                TextView tv = (TextView) dataOrder.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.WHITE);
                // The rows already shown are re-sorted in place; filtered rows stay filtered
                // because the list is not rebuilt here.
                orderDataList();
                mDataListAdapter.notifyDataSetChanged();
            }
        });

        return v;
    }

    /**
     * Matching is a case-insensitive substring test: with text "ab", a ship named "Abel" matches
     * because both sides are lowercased before contains is called. The result is sorted in the
     * current tab's order, because initDataList sorts before the loop and filtering keeps that
     * order.
     */
    private void filterList(String text) {
        // clearing the list used to filter our data.
        filteredList.clear();
        // the full list, in the selected tab's order, not the rows a previous search left
        initDataList();

        // running a for loop to compare elements.
        if (!text.isEmpty()) {
            for (QuickSearch item : mDataList) {
                // checking if the entered string matched with any item of our recycler view.
                if (item.getName().toLowerCase().contains(text.toLowerCase())) {
                    // if the item is matched we are adding it to our filtered list.
                    filteredList.add(item);
                }
            }
            //set filtered list
            mDataList = new ArrayList<>(filteredList);
        } else {
            //If empty text, show all
            filteredList.addAll(mDataList);
        }
        // A toast is shown when nothing matches, and the list is left empty.
        if (filteredList.isEmpty()) {
            // if no item is added in filtered list we are displaying a toast message as no data found.
            Toast.makeText(getContext(), "No items found", Toast.LENGTH_SHORT).show();
        }

        // at last we are notifying our adapter of the changed list.
        mDataListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole list, dropping any filter, and redraws it; the refresh runnable, the
     * broadcast receiver and the clear button all use this path.
     */
    private void updateUI() {
        initDataList();
        mDataListAdapter.notifyDataSetChanged();
    }

    /**
     * Removes this fragment through the activity's fragment manager and then announces the close,
     * so listeners learn of it even after removal.
     */
    private void closeMyFragment(boolean backToPoiSearch) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        if (backToPoiSearch) {
            sendMainMenuClosedAction();
        } else {
            sendMainMenuClosedAction();
        }
    }

    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Tallshipslistclosed");
        // The application context is used, so sending does not depend on the fragment still having
        // an activity.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void initDataList() {
        // data list filling
        mDataList.clear();
        ArrayList<Sail250TallShip> mTallShipsArray = Sail250TallShipsManager.get().getAllTallShips(false);
        if ((mTallShipsArray != null) && (mTallShipsArray.size() > 0)) {
            // Iterates over a shallow copy, so changes to the manager's list during the loop do
            // not affect this iteration.
            for (Sail250TallShip aisTarget : (ArrayList<Sail250TallShip>) mTallShipsArray.clone()) {
                QuickSearch qs = new QuickSearch();
                qs.setName(aisTarget.getNameMarker());
                // Distance from the fix stored in mGpsPosition. The same value feeds both the
                // description text and the distance sort.
                qs.setDistance(mGpsPosition.distanceTo(aisTarget.getPosition()));

                qs.setDescription(Utility.distanceString(qs.getDistance(), false) + " | " + aisTarget.getDescriptionMarker());

                Drawable icon = aisTarget.realIcon();
                // Some ships get their info icon drawn over the base icon; the others show the
                // base icon alone.
                if (aisTarget.needSpecialAvatarAnnotation()) {
                    qs.setIcon(PictureUtility.getDrawableByCombiningWithDrawable(icon, aisTarget.specialInfoIcon()));
                } else {
                    qs.setIcon(icon);
                }

                qs.setColor(Color.TRANSPARENT);

                // The MMSI becomes the row ID, and showTallShipInfoById later uses it to find the
                // ship again.
                qs.setID(aisTarget.getMmsi());

                // Marks the row as a tall ship; onBindViewHolder only sets the icon and click
                // listeners when getType returns 24.
                qs.setObjectType(24);

                // Add this item to the array list
                mDataList.add(qs);
            }
            // Sorting runs only when the manager returned ships, since an empty list needs no
            // ordering.
            orderDataList();
        }
    }

    private void showTallShipInfoById(long id) {
        // The long row ID is narrowed to int to look up the ship by MMSI.
        Sail250TallShipsManager.get().showTargetInfo(Sail250TallShipsManager.get().getTallShipByMMSI((int) id), true);
    }

    /**
     * Asks the map to centre, then broadcasts the row's type and ID as a search. This fragment's
     * own receiver also gets that search and rebuilds its list if it is still attached.
     */
    public void showPOISonMap(QuickSearch qs) {
        sendActionMapCentered();

        // Search for POI
        Intent intent = new Intent("Gec_Event_POISSearch");
        intent.putExtra(String.valueOf("Gec_Message_PoisType"), qs.getType());
        intent.putExtra(String.valueOf("Gec_Message_PoisID"), qs.getID());

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void sendActionMapCentered() {
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        // Periodic update of the list
        mRefreshListHandler.postDelayed(mRefreshListRunnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic rebuild while the fragment is not visible; onResume starts it again.
        mRefreshListHandler.removeCallbacks(mRefreshListRunnable);
    }

    private void orderDataList() {
        // Sorts mDataList in place according to the selected tab's tag; any tag other than
        // "distanceData" gives name order.
        if (dataOrder.getCurrentTabTag().equals("distanceData")) {
            DistanceComparator distanceComparator = new DistanceComparator();
            Collections.sort(mDataList, distanceComparator);
        } else {
            NameComparator nameComparator = new NameComparator();
            Collections.sort(mDataList, nameComparator);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    public class CpaComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch pt1, QuickSearch pt2) {
            if (pt1.getCpa() < pt2.getCpa())
                return -1;
            if (pt1.getCpa() > pt2.getCpa())
                return 1;
            return 0;
        }
    }

    public class DistanceComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch pt1, QuickSearch pt2) {

            // Sorts by ascending distance: distances of 1200 and 800 give 1, so the 800 row comes
            // first, and equal distances give 0.
            if (pt1.getDistance() < pt2.getDistance())
                return -1;
            if (pt1.getDistance() > pt2.getDistance())
                return 1;
            return 0;
        }
    }

    public class NameComparator implements Comparator<QuickSearch> {
        @Override
        public int compare(QuickSearch pt1, QuickSearch pt2) {
            // Names are compared without regard to case, so "alpha" sorts before "Beta".
            return (pt1.getName().compareToIgnoreCase(pt2.getName()));
        }
    }

    // Adapters -----------------------------------------------------------------------------------------------------
    public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

        public DataListAdapter(ArrayList<QuickSearch> dList) {
            // Assigns the fragment's field rather than a field of the adapter, so getItemCount and
            // onBindViewHolder always use whatever list mDataList currently holds.
            mDataList = dList;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(TallShipsListFragment.this.getContext()).inflate(R.layout.cella_data, parent, false);
            return new MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final QuickSearch quickObject = mDataList.get(position);

            TextView textViewUserDataName = holder.cellaView.findViewById(R.id.textViewUserDataName);
            textViewUserDataName.setText(quickObject.getName());

            TextView textViewUserDataDescription = holder.cellaView.findViewById(R.id.textViewUserDataDescription);
            textViewUserDataDescription.setText(quickObject.getDescription());

            LinearLayout infoLayout = holder.cellaView.findViewById(R.id.infoLayout);
            LinearLayout selectController = holder.cellaView.findViewById(R.id.selectController);

            ImageView imageButtonUserDataIcon = holder.cellaView.findViewById(R.id.imageButtonUserDataIcon);
            imageButtonUserDataIcon.setPadding(0, 0, 0, 0);

            ImageButton imageButtonSelectIcon = holder.cellaView.findViewById(R.id.imageButtonSelectIcon);
            ImageButton imageButtonUserDataInfo = holder.cellaView.findViewById(R.id.imageButtonUserDataInfo);

            LinearLayout showControllerBis = holder.cellaView.findViewById(R.id.showControllerBis);
            LinearLayout showController = holder.cellaView.findViewById(R.id.showController);

            // Only type 24 is handled. A view holder reused for a row of another type would keep
            // the listeners from its earlier binding.
            switch (quickObject.getType()) {
                // CASE TALL SHIP ------------------------------------------------------------------
                case 24:

                    imageButtonUserDataIcon.setBackgroundColor(Color.WHITE);

                    if (quickObject.getIcon() != null)
                        imageButtonUserDataIcon.setImageDrawable(quickObject.getIcon());

                    // Tapping the name or the description centres the map on the ship, while the
                    // info button opens the ship's details.
                    textViewUserDataName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });

                    textViewUserDataDescription.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });

                    infoLayout.setVisibility(View.VISIBLE);

                    imageButtonUserDataInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTallShipInfoById(quickObject.getID());
                        }
                    });
                    break;
            }

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // Reads the current field each time, so a list replaced by filterList is counted
            // correctly once notifyDataSetChanged is called.
            return mDataList.size();
        }


        // ViewHolder returned by this adapter, when creating one of its elements
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public View cellaView;

            // Constructor (collegamento tra contenuto dell'MyViewHolder e sua impaginazione)
            public MyViewHolder(View v) {
                super(v);
                LayoutInflater.from(TallShipsListFragment.this.getContext()).inflate(R.layout.cella_data, null, false);
                // The row view passed in from onCreateViewHolder is the one kept and bound.
                cellaView = v;

            }
        }

    }


}
