/*
 * Shows the current route's stops as an editable list with totals for distance, time, fuel and
 * hazards, plus buttons to save, delete, add destinations and open settings. Route data comes from
 * RouteManager: a LiveData observer calls WPAdapter.updateData, which re-reads the stops and
 * totals, and each row's holder sends taps back to the fragment through onWayPointListener to
 * delete, center or re-enter coordinates. Sub-screens (search list, coordinate editor, quality
 * settings) are added into the fm_search frame on the activity back stack. The frame is hidden
 * again when a child posts a result under EXTRA_EDIT_CALLER, or when a back stack change leaves
 * fm_search empty. Static flags on MapFragment and UserDataListFragment are shared with other
 * screens, and open or close events go out as local broadcasts.
 */
package com.ixvimex.smartrouting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.MapFragment;
import com.ixvimex.MarkerCoordinatesFragment;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.UserDataListFragment;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.ixvimex.tutorial.TutorialManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements onWayPointListener so row holders in WPAdapter can hand delete, center and
 * coordinate-edit taps back to this fragment.
 */
public class EditingRouteFragment extends Fragment implements onWayPointListener {
    private static final String TAG = "EditRouteFragment";
    /**
     * The same string is the fragment-result request key, the extra on the main-menu-closed
     * broadcast, and the boolean key in the coordinate editor's arguments.
     */
    public static final String EXTRA_EDIT_CALLER = "com.ixvimex.EditFragment";  // used also inside to recognize the caller
    private TextView tv_title;
    private TextView tv_lenght;
    private TextView tv_time;
    private TextView tv_fuel;
    private TextView tv_progressCalc;
    private TextView tv_cancel_calc;
    private TextView tv_hazards;
    private ImageButton mBack;
    private LinearLayout ll_addDestination, ll_qualitySection;
    private FrameLayout mFramePage;
    private RouteManager mRouteManagerViewModel;
    private SmartRoutingManager mSmartRoutingManagerViewModel;
    private ProgressBar mProgressBar;
    private SharedPreferences mPrefs;
    private TextView mAddDestination;
    private RecyclerView.LayoutManager mREList_lm;
    private TextView tv_routeSettings;
    /**
     * Holds only the list built in onCreateView for the adapter; updateData later swaps the
     * adapter's own reference, not this field.
     */
    private List<GCRouteStop> mListStops;
    private ImageButton ib_save,ib_delete,ib_saveAndGo,ib_addDestination,ib_qualityDescription;
    private FrameLayout fm_isCaLculating;
    /**
     * Kept together with the listener so onDestroy can detach it from the activity's manager;
     * without removal the lambda would outlive the fragment and still touch mFramePage.
     */
    private FragmentManager mBackStackFm;
    private FragmentManager.OnBackStackChangedListener mBackStackListener;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // take arguments
        Bundle bundle = getArguments();
        if(bundle!= null){
            // A true "CallActivity" argument means the editor was opened from a separate activity,
            // so back finishes that activity instead of broadcasting a close; a missing key gives
            // false, and no arguments leaves the static value as it was.
            UserDataListFragment.mEditCallActivity = bundle.getBoolean("CallActivity",false);
        }

        mRouteManagerViewModel = RouteManager.get();
        if(mRouteManagerViewModel != null) {
            Log.d("TAG", "routeManager the routeManager manager is created");
        }
        mSmartRoutingManagerViewModel = SmartRoutingManager.get();
        // Stays true for the fragment's life and is cleared again in onDestroy and on back press.
        MapFragment.mEditingviewOpen = true;
        //hide the search frame once its fragment is gone from the back stack
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        mBackStackFm = fm;
        // Runs on every back stack change; once the activity manager finds no fragment in
        // fm_search, the child was popped and its host frame is hidden.
        mBackStackListener = () -> {
            //check for that we remove search gui
            if(fm.findFragmentById(R.id.fm_search) == null){
                mFramePage.setVisibility(View.GONE);
            }
        };
        fm.addOnBackStackChangedListener(mBackStackListener);
        // register for result from child
        getParentFragmentManager().setFragmentResultListener(EXTRA_EDIT_CALLER,this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                // Any of the three flags means the user data list, coordinate editor or quality
                // screen finished, so the frame is hidden; getBoolean returns false for absent
                // keys, so other results skip this.
                if(result.getBoolean("com.ixvimex.userdatalist.caller") ||result.getBoolean("Coordinate")|| result.getBoolean("quality_caller") ){
                    mFramePage.setVisibility(View.GONE);
                    MapFragment.mEditingviewOpen = true;
                }
                // test for touch point
                if(result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint")!= null){
                    // A point touched on the map arrives as a MapObject; its coord is wrapped in a
                    // myGeoPoint and RouteManager decides whether to add it.
                    MapObject pmi = (MapObject)result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint");
                    myGeoPoint actualPoint = new myGeoPoint(pmi.coord);
                    RouteManager.get().addPointToRouteAfterCheck(actualPoint);
                }
                // Only when the editor was opened from a separate activity does adding a point
                // close the editing view by broadcast.
                if(result.getBoolean("Gec_Event_point_added") && UserDataListFragment.mEditCallActivity.booleanValue()){
                    closeEditSmartRoutingView();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        MapFragment.mEditingviewOpen = false;
        // Both are set together in onCreate; the guard covers a destroy that happens without them.
        if(mBackStackFm != null && mBackStackListener != null){
            mBackStackFm.removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields that the adapter and the observers
        // below update.
        View view = inflater.inflate(R.layout.editing_route_layout, container, false);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_lenght = (TextView) view.findViewById(R.id.tv_lenght);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_progressCalc = (TextView) view.findViewById(R.id.tv_progress);
        tv_fuel = (TextView) view.findViewById(R.id.tv_fuel);
        fm_isCaLculating = (FrameLayout) view.findViewById(R.id.calculating_fl);
        mFramePage = (FrameLayout) view.findViewById(R.id.fm_search);
        mBack = (ImageButton) view.findViewById(R.id.ib_back);
        ll_addDestination = (LinearLayout) view.findViewById(R.id.ll_addDestination);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        ll_qualitySection = (LinearLayout) view.findViewById(R.id.ll_qualitysection);
        tv_hazards = (TextView) view.findViewById(R.id.tv_hazards);
        ib_qualityDescription = (ImageButton) view.findViewById(R.id.ib_qualitypage);
        tv_routeSettings =view.findViewById(R.id.tv_route_plannerSettings) ;
        // OR keeps the existing paint flags and only adds the underline.
        tv_routeSettings.setPaintFlags(tv_routeSettings.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        //specif changes by app type
        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            //Remove smartrouting and hazards
            view.findViewById(R.id.ll_route_plannerSettings).setVisibility(View.GONE);
            // For the TerraMap app type the settings row, quality section, time and fuel blocks
            // are removed from layout (GONE), while the planning warning only becomes INVISIBLE
            // and keeps its space.
            view.findViewById(R.id.ll_qualitysection).setVisibility(View.GONE);
            view.findViewById(R.id.tv_warnplanningonly).setVisibility(View.INVISIBLE);

            //Only time!
            view.findViewById(R.id.iv_timeseparator).setVisibility(View.GONE);
            view.findViewById(R.id.ll_time).setVisibility(View.GONE);

            view.findViewById((R.id.iv_fuelseparator)).setVisibility(View.GONE);
            view.findViewById(R.id.ll_fuel).setVisibility(View.GONE);
        }
        ib_save = (ImageButton) view.findViewById(R.id.ib_save);
        ib_delete = (ImageButton) view.findViewById(R.id.ib_delete);
        ib_saveAndGo = (ImageButton) view.findViewById(R.id.ib_saveGo);
        mAddDestination = (TextView) view.findViewById(R.id.tv_addDestination);
        ib_addDestination = (ImageButton) view.findViewById(R.id.ib_addDestination);
        tv_cancel_calc = (TextView) view.findViewById(R.id.tv_cancel_calc);
        RecyclerView rv_wayPointElement = (RecyclerView) view.findViewById(R.id.rv_wp_elements);
        // Stops and title are read only when a current route exists and no tutorial is running;
        // otherwise the list starts empty and the title keeps its layout text.
        if(RouteManager.get()!= null && RouteManager.get().getCurrentRoute()!=null &&
                (TutorialManager.get() == null || !TutorialManager.get().isActive()))
        {
            mListStops = RouteManager.get().checkManualWayPoint(RouteManager.get().getCurrentRoute().getRouteStops());
            tv_title.setText(RouteManager.get().getCurrentRoute().getRouteData().getName());
        }else{
           //avoid consider tutorial points
            mListStops = new ArrayList<GCRouteStop>();
        }
        // A labeled block that only groups the wiring of list, buttons and observers; nothing
        // breaks out of it.
        rv_wp_elements: {
            mREList_lm = new LinearLayoutManager(getContext());
            rv_wayPointElement.setLayoutManager(mREList_lm);
            WPAdapter adapter = new WPAdapter(mListStops,this);
            rv_wayPointElement.setAdapter(adapter);
            mBack.setOnClickListener( view1 -> {
                //set value false, the map activity is in editing waypoint
                MapFragment.mEditingviewOpen = false;
                // A null static flag is handled like false and routed to the close broadcast.
                if(UserDataListFragment.mEditCallActivity != null && UserDataListFragment.mEditCallActivity.booleanValue()){
                    UserDataListFragment.mEditCallActivity = false;
                    // Clearing the flag first stops a later editor instance from inheriting the
                    // activity mode.
                    getActivity().finish();
                }else{
                    /*called by main menu activity*/
                    closeEditSmartRoutingView();
                }
            });
            tv_cancel_calc.setOnClickListener(v -> {
                SmartRoutingManager.get().cancelCalculation();
            });

            tv_routeSettings.setOnClickListener(view1 -> {
                // mandar a MainActivity la informaciÓn para que abra el fragmento de configuraciÓn
                sendOpenRoutePlannerSettings();

            });
            // Save and delete both go through RouteManager.sendPopUpAction with the tapped view,
            // which differs only in the action type passed.
            ib_save.setOnClickListener(view1 -> RouteManager.get().sendPopUpAction(
                   RouteManager.mActionButton.saveAction,
                   view1,
                   getActivity()));
            ib_delete.setOnClickListener(view1 ->
                    RouteManager.get().sendPopUpAction(
                            RouteManager.mActionButton.deleteAction,
                            view1,
                            getActivity()));
            ib_qualityDescription.setOnClickListener(view1->{
                // The frame is shown before the child is added so the quality screen is visible at
                // once; the back stack listener hides it again when popped.
                mFramePage.setVisibility(View.VISIBLE);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Fragment f = new QualitySettingsFragment();
                // add (not replace) stacks the child in fm_search, and the back stack name lets
                // back remove it alone.
                fm.beginTransaction().add(R.id.fm_search,f).addToBackStack("QualitySettings").commit();
            });
            // The row, the plus button and the label all open the same search view.
            ll_addDestination.setOnClickListener(v -> {
                openAddWayPointView();
            });
            ib_addDestination.setOnClickListener(v -> {
                openAddWayPointView();
            });
            mAddDestination.setOnClickListener(v -> {
                openAddWayPointView();
            });
            // Observing with the view lifecycle owner drops the observer when the view is
            // destroyed; every change reloads all data via updateData, not just the changed stop.
            RouteManager.mCurrentRouteListStops.observe(getViewLifecycleOwner(), listRoutes -> {
                adapter.updateData();
            });
            // The overlay with the cancel action covers the editor while a smart routing
            // calculation runs.
            SmartRoutingManager.mIsCalculatingLiveData.observe(getViewLifecycleOwner(),isSmartRouting -> {
                if(isSmartRouting){
                   //calculation ir activate
                    fm_isCaLculating.setVisibility(View.VISIBLE);
                }else{
                    //never calculating or finished
                    fm_isCaLculating.setVisibility(View.GONE);
                }
            });
            SmartRoutingManager.mCalcPerc.observe(getViewLifecycleOwner(),prog -> {
                // Each progress value is handed to the manager with the bar and label it should
                // update.
                mSmartRoutingManagerViewModel.updateProgressData(mProgressBar,tv_progressCalc,prog);
            });
        } // rv_wp_elements :
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

    }

    // recycle view for waypoint
    public class WPAdapter extends RecyclerView.Adapter<WayPointViewHolder>{
        /**
         * The adapter owns its list reference; updateData replaces it with a fresh list from
         * RouteManager rather than editing it in place.
         */
        private List<GCRouteStop> mListStops;
        private onWayPointListener onClickListener;
        private SharedPreferences mPrefs;
        private Long mLenght;
        private Float mFuel;
        private Long mTime;
        public WPAdapter(List<GCRouteStop> mListStops,onWayPointListener onClickListener){
            this.mListStops = mListStops;
            this.onClickListener = onClickListener;
        }
       /**
        * Reloads stops and totals under the same route and tutorial conditions as onCreateView; if
        * they fail, the old list is redrawn unchanged.
        */
       public void updateData(){
        if(RouteManager.get()!= null && RouteManager.get().getCurrentRoute()!= null
                &&(TutorialManager.get() == null || !TutorialManager.get().isActive())) {
            mListStops = RouteManager.get().checkManualWayPoint(RouteManager.get().getCurrentRoute().getRouteStops());
            mLenght = RouteManager.get().getCurrentRoute().getRouteData().getDistanceTotal();
            mTime = RouteManager.get().getCurrentRoute().getRouteData().getTimeTotal();
            int nHazard = RouteManager.get().numberHazards(RouteManager.get().getCurrentRoute());
            // The hazard section appears only with at least one hazard and smart routing present
            // and enabled; the count text is filled only while it is visible.
            if(nHazard > 0 && SmartRoutingManager.get()!= null && SmartRoutingManager.get().isEnabled()){
                ll_qualitySection.setVisibility(View.VISIBLE);
            }else{
                ll_qualitySection.setVisibility(View.GONE);
            }
            // calcular hazard? Depende de la routa en si
            if(ll_qualitySection.getVisibility()== View.VISIBLE){
                String tt = String.format(getString(R.string.hazard_along_the_route), nHazard);
                tv_hazards.setText(tt);
            }
            tv_lenght.setText(Utility.spannableStringForUnits(Utility.distanceString(mLenght,true),getContext()));
            tv_time.setText(Utility.spannableStringForTimeString((Utility.elapsedTimeString(RouteManager.get().getCurrentRoute().getRouteData().getTimeTotal())),getContext()));
            // The time total is divided by 3600 and multiplied by the route's average fuel; for
            // example 5400 gives 1.5, and with an average of 8.0 the value passed to fuelTotString
            // is 12.0.
            tv_fuel.setText(Utility.fuelTotString((mTime/3600.0f)*RouteManager.get().getCurrentRoute().getRouteData().getAverageFuel()));
            }
            // Called in every case so the list redraws after any change, including when the route
            // data was skipped.
            notifyDataSetChanged();
       }
        @NonNull
        @Override
        public WayPointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflation errors are logged with their message and rethrown, so the failure still
            // surfaces with a log entry.
            try {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_waypoint_editing, parent, false);
                return new WayPointViewHolder(view, onClickListener);
            }catch (Exception e){
                Log.e("RecyclerView","Error inflating binding: " + e.getMessage(), e );
                throw e;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull WayPointViewHolder holder, int position) {
            // The position is passed along so bind can choose which connector lines to show.
            holder.bind(mListStops.get(position),position);
        }

        @Override
        public int getItemCount() {
            return mListStops.size();
        }
    }
    // recicled view manager
   public static class WayPointViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder keeps the stop it last bound so click listeners created once in the
         * constructor report the current row.
         */
        private TextView tv_coordinate;
        private ImageView mDeleteWaypoint;
        private ImageView mPositionIcon;
        private LinearLayout ll_firstPoints,ll_lastPoints;
        private List<GCRouteStop> mListStops;
        private GCRouteStop mCurrentStop;
        private SharedPreferences mPrefs;
        public WayPointViewHolder(View itemView,onWayPointListener listener){
            super(itemView);
            // Reads the current route in the constructor, so a current route must exist whenever
            // rows are created.
            mListStops = RouteManager.get().checkManualWayPoint(RouteManager.get().getCurrentRoute().getRouteStops());
            // These preferences choose the coordinate format in bind.
            mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
            tv_coordinate = (TextView) itemView.findViewById(R.id.tv_coordinate);
            mDeleteWaypoint = (ImageView) itemView.findViewById(R.id.iv_deletewayPoint);
            mPositionIcon = (ImageView) itemView.findViewById(R.id.iv_positionIcon);
            ll_firstPoints = (LinearLayout) itemView.findViewById(R.id.ll_firstpoint);
            ll_lastPoints = (LinearLayout) itemView.findViewById(R.id.ll_lastpoint);
            // All three listeners read mCurrentStop when tapped, so a recycled holder reports the
            // stop it was last bound to.
            mPositionIcon.setOnClickListener(view->{
               listener.onCenterWayPoint(mCurrentStop);
            });
            tv_coordinate.setOnClickListener(view->{
               listener.onChangeCoordinates(mCurrentStop);
            });
            mDeleteWaypoint.setOnClickListener(view -> {
               listener.onDeleteWayPoint(mCurrentStop);
            });
        }
        @SuppressLint("SetTextI18n")
        public void bind(GCRouteStop waypoint,int position){
            mCurrentStop = waypoint;
            // A non-empty marker name wins; only unnamed stops show their coordinates as two
            // lines, latitude above longitude.
            if(mCurrentStop.getMarkerData().getName() != null && mCurrentStop.getMarkerData().getName().length()>0 && !mCurrentStop.getMarkerData().getName().isEmpty()){
                tv_coordinate.setText(mCurrentStop.getMarkerData().getName());
            }else {
                // A missing "Seconds" preference defaults to "Second" and selects the short
                // format; any other value selects the DegreeDecimalPrime formatters.
                if (mPrefs.getString("Seconds", "Second").equals("Second")) {
                    tv_coordinate.setText(Utility.shortformatCoordinateLatitude(mCurrentStop.getPosition().getLatitude())
                            + "\n" + Utility.shortformatCoordinateLongitude(mCurrentStop.getPosition().getLongitude()));
                } else {
                    tv_coordinate.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurrentStop.getPosition().getLatitude())
                            + "\n" + Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurrentStop.getPosition().getLongitude()));
                }
            }
            // mIsSeletedInEdit is set by centerWayPoint, so a centered or edited stop gets the
            // highlighted background on its next bind.
            if(mCurrentStop.mIsSeletedInEdit){
               tv_coordinate.setBackground(ApplicationContextProvider.getContext().getDrawable(R.drawable.layer_edit_shape));
            }else{
                tv_coordinate.setBackground(ApplicationContextProvider.getContext().getDrawable(R.drawable.bg_edittext));
            }
            //icon settings
            if(position == 0){
                ll_firstPoints.setVisibility(View.GONE);
                ll_lastPoints.setVisibility(View.VISIBLE);
            }else if(position == RouteManager.get().checkManualWayPoint(RouteManager.get().getCurrentRoute().getRouteStops()).size()-1) {
                ll_firstPoints.setVisibility(View.VISIBLE);
                ll_lastPoints.setVisibility(View.GONE);
            }else {
                ll_firstPoints.setVisibility(View.VISIBLE);
                ll_lastPoints.setVisibility(View.VISIBLE);
            }
            // The icon depends on the marker data and the stop's index in the route.
            mPositionIcon.setImageDrawable(mCurrentStop.getMarkerIcon(mCurrentStop.getMarkerData(), mCurrentStop.getIndexinRoute()));
        }
    }
    // action to search view to Add point manually
    private void openAddWayPointView(){
       // A null bundle from RouteManager means the search view is not opened at all.
       Bundle editBundle = RouteManager.get().setBundleSearchViewEdit();
        if( editBundle != null) {
            mFramePage.setVisibility(View.VISIBLE);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment f = new UserDataListFragment();
            f.setArguments(editBundle);
            fm.beginTransaction().add(R.id.fm_search, f).addToBackStack("SearchEdit").commit();
            // When the editor was not opened from a separate activity, the main menu is told to
            // close so the search view is shown on its own.
            if(UserDataListFragment.mEditCallActivity != null && !UserDataListFragment.mEditCallActivity.booleanValue()){
                //not called by activity, then call back by main menu activityListe
                sendMainMenuClosedAction();
            }
        }
    }
    /**
     * Closing is done by broadcast; a receiver outside this fragment performs it.
     */
    private void closeEditSmartRoutingView(){
        sendEditSmartRoutingClosedAction();
    }
    private void openEditViewAction(){
         sendEditViewOpen();
    }
    private void sendEditViewOpen(){
        Intent intent = new Intent("Gec_Event_EditViewOpen");
        // Sent through LocalBroadcastManager with the application context, so only receivers
        // registered in this process for the action get it.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
    // when we want to close mainmenuActivity after WP localization
    private void sendMainMenuClosedAction(){
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");
        // The extra tells receivers the close request came from this editor.
        intent.putExtra(EXTRA_EDIT_CALLER,true);
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
    private void sendEditSmartRoutingClosedAction(){
        Intent intent = new Intent("Gec_Event_EditViewClosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }
    // GEC interface
    // manages press button action to delete waypoint
    @Override
    public void onDeleteWayPoint(GCRouteStop waypoint) {
        // delete waypoint
        RouteManager.get().getCurrentRoute().deleteRouteStop(waypoint);
        // After the stop is removed, RouteManager refreshes its stop list, which the list observer
        // set in onCreateView watches.
        RouteManager.get().setCurrentRouteListStops();
    }
    // manages press button action to center waypoint
    @Override
    public void onCenterWayPoint(GCRouteStop waypoint) {
        centerWayPoint(waypoint);
    }
    // edit coordinates waypoint
    @Override
    public void onChangeCoordinates(GCRouteStop waypoint) {
        // The stop is centered and marked selected before its coordinate editor opens.
        centerWayPoint(waypoint);
        launchMarkerCoordinatesEdit(waypoint);
    }
    // open the coordinates editor for the waypoint
    private void launchMarkerCoordinatesEdit(GCRouteStop waypoint){
        // Latitude goes in slot 0 and longitude in slot 1 of the array passed under "Coordinate".
        double[] cInit = new double[2];
        cInit[0] = waypoint.getPosition().getLatitude();
        cInit[1] = waypoint.getPosition().getLongitude();
        Bundle coordBundle = new Bundle();
        coordBundle.putLong("com.ixvimex.TrackInfo.marker_id", waypoint.getMarkerData().getId());
        // Flags the editor as launched from here, using the same key as EXTRA_EDIT_CALLER, so it
        // can answer with a fragment result.
        coordBundle.putBoolean("com.ixvimex.EditFragment", true);
        coordBundle.putString("index", waypoint.getGECId());
        coordBundle.putInt("title", R.string.edit_wp);
        coordBundle.putDoubleArray("Coordinate", cInit);

        // Same pattern as the other sub-screens: show the frame, then add the child to fm_search
        // with a back stack name.
        mFramePage.setVisibility(View.VISIBLE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment f = new MarkerCoordinatesFragment();
        f.setArguments(coordBundle);
        fm.beginTransaction().add(R.id.fm_search, f).addToBackStack("Coordinates").commit();
    }
    // center the map on the waypoint and mark it as selected
    private void centerWayPoint(GCRouteStop waypiont){
        myGeoPoint pointToCenter = new myGeoPoint(waypiont.getPosition().getLatitude(),waypiont.getPosition().getLongitude());
        // Marks the stop so the adapter draws it with the selection background.
        waypiont.setEditSelected(true);
        // RouteManager does the actual map centering from the rebuilt point.
        RouteManager.get().centerEditWayPoint(pointToCenter);
    }
    public void sendActionMapCentered(){
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        // Uses getActivity(), so it requires the fragment to be attached.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    public void sendOpenRoutePlannerSettings(){
        Intent intent = new Intent("open_route_planner_serttings");
        // Asks a receiver outside this fragment to open the route planner settings screen; also
        // needs an attached activity.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
