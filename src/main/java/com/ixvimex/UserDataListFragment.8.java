package com.ixvimex;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.CGLocal.AUSCGDataManager;
import com.ixvimex.CGLocal.CCGManager;
import com.ixvimex.CGLocal.DKDataManager;
import com.ixvimex.CGLocal.FRCGDataManager;
import com.ixvimex.CGLocal.FRRegDataManager;
import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.CGLocal.USCGDataManager;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.sail250.Sail250DataManager;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tide.TCStationMarker;
import com.ixvimex.wg.WGMarkerData;
import com.google.gson.JsonObject;
import java.util.ArrayList;

/**
 * Fragment showing a list of QuickSearch results and user objects. Each row's icon, colours and
 * tap actions depend on the item's numeric type.
 */
public class UserDataListFragment extends Fragment implements MobileAppConstants
{
    /**
     * Static, so it is shared by every instance of this fragment and outlives a single view.
     */
    public static boolean mEditCaller = false;
    private boolean editMode = false;
    private RecyclerView.Adapter mDataListAdapter;
    /**
     * Backing list for the adapter. Its size is the item count.
     */
    private ArrayList<QuickSearch> mDataList = new ArrayList<>();
    private TabHost data;
    private Drawable checked;
    private Drawable unchecked;
    private String mCaller;
    private LinearLayout mItemLayout;

    /**
     * Binds one QuickSearch per row. Types 0–3 and 11 get a show/hide switch and an edit-mode
     * selection control. Types 4–23 get type-specific icons and tap actions.
     */
    public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder>
    {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View cella = LayoutInflater.from(getContext()).inflate(R.layout.cella_userdata, parent, false);
            return new MyViewHolder(cella);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            // Reads the fragment's list directly, so any change to mDataList must be followed by
            // an adapter notify call.
            QuickSearch quickObject = mDataList.get(position);
            mItemLayout = holder.itemView.findViewById(R.id.tr_wp_elem);
            TextView title_tv = holder.itemView.findViewById(R.id.textViewUserDataName);
            title_tv.setText(quickObject.getName());
            TextView  descr_tv = holder.itemView.findViewById(R.id.textViewUserDataDescription);
            LinearLayout cellaLayout_ll = holder.itemView.findViewById(R.id.ll_userdatacell);
            LinearLayout titleDescr_ll = holder.itemView.findViewById(R.id.ll_titleanddescr);
            LinearLayout info_ll = holder.itemView.findViewById(R.id.infoLayout);
            LinearLayout plus_ll = holder.itemView.findViewById(R.id.selectController);
            ImageView icon_iv = holder.itemView.findViewById(R.id.imageButtonUserDataIcon);
            ImageButton plus_ib = holder.itemView.findViewById(R.id.ib_addDestination);
            // Padding is reset on every bind because type 5 sets it to 6. Without this, a recycled
            // row would keep the type 5 padding.
            icon_iv.setPadding(0,0,0,0);
            ImageButton unselect_ib = holder.itemView.findViewById(R.id.imageButtonSelectIcon);
            final ImageButton info_ib = holder.itemView.findViewById(R.id.imageButtonUserDataInfo);
            LinearLayout showController_ll = holder.itemView.findViewById(R.id.showControllerBis);
            LinearLayout unselectTrigger = holder.itemView.findViewById(R.id.showController);
            Switch eyeSwitch = holder.itemView.findViewById(R.id.sw_hide);
            eyeSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
            eyeSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
            eyeSwitch.setChecked(quickObject.getShowed());
            // Read once per bind. Highlighting of the active navigation object only changes when
            // the row is rebound.
            boolean isNavObjectActive = NavManager.get().isCurrentNavObjectID(quickObject.getID());
            // Types 0–3 and 11 are the only ones with a visible show/hide switch and an edit-mode
            // selection branch.
            if ((quickObject.getType() >= 0 && quickObject.getType() <=3) || (quickObject.getType() == 11))
            {
                eyeSwitch.setVisibility(View.VISIBLE);
                if (quickObject.getType() == 0)
                {
                    // For type 0 the icon image is chosen from the colour code. The background is
                    // cleared so only the drawable shows.
                    icon_iv.setImageDrawable(getContext().getResources().getDrawable(GCMarker.getIconResourceFromColor(quickObject.getColor())));
                    icon_iv.setBackgroundColor(Color.TRANSPARENT);
                }
                else if (quickObject.getType() == 1)
                {
                    // For type 1 the icon comes from MarkerManager data looked up by the object's
                    // ID.
                    icon_iv.setImageDrawable(GCMarker.getMarkerIcon(MarkerManager.get().getMarkerData(quickObject.getID())));
                    icon_iv.setBackgroundColor(Color.TRANSPARENT);
                }
                else if (quickObject.getType() == 2 || quickObject.getType() == 11)
                {
                    int color = quickObject.getColor();
                    icon_iv.setImageResource(
                        getResources().getIdentifier("trackforlist_new", "drawable", getActivity().getPackageName()));
                    // Track colour codes: 1–7 map to standard colours and 11–19 to app colours.
                    // Any other code, e.g. 0 or 8, falls to red.
                    switch (color)
                    {
                        case 1:
                            icon_iv.setBackgroundColor(Color.RED);
                            break;
                        case 2:
                            icon_iv.setBackgroundColor(Color.YELLOW);
                            break;
                        case 3:
                            icon_iv.setBackgroundColor(Color.GREEN);
                            break;
                        case 4:
                            icon_iv.setBackgroundColor(Color.BLUE);
                            break;
                        case 5:
                            icon_iv.setBackgroundColor(Color.MAGENTA);
                            break;
                        case 6:
                            icon_iv.setBackgroundColor(Color.WHITE);
                            break;
                        case 7:
                            icon_iv.setBackgroundColor(Color.BLACK);
                            break;
                        case 18:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                            break;
                        case 13:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                            break;
                        case 14:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                            break;
                        case 19:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                            break;
                        case 15:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                            break;
                        case 16:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                            break;
                        case 12:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                            break;
                        case 17:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                            break;
                        case 11:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                            break;
                        default:
                            icon_iv.setBackgroundColor(Color.RED);

                    }
                }
                else if (mDataList.get(position).getType() == 3)
                {
                    int color = mDataList.get(position).getColor();
                    icon_iv.setImageResource(getResources().getIdentifier("routeforlist_new", "drawable", getActivity().getPackageName()));
                    // Route colour codes differ from track codes: blue is 5 here instead of 4, and
                    // black is 8. A code with no case here sets no background.
                    switch (color)
                    {
                        case 1:
                            icon_iv.setBackgroundColor(Color.RED);
                            break;
                        case 2:
                            icon_iv.setBackgroundColor(Color.YELLOW);
                            break;
                        case 3:
                            icon_iv.setBackgroundColor(Color.GREEN);
                            break;
                        case 5:
                            icon_iv.setBackgroundColor(Color.BLUE);
                            break;
                        case 6:
                            icon_iv.setBackgroundColor(Color.MAGENTA);
                            break;
                        case 7:
                            icon_iv.setBackgroundColor(Color.WHITE);
                            break;
                        case 8:
                            icon_iv.setBackgroundColor(Color.BLACK);
                            break;
                        case 18:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.purple));
                            break;
                        case 13:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.brown));
                            break;
                        case 14:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.burgundy));
                            break;
                        case 19:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.verdone));
                            break;
                        case 15:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.green_fluo));
                            break;
                        case 16:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.ochre));
                            break;
                        case 12:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.cyan));
                            break;
                        case 17:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.orange));
                            break;
                        case 11:
                            icon_iv.setBackgroundColor(ApplicationContextProvider.getContext().getColor(R.color.blu_light));
                            break;
                    }
                }
                // Toggling visibility is ignored in edit mode. notifyItemChanged rebinds this row
                // so the switch and icon match the new shown state.
                eyeSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (!editMode)
                        {
                            updateDataShow(quickObject.getID(), position);
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    }
                });
                info_ll.setVisibility(View.VISIBLE);
                // Hidden objects use INVISIBLE rather than GONE, so the icon keeps its space and
                // rows stay aligned.
                if (quickObject.getShowed())
                {
                    icon_iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    icon_iv.setVisibility(View.INVISIBLE);
                }

                // This check runs at bind time and picks which listeners are attached. The
                // listeners also check editMode when clicked, which covers rows still bound with
                // view-mode listeners after editMode changes.
                if (!editMode)
                {
                    unselectTrigger.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    showController_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    icon_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!editMode)
                            {
                                updateDataShow(quickObject.getID(), position);
                                mDataListAdapter.notifyItemChanged(position);
                            }
                        }
                    });
                    info_ll.setVisibility(View.VISIBLE);
                    plus_ll.setVisibility(View.GONE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            launchUserDataInfo(quickObject.getID());
                        }
                    });

                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showOnMapUserDataInfo(quickObject.getID());
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showOnMapUserDataInfo(quickObject.getID());
                        }
                    });
                    // This must come after the view-mode listeners above. Setting a listener
                    // replaces the old one, so for the chat caller every tap exports the object
                    // instead of toggling or opening it.
                    if (mCaller != null && mCaller.equalsIgnoreCase("ChatActivity"))
                    {
                        info_ll.setVisibility(View.GONE);
                        unselectTrigger.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        showController_ll.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        icon_iv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        title_tv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                        descr_tv.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                exportForSharing(quickObject.getID(), position);
                            }
                        });
                    }
                    if (quickObject.getExternalFile() != null)
                    {
                        cellaLayout_ll.setBackground(getResources().getDrawable(R.drawable.externalfile_layer_shape, null));
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        unselectTrigger.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ib.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        // The description is written back into the model on every bind. It is
                        // rebuilt from distance and file data each time, so repeated binds do not
                        // stack prefixes. The format is distance, " | ", then the formatted
                        // file/user string.
                        quickObject.setDescription(Utility.distanceString(quickObject.getDistance(), true) + " | "
                                + String.format(getString(R.string.file_by_user), quickObject.getExternalFile().getFileName(), quickObject.getExternalFile().getUser()));
                    }
                    else
                    {
                        // The object currently being navigated gets a highlighted background. This
                        // applies only to objects not loaded from an external file.
                        if (isNavObjectActive)
                        {
                            mItemLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_navobject));
                        }
                    }
                }
                else
                {
                    //edit mode
                    info_ll.setVisibility(View.GONE);
                    plus_ll.setVisibility(View.VISIBLE);
                    // checked and unchecked are the fragment's drawables for the edit-mode
                    // selection state of this ID.
                    if (checkIfSelected(quickObject.getID()))
                    {
                        unselect_ib.setImageDrawable(checked);
                    }
                    else
                    {
                        unselect_ib.setImageDrawable(unchecked);
                    }
                    unselect_ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Selection is toggled by ID. Rebinding the row updates the checkbox
                            // image.
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            changeObjectStatus(quickObject.getID());
                            mDataListAdapter.notifyItemChanged(position);
                        }
                    });
                    // In edit mode, external-file rows get the same tint and description rewrite
                    // as in view mode, but the outer cell background is not replaced.
                    if (quickObject.getExternalFile() != null)
                    {
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        unselectTrigger.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ll.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        info_ib.setBackgroundColor(getResources().getColor(R.color.sand_boat_intense));
                        quickObject.setDescription(Utility.distanceString(quickObject.getDistance(), true) + " | "
                            + String.format(getString(R.string.file_by_user), quickObject.getExternalFile().getFileName(), quickObject.getExternalFile().getUser()));
                    }
                    else
                    {
                        // In edit mode, the active navigation object also loses its selection
                        // button, so it cannot be selected here.
                        if (isNavObjectActive)
                        {
                            mItemLayout.setBackground(getResources().getDrawable(R.drawable.layer_shape_navobject));
                            unselect_ib.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {   if (quickObject.getType() == 4)
                {
                    // Types 4 and above have no show/hide switch. Tapping the text centres the map
                    // on the item.
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    // The icon is only replaced when the object carries one. Otherwise the image
                    // from the inflated layout stays.
                    if (quickObject.getIcon() != null)
                    {
                        icon_iv.setImageDrawable(quickObject.getIcon());
                    }
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showACMarkerInfoById(quickObject.getID());
                        }
                    });
                }
                else if (quickObject.getType() == 5)
                {
                    icon_iv.setBackgroundColor(Color.WHITE);
                    eyeSwitch.setVisibility(View.GONE);
                    if (quickObject.getIcon() == null)
                    {
                        // For this type getColor holds the WG marker type. The icon is built
                        // lazily and cached on the object. If the lookup gives null, it is tried
                        // again on the next bind.
                        quickObject.setIcon(WGMarkerData.getWGMarkerIconFromType(quickObject.getColor()));
                    }
                    if (quickObject.getIcon() != null)
                    {
                        icon_iv.setImageDrawable(quickObject.getIcon());
                    }
                    icon_iv.setPadding(6,6,6,6);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showWGMarkerInfoById(quickObject.getID());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 7)
                {
                    eyeSwitch.setVisibility(View.GONE);
                    // A null icon means the tide text and icon have not been built yet. Both are
                    // cached on the object, so later binds skip the station lookup. This assumes a
                    // station exists for this ID.
                    if (quickObject.getIcon() == null)
                {
                    TCStationData stationData = TCManager.get().findTCStationDataByID(quickObject.getID());
                    quickObject.setDescription(Utility.distanceString(quickObject.getDistance(),
                        false) + " | " + TCManager.get().getTideString(stationData.getStationData().prediction));
                    quickObject.setIcon(TCStationMarker.getTCMarkerIcon(stationData, true));

                }
                    icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(quickObject.getIcon());
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showTideInfo(quickObject.getID());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showPOISonMap(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 8)
                {
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.location_icon));
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 9)
                {   icon_iv.setBackgroundColor(Color.WHITE);
                    // Types 8, 9 and 10 differ only in their icon. They have no info button and
                    // all taps open the geo-search location.
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.lake_icon));
                    eyeSwitch.setVisibility(View.GONE);
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 10)
                {   icon_iv.setBackgroundColor(Color.WHITE);
                    icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.dismar_fake1));
                    eyeSwitch.setVisibility(View.GONE);
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 14)
                {   icon_iv.setImageDrawable(getResources().getDrawable(R.drawable.uscg_icon));
                    eyeSwitch.setVisibility(View.GONE);
                    icon_iv.setBackgroundColor(Color.WHITE);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The info action for type 14 passes the stored JSON string, not the
                            // ID.
                            showLNMInfo(quickObject.getJson());
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 15)
                { icon_iv.setBackgroundColor(Color.WHITE);
                    // For type 15, getJson holds the route identifier compared with the map's
                    // highlighted route.
                    String id = quickObject.getJson();
                    eyeSwitch.setVisibility(View.GONE);
                    // The highlight comparison ignores case. A null id never matches, so it always
                    // gets the favorite_no look.
                    if (id != null && id.equalsIgnoreCase(myMapView.highlightedOSMRoute()))
                     {
                        icon_iv.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                        icon_iv.setImageResource(R.drawable.favorite_yes);
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                     }
                    else
                    {
                        icon_iv.setBackgroundColor(Color.WHITE);
                        icon_iv.setImageResource(R.drawable.favorite_no);
                        titleDescr_ll.setBackgroundColor(getResources().getColor(R.color.white, null));
                    }
                    icon_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The click handler gets the icon and the title layout so it can
                            // update the highlight without rebinding the row.
                            setHighlightedOSMRoute(id, icon_iv, titleDescr_ll);
                        }
                    });
                    info_ll.setVisibility(View.GONE);
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 16)
                {   Drawable icon = quickObject.getIcon();
                    // A buoy without its own icon falls back to noaabuoy0.
                    icon_iv.setImageDrawable(icon != null ? icon : getResources().getDrawable(R.drawable.noaabuoy0));
                    eyeSwitch.setVisibility(View.GONE);
                    // A null or empty description shows only the distance. Otherwise it is
                    // distance, " | ", then the description.
                    if (quickObject.getDescription() != null && quickObject.getDescription().length() > 0)
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false) + " | " + quickObject.getDescription());
                    }
                    else
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false));
                    }
                    icon_iv.setBackgroundColor(Color.WHITE);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showWeatherBuoysInfo(quickObject);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                }
                else if (quickObject.getType() == 17 || quickObject.getType() == 19 || quickObject.getType() == 21
                    || quickObject.getType() == 18 || quickObject.getType() == 20 || quickObject.getType() == 22
                    || quickObject.getType() == 23)
                {

                    Drawable icon = getResources().getDrawable(R.drawable.uscg_info);
                    LocalDataManager manager;
                    // The type selects the local data manager whose symbol image, title and colour
                    // are used for this row.
                    if (quickObject.getType() == 17)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(USCGDataManager.class);
                    }
                    else if (quickObject.getType() == 18)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(CCGManager.class);
                    }
                    else if (quickObject.getType() == 19)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(FRCGDataManager.class);
                    }
                    else if (quickObject.getType() == 20)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(FRRegDataManager.class);
                    }
                    else if (quickObject.getType() == 21)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(DKDataManager.class);
                    }  //AUS CG
                    else if (quickObject.getType() == 22)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(AUSCGDataManager.class);
                    } else if (quickObject.getType() == 23)
                    {
                        manager = LocalDataManager.getLDManagerForPoint(Sail250DataManager.class);
                    }
                    else
                    {
                        manager = null;
                    }
                    String title = null;
                    int background_color = Color.WHITE;

                    if (manager != null)
                    {   int dataStyle = 0;
                        JsonObject ob = quickObject.getAdditionalInfo();
                        // Only data_style 2 switches the icon background to the symbol colour. A
                        // missing key, a JSON null object or any other value keeps the background
                        // white.
                        if (ob != null && !ob.isJsonNull() && ob.has("data_style"))
                        {
                            dataStyle = ob.get("data_style").getAsInt();
                        }
                        // For these types getColor holds the manager's symbol code, not a colour.
                        // The same code selects the image, the title and the background colour.
                        icon = manager.imageForSymbol(getContext(), quickObject.getColor());
                        if (icon == null)
                        {
                            // If the manager has no image for the code, a transparent drawable is
                            // shown. The uscg_info icon above is only used when no manager was
                            // selected.
                            icon = getResources().getDrawable(R.drawable.mapbox_popup_window_transparent, null);
                        }
                        title = manager.titleForSymbol(getContext(), quickObject.getColor());
                        if (dataStyle == 2)
                        {
                            background_color = manager.getColorForSymbol(quickObject.getColor());
                        }
                    }
                    // A title from the manager is put before the name as "title: name". With no
                    // title, the name set earlier is kept.
                    if (title != null)
                    {
                        title_tv.setText(title + ": " + quickObject.getName());
                    }
                    icon_iv.setImageDrawable(icon);
                    eyeSwitch.setVisibility(View.GONE);
                    // Non-white symbol colours are drawn at half alpha, e.g. 0xFFFF0000 becomes
                    // argb(128,255,0,0) = 0x80FF0000. White, including the default when dataStyle
                    // isn't 2, stays fully opaque.
                    icon_iv.setBackgroundColor(background_color != Color.WHITE ?
                           Color.argb(128, Color.red(background_color), Color.green(background_color), Color.blue(background_color)) : background_color);
                    info_ll.setVisibility(View.VISIBLE);
                    info_ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showCCGInfo(quickObject);
                        }
                    });
                    title_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    descr_tv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showMapFromGeoSearch(quickObject);
                        }
                    });
                    // The description is built with the same rule as type 16: distance alone when
                    // the description is null or empty.
                    if (quickObject.getDescription() != null && quickObject.getDescription().length() > 0)
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false) + " | " + quickObject.getDescription());
                    }
                    else
                    {
                        descr_tv.setText(Utility.distanceString(quickObject.getDistance(), false));
                    }
                }

            }

            // mEditCaller is static, so it applies to every instance of this fragment. It runs
            // after all type branches so it can override the visibility they set: it shows the add
            // button and hides info and the switch.
            if (mEditCaller)
            {
                plus_ib.setVisibility(View.VISIBLE);
                info_ib.setVisibility(View.GONE);
                eyeSwitch.setVisibility(View.GONE);
            }
            // The add button's listener is set for every row, but the button is only made visible
            // when mEditCaller is set.
            plus_ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    quickObject.getCoordinate();
                    addPoint(quickObject);
                }
            });
            // Types 16, 17 and 18 keep the distance-prefixed text built above. Every other type,
            // including 19–23, ends with the plain stored description, which replaces any earlier
            // text.
            if (quickObject.getType() != 16 && quickObject.getType() != 17 && quickObject.getType() != 18)
            {
                descr_tv.setText(quickObject.getDescription());
            }
        }
        @Override
        public int getItemCount()
        {
            // Row count always matches mDataList, so an empty list shows no rows.
            return mDataList.size();
        }

        /**
         * Holds the inflated row. Child views are looked up again on every bind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            public View cellaView;

            public MyViewHolder(View itemView)
            {
                super(itemView);
                LayoutInflater.from(getContext()).inflate(R.layout.cella_userdata, null, false);
                this.cellaView = itemView;
            }
        }
    }
}
