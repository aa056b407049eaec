/*
 * Shows a list of map objects as rows, and picks each row's layout, icon, text and tap action from
 * the object's type. The list comes from the fragment arguments, the activity intent or a shared
 * helper. onCreate resolves the list and resets the static weather state. onViewCreated then
 * starts a background weather load for the first object's coordinate when purchases and the
 * network allow it. The loader writes static fields that getView reads for the WeatherInfo row,
 * and onLoadFinished refreshes the adapter so that row swaps its progress bar for the fetched
 * data. Taps open detail screens through manager calls, fragment transactions into
 * R.id.fragmentContainer, or local broadcasts.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.CGLocal.LocalDataManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.AISManager;
import com.ixvimex.NMEA.AISTarget;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.ac.AC2MarkerData;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.sail250.Sail250TallShip;
import com.ixvimex.sail250.Sail250TallShipsManager;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.MapObjectsListHelper;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.tide.TCStationData;
import com.ixvimex.tide.TCStationMarker;
import com.ixvimex.weather.WeatherInfoFragment;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGDatabaseHelper;
import com.ixvimex.wg.WGManager;
import com.ixvimex.wg.WGMarkerData;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Each row is built in MapObjectListAdapter.getView, and the weather row depends on
 * WeatherLoaderCallbacks having run, so the adapter must exist before any loader result arrives.
 */
public class MapObjectListFragment extends ListFragment{

    /**
     * Argument or intent-extra key under which onCreate expects a serializable
     * ArrayList<MapObject>.
     */
    public final static String MAPOBJECT_LIST = "com.ixvimex.mapObjecList";

    private static String TAG = "MapObjectListFragment";

    /**
     * Resolved by name in onCreate; getIdentifier yields 0 when no color resource of that name
     * exists.
     */
    private int mColorButtonsResID;
    private ImageButton mBack_ib;
    private TrackManager mTrackManager;
    /**
     * The same list object is handed to the adapter in onCreate, and getView indexes this field by
     * row position.
     */
    private ArrayList<MapObject> mMapObjectList;

    private GCUserData mCurUserData;
    private SharedPreferences mPrefs;

    /**
     * Created once in onCreate and reattached in onResume. It is refreshed by the loader callback
     * and by the delayed refresh in changeHihlightedRoute.
     */
    MapObjectListAdapter adapter;

    /**
     * Holds the last non-null loader result. showWeather does nothing while it is still null, and
     * each new fragment instance starts with it null.
     */
    private JSONObject mWeatherInfo;
    /**
     * These weather fields are static so that the static WeatherLoader can write them from its
     * background thread. Every instance of the fragment shares them, which is why onCreate resets
     * them all.
     */
    private static String mWeatherImageName;
    private static Bitmap mWeatherBitmap;
    private myGeoPoint mWeatherPoint;

    private static String mWeatherDescr;
    /**
     * -9999 marks "no temperature yet". getView hides the temperature text while the field still
     * holds it, and the loader only overwrites it with a value that differs from it.
     */
    private static double mWeatherTemperature = -9999;
    /**
     * -1 marks "no wind speed". The wind block in getView is shown only when both this and the
     * direction have left their sentinels.
     */
    private static double mWeatherWindSpeed = -1;
    /**
     * Float.MAX_VALUE widened to double marks "no wind direction". The loader uses the same
     * widened value as its optDouble fallback, so the equality checks match exactly.
     */
    private static double mWeatherWindDirection = Float.MAX_VALUE;
    /**
     * Turns true once a load has finished or was skipped. The weather row then shows a fallback
     * icon instead of a spinning progress bar.
     */
    private static boolean mWeatherFinishedLoading = false;


    /**
     * A single loader id is used, so onViewCreated can find an existing weather loader and restart
     * it instead of creating a second one.
     */
    private static final int WEATHER_LOADER_TASK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getIdentifier returns 0 when the name is not found, so this value can be 0.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        Bundle bundle = getArguments();
        // Fragment arguments win over the activity's intent extras. With neither present, extras
        // is null and the next line throws, so callers must supply one of them.
        Bundle extras = bundle != null ? bundle : getActivity().getIntent().getExtras();
        // A missing key returns null here, which the next check treats the same as an empty list.
        mMapObjectList = (ArrayList<MapObject>) extras.getSerializable(MAPOBJECT_LIST);

        // A null or empty list falls back to the helper's shared list. onViewCreated reads element
        // 0, so the list must be non-empty after this point.
        if (mMapObjectList == null || mMapObjectList.size() < 1) {
            mMapObjectList = MapObjectsListHelper.get().getMapObjectlist();
        }
        // The adapter wraps this exact list, so getCount and getView agree on positions only while
        // this field and the adapter share it.
        adapter = new MapObjectListAdapter(mMapObjectList);
        setListAdapter(adapter);
        mTrackManager = TrackManager.get();

        // The static weather cache is reset here. Otherwise the values fetched for a previously
        // shown list would appear in this one before its own load completes.
        mWeatherBitmap = null;
        mWeatherDescr = null;
        mWeatherImageName = null;
        mWeatherTemperature = -9999.0;
        mWeatherWindSpeed = -1.0;
        mWeatherWindDirection = Float.MAX_VALUE;
        mWeatherFinishedLoading = false;
    }

    public ArrayList<MapObject> getMapObjectList() {
        return mMapObjectList;
    }

    public void setMapObjectList(ArrayList<MapObject> mapObjectList) {
        mMapObjectList = mapObjectList;
    }

    /**
     * Returns the custom layout, whose back button is wired in onViewCreated once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View v = inflater.inflate(R.layout.mapobject_listfragment, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button closes with completion false, which pops the back stack and broadcasts
        // that the menu closed instead of finishing the activity.
        mBack_ib = (ImageButton) view.findViewById(R.id.ib_mapinfo_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        // The first object's coordinate becomes the weather point. It must be set before the
        // loader is created, because onCreateLoader passes it to WeatherLoader.
        mWeatherPoint = mMapObjectList.get(0).coord;

        // Weather is fetched only when a master or expert purchase exists, or the app type
        // compared here has the pro version, and the network is reachable. Otherwise the row shows
        // its fallback icon.
        if ( (GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()  ||
                ( MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && GECServer.get().isProVersion() ) )
                && NetworkStatusReceiver.isNetworkAvailable() ) {

            LoaderManager lm = getLoaderManager();
            Loader<JSONObject> loader = lm.getLoader(WEATHER_LOADER_TASK);

            // initLoader is used when no loader with this id exists. restartLoader replaces an
            // existing one, so a recreated view fetches weather again instead of only receiving
            // the old result.
            if (loader == null) {
                lm.initLoader(WEATHER_LOADER_TASK, null, new WeatherLoaderCallbacks());
            } else {
                lm.restartLoader(WEATHER_LOADER_TASK, null, new WeatherLoaderCallbacks());
            }
        }
        else {
            // Marks loading as done without fetching, so getView shows the static weather icon
            // instead of leaving the progress bar visible.
            mWeatherFinishedLoading = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaching and notifying rebuilds every row from the current managers and database.
        // Edits made in detail screens opened from this list show up when the user returns.
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * completionCode true finishes the host activity. False removes this fragment, pops the back
     * stack and broadcasts a menu-closed event, so the activity stays open.
     */
    private void closeMyFragment(boolean completionCode) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // The removal is committed asynchronously, so it runs after this method returns along with
        // the back stack pop below.
        fm.beginTransaction().remove(this).commit();

        if (completionCode) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            sendMainMenuClosedAction();
        }

    }

    private void sendMainMenuClosedAction () {

        // Uses the application context so the broadcast still goes out while the fragment is
        // detaching.
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

    }

    /**
     * Detail screens started from this list report through these boolean extras. If any one of
     * them is true, the host activity is finished. A null intent or all flags false leaves the
     * list open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            if (data.getBooleanExtra("com.ixvimex.TrackInfo.trackIsCentered", false) ||
                    data.getBooleanExtra("com.ixvimex.MarkerInfo.MarkerIsCentered", false) ||
                    data.getBooleanExtra("com.ixvimex.RouteInfo.RouteIsCentered", false) ||
                    data.getBooleanExtra("com.ixvimex.TrackInfo.aisIsCentered", false) ||
                    data.getBooleanExtra("com.ixvimex.livesharing.FriendIsCentered", false) ) {

                getActivity().finish();
            }
        }
    }

    /**
     * Entity type 1 opens a marker, 2 a track and 3 a route, and any other value does nothing. For
     * tracks, getIsTour equal to 0 opens the plain track info and any other value opens the
     * itinerary view.
     */
    public void launchUserDataInfo(GCUserData userData) {

        int type = userData.getEntityType();
        switch (type) {
            case 1: // marker
                MarkerManager.get().showMarkerInfoById(userData.getId(), true);
                break;
            case 2: // track

                if (mTrackManager.getTrack(userData.getId()).getIsTour() == 0) {
                    TrackManager.get().ShowTrackInfoById(userData.getId(), null, true);
                } else {
                    TrackManager.get().ShowTrackItineraryById(userData.getId(), null,true);
                }
                break;
            case 3: // route
                RouteManager.get().showRouteInfoById(userData.getId(),null, true);
                break;
        }
    }

    private void showACMarkerInfoById(long markerId) {

        AC2Manager.get().showACMarkerInfoById(markerId, true);
    }

    private void showWGMarkerInfoById(long markerId) {

        WGManager.get().showWGMarkerInfoById(markerId, true);
    }

    /**
     * Adds the coordinates screen on top of the list and records it on the back stack as
     * "Coordinates", so Back returns here. The whole MapObject travels serialized under the key
     * that MarkerCoordinatesFragment reads.
     */
    private void showCoordinates(MapObject mapObject) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = new MarkerCoordinatesFragment();

        Bundle args = new Bundle();
        args.putSerializable("com.ixvimex.Cooridnates.TouchedPoint", mapObject);

        fragment.setArguments(args);

        fm.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("Coordinates").commit();

    }

    /**
     * The checks run in order and the first match wins. First come missing purchases for one app
     * type, then the missing pro version for the other, then no network. Only when all pass is the
     * weather screen opened.
     */
    private void showWeather(MapObject mapObject) {
        if ( MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap") && !GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased() ) {
            // Sets the feature extra on the host activity's intent before starting the master info
            // screen.
            getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "general");
            GlobalSettingsFragment.startMasterInfo(getActivity());
        }
        else if ( MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap") && !GECServer.get().isProVersion() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_weather_no_pro)
                    .setTitle(R.string.proversion_button);

            builder.setPositiveButton(R.string.ok,null);
            // The negative button is the upgrade action and sends the pro-limits broadcast. The
            // positive button only dismisses.
            builder.setNegativeButton(R.string.proversion_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendProLimitsExceeded();
                }
            });
            AlertDialog dialog = builder.create();

            dialog.show();
        }
        else if (!NetworkStatusReceiver.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_weather_no_internet)
                    .setTitle(R.string.network_alert_title);

            builder.setPositiveButton(R.string.ok,null);
            AlertDialog dialog = builder.create();

            dialog.show();

        }

        else {
            // Tapping before the loader has delivered a non-null result does nothing. There is no
            // spinner or message here; the row itself shows the loading state.
            if (mWeatherInfo == null) {
                return;
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = new WeatherInfoFragment();

            // optString yields an empty string for a missing key. The full weather JSON is
            // forwarded only when the div value is longer than one character; otherwise the
            // fragment gets just the point.
            String error = mWeatherInfo.optString("div");
            Bundle args = new Bundle();
            // The point is sent as a Parcelable so WeatherInfoFragment can fetch or place weather
            // for the same coordinate that the loader used.
            args.putParcelable("WEATHERPOINT", mWeatherPoint);
            if (error != null && error != "" && error.length() > 1) {
                args.putString("WeatherInfo", mWeatherInfo.toString());
            }
            fragment.setArguments(args);

            fm.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("WeatherInfo").commit();
        }

    }

    /**
     * Opens the same WeatherInfoFragment as showWeather but under different keys: the buoy id and
     * the buoy object, with no weather point. That fragment tells the two uses apart by which
     * arguments exist.
     */
    public void showWeatherBuoysInfo(MapObject mapObject) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = new WeatherInfoFragment();
        String buoyID = mapObject.getWeatherBuoyID();

        Bundle args = new Bundle();
        args.putString("WEATHERBUOYID", buoyID);
        args.putSerializable("WEATHERBUOY", mapObject);

        fragment.setArguments(args);

        fm.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack("WeatherInfo").commit();

    }


    private void showTideInfo(TCStationData station) {
        // Tide info is looked up by the id of the station nested in the station data, not by the
        // MapObject's object_id.
        TCManager.get().showTideInfoById(station.getStation().getId(), true);
    }
    private void showAISInfo(AISTarget target) {
        AISManager.get().showTargetInfo(target, true);
    }

    private void showFriendInfo(Friend target) {
        FriendsManager.get().showTargetInfo(target, true);
    }

    private void showTallShipInfo(Sail250TallShip target) {
        Sail250TallShipsManager.get().showTargetInfo(target, true);
    }

    /**
     * Opens the image screen for the entry named Legend. The cast requires MarkerManager's stored
     * activity to be a MapActivity.
     */
    private void launchBahamasLegend() {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixvimex.mapObjectImage", "Legend");
        ((MapActivity) MarkerManager.get().getMapActivity()).startMyActivity(getContext(), MapObjectShowImageActivity.class, MapObjectShowImageFragment.class, true, bundle, false);
    }

    /**
     * The text shown is the raw string passed in, which getView takes from mapObject.additional
     * for USCG LNM rows.
     */
    private void showLNMInfo(String lnmInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ixvimex.LNMInfo.info", lnmInfo);

        ((MapActivity) MarkerManager.get().getMapActivity()).startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, true, bundle, false);
    }

    /**
     * Builds an HTML fragment with the name in bold above the description and passes it along with
     * the object itself. For name "A" and description "B" the info string is "<br><b> A
     * </b><br><br>B<br><br>".
     */
    public void showCCGInfo(MapObject mapObject) {

        Bundle bundle = new Bundle();
        String mapoObject = "<br><b> " + mapObject.name + " </b><br><br>" + mapObject.description + "<br><br>";

        bundle.putString("com.ixvimex.LNMInfo.info", mapoObject);
        bundle.putSerializable("com.ixvimex.LNMInfo.mapObject", mapObject);

        // The highlight broadcast goes out before the info activity starts, so listeners receive
        // the object as the screen opens.
        sendHighlightedObjectEvent(mapObject);

        ((MapActivity) MarkerManager.get().getMapActivity()).startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, false, bundle, false);

    }

    /**
     * Local broadcast carrying the touched object under the same key that showCCGInfo uses for the
     * info screen.
     */
    private void sendHighlightedObjectEvent(MapObject curObject) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("cgobject_higlighted");
        intent.putExtra("com.ixvimex.LNMInfo.mapObject", curObject);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Toggles the route. If routeId is the one myMapView currently reports as highlighted, the row
     * clears its star and background and sends a single space as the new id. Otherwise the row
     * highlights it. A null id leaves everything unchanged.
     */
    private void setHighlightedOSMRoute(String routeId, ImageView iv, LinearLayout fullLine_ll) {

        if (routeId != null) {
            // The comparison ignores case, so ids that differ only in letter case count as the
            // highlighted route.
            if (routeId.equalsIgnoreCase(myMapView.highlightedOSMRoute())) {
                iv.setImageResource(R.drawable.favorite_no);
                fullLine_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
                // A single space, not null, is sent to clear the highlight. It matches no real
                // route id in the equalsIgnoreCase checks.
                changeHihlightedRoute(" ");

            } else {
                iv.setImageResource(R.drawable.favorite_yes);
                fullLine_ll.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                changeHihlightedRoute(routeId);
            }

        }
    }

    /**
     * Sent when the user picks the upgrade button in the pro-version dialog of showWeather.
     */
    private void sendProLimitsExceeded()  {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Broadcasts the new highlighted route id, then redraws the list 1000 ms later. getView
     * re-reads myMapView.highlightedOSMRoute() on that redraw, so stars and backgrounds reflect
     * whatever value it holds by then.
     */
    public void changeHihlightedRoute (String routeId) {
        Intent intent = new Intent("Gec_Event_highlight_osmroute_change");
        intent.putExtra("extra_osmrouteid", routeId);
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

        // A Handler created without a looper argument binds to the calling thread's looper. Here
        // that is the main thread, which the UI refresh requires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 1000);

    }


    private class MapObjectListAdapter extends ArrayAdapter<MapObject> {

        public MapObjectListAdapter(ArrayList<MapObject> mapObjects) {
            // simple_list_item_2 is only the default resource. getView is overridden and builds
            // most rows from other layouts.
            super(getActivity(),android.R.layout.simple_list_item_2, mapObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                // v starts as this convertView. Branches that break before inflating return it
                // unchanged: a missing database row, an unknown target, or an unhandled type.
                convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
            }

            // Rows are read from the fragment's field, not through getItem, so the field must be
            // the list the adapter was built with.
            final MapObject mapObject = mMapObjectList.get(position);
            Log.d(TAG, "Sail250 Mapobject list ");
            mapObject.printObject();

            View v = convertView;
            // One case per MapObject type. Cases that build a row inflate a fresh layout with
            // parent and attachToRoot false instead of reusing convertView.
            switch (mapObject.type) {
                case MapObject:
                    String name = (mapObject.name);
                    String description = (mapObject.description);
                    // A null name becomes empty so the equals and contains checks below cannot
                    // throw.
                    if (name == null) {
                        name = "";
                    }
                    // A row named "Explorer Charts" with description "Legend" becomes the legend
                    // entry. Tapping the icon button, name or description opens the legend image.
                    if (name.equals("Explorer Charts") && description.equals("Legend")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                        ImageView iv = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                        int icon = getResources().getIdentifier("legendaexplorer_2x", "drawable", getActivity().getPackageName());
                        iv.setImageResource(icon);

                        ImageButton ib = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                        ib.setBackgroundColor(Color.WHITE);
                        ib.setImageResource(R.drawable.right_arrow);
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchBahamasLegend();
                            }
                        });

                        TextView tvName = (TextView) v.findViewById(R.id.textViewUserDataName);
                        tvName.setText(name);
                        tvName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchBahamasLegend();
                            }
                        });
                        TextView tvDescription = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                        tvDescription.setText(description);
                        tvDescription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchBahamasLegend();
                            }
                        });

                        break;

                    } else if (name.contains("USCG LNM")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                        ImageView iv = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                        iv.setImageResource(R.drawable.uscg_icon);

                        ImageButton ib = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                        ib.setBackgroundColor(Color.WHITE);
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLNMInfo(mapObject.additional);
                            }
                        });

                        TextView tvName = (TextView) v.findViewById(R.id.textViewUserDataName);
                        tvName.setText(name);

                        tvName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLNMInfo(mapObject.additional);
                            }
                        });

                        TextView tvDescription = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                        tvDescription.setVisibility(View.GONE);

                        break;
                    }

                    // Any other plain MapObject falls through to a two-line row with both texts in
                    // the help background color and no tap action.
                    int green = getResources().getColor(R.color.background_help);

                    // Inflated without a parent, so layout parameters from the list are not
                    // applied to this row.
                    v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
                    TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
                    tv1.setText(name);
                    tv1.setTextColor(green);
                    TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
                    tv2.setText(description);
                    tv2.setTextColor(green);
                    break;

                // All local data types share one row layout. Icon, optional tinted background and
                // title prefix come from the LocalDataManager chosen for the object's type.
                case FRCGLocal:
                case USCGLNM:
                case DKCGLocal:
                case FRRegLocal:
                case AUSCGLocal:
                case CCGwarning:
                case Sail250Local:
                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView iv = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    Drawable locIcon = getResources().getDrawable(R.drawable.uscg_info);
                    int backGColor = -1;
                    String cgItemName = null;
                    // A null manager leaves the default info icon, the -1 background value and the
                    // bare object name.
                    LocalDataManager localManager = LocalDataManager.getInstanceByObjectType(mapObject);

                    if ( localManager != null) {
                        JsonObject dataItemData = mapObject.getAdditionalInfo();
                        int dataId = 0;
                        // The symbol is read whenever additional info exists and is not JSON null.
                        // data_style is read only when the key is present, so both default to 0.
                        if (dataItemData != null && !dataItemData.isJsonNull()) {
                            dataId = dataItemData.get("symbol").getAsInt();
                        }
                        int dataStyle = 0;
                        if (dataItemData != null && dataItemData.has("data_style")) {
                            dataStyle = dataItemData.get("data_style").getAsInt();
                        }

                        // When the manager has no image for the symbol, a transparent drawable
                        // keeps the icon slot empty but sized.
                        locIcon = localManager.imageForSymbol(getContext(), dataId);
                        if (locIcon == null) {
                            locIcon = getResources().getDrawable(R.drawable.mapbox_popup_window_transparent, null);
                        }
                        // Only data style 2 gets a background color from the symbol. Every other
                        // style keeps -1.
                        if ( dataStyle == 2) {
                            backGColor = localManager.getColorForSymbol(dataId);
                        }
                        cgItemName = localManager.titleForSymbol(getContext(), dataId);
                    }
                    iv.setImageDrawable(locIcon);
                    // Rebuilds the color with alpha 128 and the same RGB. For example 0xFFFF0000
                    // becomes 0x80FF0000, a half-transparent red.
                    if (backGColor != -1)
                        backGColor = Color.argb(128, Color.red(backGColor), Color.green(backGColor), Color.blue(backGColor));

                    // When no color was chosen, -1 is passed through, which as an ARGB int is
                    // opaque white (0xFFFFFFFF).
                    iv.setBackgroundColor(backGColor);
                    ImageButton ib = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ib.setBackgroundColor(Color.WHITE);
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCCGInfo(mapObject);
                        }
                    });

                    TextView tvName = (TextView) v.findViewById(R.id.textViewUserDataName);
                    // With a title from the manager, the name reads "title: name", e.g. "T: N".
                    // Without one, only the object name is shown.
                    if (cgItemName != null) {
                        tvName.setText(cgItemName + ": " + mapObject.name);
                    }
                    else{
                        tvName.setText(mapObject.name);
                    }
                    tvName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCCGInfo(mapObject);
                        }
                    });
                    TextView tvDescription = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    // Descriptions longer than 100 characters are cut to their first 99 characters
                    // plus "...". A 150-character text shows 102 characters; one of exactly 100 is
                    // kept whole.
                    String cgDecr = mapObject.description.length() > 100 ? mapObject.description.substring(0, 99) + "..." : mapObject.description;
                    tvDescription.setText(cgDecr);
                    break;

                // Route rows show a star that marks the currently highlighted route. Tapping the
                // star, row, name or description all toggle the highlight, and the info button is
                // hidden.
                case MapObjectOSMRoute:
                    String osmRoutName = (mapObject.name);
                    String osmRoutDescrn = (mapObject.description);
                    final String osmRoutId = (mapObject.getOSMRouteID());
                    if (osmRoutName == null) {
                        osmRoutName = "";
                    }

                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    final ImageView button = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    final LinearLayout fullLine_ll = (LinearLayout) v.findViewById(R.id.ll_full_line);

                    // The initial state is computed from myMapView on every redraw. The delayed
                    // refresh in changeHihlightedRoute therefore corrects any row whose state the
                    // toggle guessed.
                    if (osmRoutId != null && osmRoutId.equalsIgnoreCase(myMapView.highlightedOSMRoute())) {
                        button.setImageResource(R.drawable.favorite_yes);
                        fullLine_ll.setBackgroundColor(getResources().getColor(R.color.yellow_unit, null));
                    } else {
                        button.setImageResource(R.drawable.favorite_no);
                        fullLine_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
                    }

                    // Each listener captures this row's own star and background views, so the
                    // toggle repaints the tapped row immediately.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setHighlightedOSMRoute(osmRoutId, button, fullLine_ll);
                        }
                    });

                    fullLine_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setHighlightedOSMRoute(osmRoutId, button, fullLine_ll);
                        }
                    });

                    ImageButton ibot = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ibot.setVisibility(View.GONE);

                    TextView tvNameROut = (TextView) v.findViewById(R.id.textViewUserDataName);
                    tvNameROut.setText(osmRoutName);

                    tvNameROut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setHighlightedOSMRoute(osmRoutId, button, fullLine_ll);
                        }
                    });
                    TextView tvDescriptionROut = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    tvDescriptionROut.setText(osmRoutDescrn);

                    tvDescriptionROut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setHighlightedOSMRoute(osmRoutId, button, fullLine_ll);
                        }
                    });
                    break;


                // User data is loaded fresh from the database by object_id on each redraw. The
                // cursor is closed right after the first row is read, and a missing row leaves
                // convertView in place.
                case UserData:
                    UserDatabaseHelper helper = UserDatabaseHelper.get(getActivity());
                    UserDatabaseHelper.UserDataCursor mUserDatadCursor = helper.queryUserData(mapObject.object_id);

                    // Move to the first item in the cursor
                    mUserDatadCursor.moveToFirst();

                    // If it is not after the last item in the cursor, get the object at the current cursor position
                    GCUserData userData = !mUserDatadCursor.isAfterLast() ? mUserDatadCursor.getUserData() : null;
                    mUserDatadCursor.close();

                    if (userData == null) {
                        break;
                    }

                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView iv2 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    int curColor = userData.getColor();
                    // Entity type 1 uses the marker's own icon on a transparent background. Type 2
                    // uses the track icon, and any other type the route icon, each tinted by its
                    // color code.
                    if (userData.getEntityType() == 1) {

                        iv2.setImageDrawable(GCMarker.getMarkerIcon(MarkerManager.get().getMarkerData(userData.getId())));
                        iv2.setBackgroundColor(Color.TRANSPARENT);
                    } else if (userData.getEntityType() == 2) {
                        iv2.setImageResource(R.drawable.trackforlist);
                        // Track color codes 1 to 7 map to red, yellow, green, blue, magenta, white
                        // and black. Any other code falls back to red.
                        switch (curColor) {
                            case 1:
                                curColor = Color.RED;
                                break;
                            case 2:
                                curColor = Color.YELLOW;
                                break;
                            case 3:
                                curColor = Color.GREEN;
                                break;
                            case 4:
                                curColor = Color.BLUE;
                                break;
                            case 5:
                                curColor = Color.MAGENTA;
                                break;
                            case 6:
                                curColor = Color.WHITE;
                                break;
                            case 7:
                                curColor = Color.BLACK;
                                break;
                            default:
                                curColor = Color.RED;
                                break;
                        }
                        iv2.setBackgroundColor(curColor);
                    } else {
                        iv2.setImageResource(R.drawable.routeforlist);

                        // Route codes use a different table: 4 is absent and falls to red, 5 is
                        // blue, 6 magenta, 7 white, 8 black, and 12 to 19 come from color
                        // resources. Code 5 is therefore magenta for a track but blue for a route.
                        switch (curColor) {
                            case 1:
                                curColor = Color.RED;
                                break;
                            case 2:
                                curColor = Color.YELLOW;
                                break;
                            case 3:
                                curColor = Color.GREEN;
                                break;
                            case 5:
                                curColor = Color.BLUE;
                                break;
                            case 6:
                                curColor = Color.MAGENTA;
                                break;
                            case 7:
                                curColor = Color.WHITE;
                                break;
                            case 8:
                                curColor = Color.BLACK;
                                break;
                            case 12:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.cyan);
                                break;
                            case 13:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.brown);
                                break;
                            case 14:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.burgundy);
                                break;

                            case 15:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.green_fluo);
                                break;

                            case 16:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.ochre);
                                break;

                            case 17:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.orange);
                                break;

                            case 18:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.purple);
                                break;

                            case 19:
                                curColor = ApplicationContextProvider.getContext().getColor(R.color.verdone);
                                break;

                            default:
                                curColor = Color.RED;
                                break;

                        }
                        iv2.setBackgroundColor(curColor);
                    }

                    ImageButton ib2 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ib2.setBackgroundColor(Color.WHITE);
                    // A final copy lets the anonymous listeners below capture the loaded record.
                    final GCUserData userdata = userData;
                    ib2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchUserDataInfo(userdata);
                        }
                    });

                    TextView tvName2 = (TextView) v.findViewById(R.id.textViewUserDataName);
                    tvName2.setText(userData.getName());
                    tvName2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchUserDataInfo(userdata);
                        }
                    });
                    TextView tvDescription2 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    tvDescription2.setText(userData.getDescription());

                    tvDescription2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchUserDataInfo(userdata);
                        }
                    });
                    break;

                    // The marker is fetched by object_id. Null leaves convertView; otherwise every
                    // part of the row opens the marker's info by its own id.
                    case ACObject:

                        final AC2MarkerData acMarkerData = AC2MarkerData.getACMarkerData(mapObject.object_id);


                        if (acMarkerData == null) {
                            break;
                        }

                        v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                        ImageView ivObject = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                        ivObject.setImageDrawable(acMarkerData.getMarkerIcon());
                        ivObject.setBackgroundColor(Color.TRANSPARENT);

                        ImageButton ibObject = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                        ibObject.setBackgroundColor(Color.WHITE);
                        ibObject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showACMarkerInfoById(acMarkerData.getId_());
                            }
                        });

                        TextView tvName3 = (TextView) v.findViewById(R.id.textViewUserDataName);
                        tvName3.setText(acMarkerData.getName());
                        tvName3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showACMarkerInfoById(acMarkerData.getId_());
                            }
                        });
                        TextView tvDescription3 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                        tvDescription3.setText(acMarkerData.getMarkerDescription());

                        tvDescription3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showACMarkerInfoById(acMarkerData.getId_());
                            }
                        });

                        break;

                    case WGObject:

                        // Same cursor pattern as user data: read the first row, close the cursor,
                        // and break on no match.
                        WGDatabaseHelper wgHelper = WGDatabaseHelper.get(getActivity());
                        WGDatabaseHelper.WGMarkerDataCursor mWGMarkerDataCursor = wgHelper.queryWGMarkerData(mapObject.object_id);

                        // Move to the first item in the cursor
                        mWGMarkerDataCursor.moveToFirst();

                        // If it is not after the last item in the cursor, get the object at the current cursor position
                        WGMarkerData wgMarkerData = !mWGMarkerDataCursor.isAfterLast() ? mWGMarkerDataCursor.getWGMarkerData() : null;
                        mWGMarkerDataCursor.close();

                        if (wgMarkerData == null) {
                            break;
                        }

                        v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                        ImageView ivObject2 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                        ivObject2.setImageDrawable(wgMarkerData.getWGMarkerIcon());
                        ivObject2.setBackgroundColor(Color.TRANSPARENT);

                        ImageButton ibObject2 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                        ibObject2.setBackgroundColor(Color.WHITE);
                        final WGMarkerData wgData = wgMarkerData;
                        ibObject2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWGMarkerInfoById(wgData.getId_());
                            }
                        });

                        TextView tvName4 = (TextView) v.findViewById(R.id.textViewUserDataName);
                        tvName4.setText(wgData.getName());
                        tvName4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWGMarkerInfoById(wgData.getId_());
                            }
                        });
                        TextView tvDescription4 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                        // The second line shows the marker's type field as text, not a free
                        // description.
                        tvDescription4.setText(wgData.getStringForField(WGMarkerData.WGMarkerField.type));

                        tvDescription4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWGMarkerInfoById(wgData.getId_());
                            }
                        });

                        break;

                    case TCObject:

                        // A null TCManager or an unknown station id both leave convertView in
                        // place of this row.
                        if (TCManager.get() == null) {
                            break;
                        }
                        final TCStationData tcStationData = TCManager.get().findTCStationDataByID(mapObject.object_id);

                        if (tcStationData == null) {
                            break;
                        }

                        v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                        ImageView ivObject3 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                        ivObject3.setImageDrawable(TCStationMarker.getTCMarkerIcon(tcStationData, true));
                        ivObject3.setBackgroundColor(Color.TRANSPARENT);

                        ImageButton ibObject3 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                        ibObject3.setBackgroundColor(Color.WHITE);
                        ibObject3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTideInfo(tcStationData);
                            }
                        });

                        TextView tvName5 = (TextView) v.findViewById(R.id.textViewUserDataName);
                        tvName5.setText(tcStationData.getName());
                        tvName5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTideInfo(tcStationData);
                            }
                        });
                        TextView tvDescription5 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                        // The second line is the manager's text for the station's current
                        // prediction.
                        tvDescription5.setText(TCManager.get().getTideString(tcStationData.getStationData().prediction));

                        tvDescription5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTideInfo(tcStationData);
                            }
                        });
                        break;

                case AISObject:
                    // object_id is narrowed to int, so only its low 32 bits are used to look up
                    // the target.
                    int targetUserId = (int)mapObject.object_id;
                    final AISTarget target = AISManager.get().getTarget(targetUserId);

                    if (target == null) {
                        break;
                    }

                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView ivObject4 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    ivObject4.setImageDrawable(target.realIcon());
                    ivObject4.setBackgroundColor(Color.TRANSPARENT);

                    ImageButton ibObject4 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ibObject4.setBackgroundColor(Color.WHITE);
                    ibObject4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAISInfo(target);
                        }
                    });

                    TextView tvName6 = (TextView) v.findViewById(R.id.textViewUserDataName);
                    tvName6.setText(target.getNameMarker());
                    tvName6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAISInfo(target);
                        }
                    });
                    TextView tvDescription6 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    tvDescription6.setText(target.getDescriptionMarker());

                    tvDescription6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAISInfo(target);
                        }
                    });
                    break;

                case FriendObject:
                    String friendName = mapObject.name;
                    // Friends are looked up by the object's name, not by object_id. A name with no
                    // match leaves convertView.
                    final Friend fr= FriendsManager.get().getFriend(friendName);

                    if (fr == null) {
                        break;
                    }

                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView ivObject5 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    Drawable dra = fr.realIcon();
                    // When the friend needs a special annotation, its avatar is merged with the
                    // extra info icon into one drawable.
                    if (fr.needSpecialAvatarAnnotation()) {
                        ivObject5.setImageDrawable(PictureUtility.getDrawableByCombiningWithDrawable(dra, fr.specialInfoIcon()));
                    } else {
                        ivObject5.setImageDrawable(dra);
                    }
                    ivObject5.setBackgroundColor(Color.TRANSPARENT);

                    ImageButton ibObject5 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ibObject5.setBackgroundColor(Color.WHITE);
                    ibObject5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFriendInfo(fr);
                        }
                    });

                    TextView tvName7 = (TextView) v.findViewById(R.id.textViewUserDataName);
                    tvName7.setText(fr.getNameMarker());
                    tvName7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFriendInfo(fr);
                        }
                    });
                    TextView tvDescription7 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    tvDescription7.setText(fr.getDescriptionMarker());

                    tvDescription7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFriendInfo(fr);
                        }
                    });
                    break;

                case Sail250TallShip:
                    String tsName = mapObject.name;
                    // Tall ships, like friends, are found by name, and the avatar gets the same
                    // optional overlay.
                    final Sail250TallShip ts= Sail250TallShipsManager.get().getTallShip(tsName);

                    if (ts == null) {
                        break;
                    }

                    v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView ivObject6 = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    Drawable drsail250 = ts.realIcon();
                    if (ts.needSpecialAvatarAnnotation()) {
                        ivObject6.setImageDrawable(PictureUtility.getDrawableByCombiningWithDrawable(drsail250, ts.specialInfoIcon()));
                    } else {
                        ivObject6.setImageDrawable(drsail250);
                    }
                    ivObject6.setBackgroundColor(Color.TRANSPARENT);

                    ImageButton ibObject6 = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ibObject6.setBackgroundColor(Color.WHITE);
                    ibObject6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTallShipInfo(ts);
                        }
                    });

                    TextView tvName8 = (TextView) v.findViewById(R.id.textViewUserDataName);
                    tvName8.setText(ts.getNameMarker());
                    tvName8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTallShipInfo(ts);
                        }
                    });
                    TextView tvDescription8 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    tvDescription8.setText(ts.getDescriptionMarker());

                    tvDescription8.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTallShipInfo(ts);
                        }
                    });
                    break;

                // Coordinate rows have no icon. The second line is the coordinate formatted per
                // the user's preference, and every tap opens the coordinates screen.
                case Coordinate:
                    v =getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

                    ImageView ivCoords = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
                    ivCoords.setVisibility(View.GONE);

                    TextView tvName15 = (TextView) v.findViewById(R.id.textViewUserDataName);
                    String coordsName = mapObject.name ;
                    tvName15.setText(coordsName);
                    tvName15.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCoordinates(mapObject);
                        }
                    });

                    TextView tvDescription15 = (TextView) v.findViewById(R.id.textViewUserDataDescription);
                    String curentCoordsString = Utility.preferencesCoordinateStamp(mapObject.coord.getLatitude(), mapObject.coord.getLongitude());
                    // The UTM conversion always runs, but its text is shown only for the app type
                    // tested below.
                    myGeometryMath.Deg2UTM curUTMPosition = new myGeometryMath.Deg2UTM(mapObject.coord.getLatitude(), mapObject.coord.getLongitude());
                    String curentUTMPositionString = Utility.formatUTMCoordinate(curUTMPosition.Northing, curUTMPosition.Easting, curUTMPosition.Zone, curUTMPosition.Letter);

                    if ( MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                        // For that app type the line joins both forms with a dash,
                        // "preferred-UTM", in black text; other app types show only the preferred
                        // form.
                        String shortCoord = curentCoordsString + "-" + curentUTMPositionString;
                        tvDescription15.setText(shortCoord);
                        tvDescription15.setTextColor(Color.BLACK);

                        tvDescription15.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCoordinates(mapObject);
                            }
                        });
                    }
                    else {
                        String shortCoord = curentCoordsString;
                        tvDescription15.setText(shortCoord);

                        tvDescription15.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCoordinates(mapObject);
                            }
                        });
                    }

                    ImageButton ibCoords = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                    ibCoords.setBackgroundColor(Color.WHITE);
                    ibCoords.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCoordinates(mapObject);
                        }
                    });
                    break;

                case WeatherInfo:

                // The weather row reads only the static fields filled by WeatherLoader, so it
                // shows whatever state the load has reached at this redraw.
                v = getActivity().getLayoutInflater().
                        inflate(R.layout.weather_objectlist_element, parent, false);

                LinearLayout ll_td = (LinearLayout) v.findViewById(R.id.ll_re_weather_temerature);
                LinearLayout ll_wind = (LinearLayout) v.findViewById(R.id.ll_re_weatherwind);
                LinearLayout ll_weatherdescr = (LinearLayout) v.findViewById(R.id.ll_re_weather_description);
                ImageView weatherIcon = (ImageView) v.findViewById(R.id.iv_re_weather_icon);
                ImageView weatherWindIcon = (ImageView) v.findViewById(R.id.iv_re_weather_wind);

                TextView weatherTemp_tv = (TextView) v.findViewById(R.id.tv_re_weather_temperature);
                TextView weatherDescr1_tv = (TextView) v.findViewById(R.id.tv_re_weather_description1);
                TextView weatherDescr2_tv = (TextView) v.findViewById(R.id.tv_re_weather_description2);
                TextView weatherWind_tv = (TextView) v.findViewById(R.id.tv_re_weather_wind);
                ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_re_weatheronprogress);

                // Until the loader supplies a description, a default text chosen by app type is
                // shown.
                if (mWeatherDescr != null) {
                    weatherDescr1_tv.setText(mWeatherDescr);
                } else {
                    if ( MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap") ) {
                        weatherDescr1_tv.setText(R.string.weather_data);
                    }
                    else {
                        weatherDescr1_tv.setText(R.string.weather_info);
                    }
                }
                // A downloaded icon replaces the progress bar. mWeatherImageName is set before the
                // download in the loader, so it is non-null whenever the bitmap is.
                if (mWeatherBitmap != null) {

                    weatherIcon.setImageBitmap(mWeatherBitmap);
                    weatherIcon.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);

                    // the character before the extension tells night ("n") icons apart
                    String surv = mWeatherImageName.substring(mWeatherImageName.lastIndexOf(".")-1,mWeatherImageName.lastIndexOf("."));
                    // The character just before the last dot is tested; for "10n.png" it is "n".
                    // Both branches currently set the same colors.
                    if ( surv.equalsIgnoreCase("n")) {

                        weatherTemp_tv.setTextColor(Color.WHITE);
                        weatherWind_tv.setTextColor(Color.WHITE);
                        weatherDescr1_tv.setTextColor(Color.WHITE);
                        weatherDescr2_tv.setTextColor(Color.WHITE);

                    } else {
                        weatherTemp_tv.setTextColor(Color.WHITE);
                        weatherWind_tv.setTextColor(Color.WHITE);
                        weatherDescr1_tv.setTextColor(Color.WHITE);
                        weatherDescr2_tv.setTextColor(Color.WHITE);
                    }

                }
                else if ( mWeatherFinishedLoading ) {
                    // The load ended without an icon, so the bundled weather icon for the app type
                    // is shown and the spinner hidden.
                    if ( MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap") ) {
                        weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.weather, null));
                    }
                    else {
                        weatherIcon.setImageDrawable(getResources().getDrawable(R.drawable.weather_terra, null));
                    }
                    weatherIcon.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    // Still loading: the icon slot is hidden and the progress bar shown until
                    // onLoadFinished triggers a redraw.
                    weatherIcon.setVisibility(View.INVISIBLE);
                    pb.setVisibility(View.VISIBLE);
                }
                // Temperature text appears only after the loader replaced the -9999 sentinel.
                if (mWeatherTemperature != -9999) {
                    weatherTemp_tv.setText(Utility.temperatureString(mWeatherTemperature));
                    weatherTemp_tv.setVisibility(View.VISIBLE);
                } else {
                    weatherTemp_tv.setVisibility(View.INVISIBLE);
                }
                // Wind needs both values. The wind icon for the speed is rotated by the direction
                // in degrees, and the second description line names the wind strength.
                if (mWeatherWindSpeed != -1 && mWeatherWindDirection != Float.MAX_VALUE) {
                    weatherWind_tv.setText(Utility.speedString((float) mWeatherWindSpeed));
                    weatherWind_tv.setVisibility(View.VISIBLE);
                    // The cast requires WeatherManager to return a BitmapDrawable for wind icons,
                    // because its bitmap is what gets rotated.
                    weatherWindIcon.setImageBitmap(PictureUtility.rotateBitmap(((BitmapDrawable) WeatherManager.get().getWeatherIcon(WeatherManager.WeatherType.WeatherWinds, mWeatherWindSpeed)).getBitmap(), (float) mWeatherWindDirection));
                    weatherWindIcon.setVisibility(View.VISIBLE);
                    weatherDescr2_tv.setText(WeatherManager.get().getWeatherDescription(WeatherManager.WeatherType.WeatherWinds, (float) mWeatherWindSpeed));
                    weatherDescr2_tv.setVisibility(View.VISIBLE);
                } else {
                    weatherWind_tv.setVisibility(View.GONE);
                    weatherWindIcon.setVisibility(View.INVISIBLE);
                    weatherDescr2_tv.setText("");
                    weatherDescr2_tv.setVisibility(View.INVISIBLE);
                }

                // Only the info button opens weather; the rest of the row has no tap action.
                ImageButton weatherButton = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
                weatherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWeather(mapObject);
                    }
                });

            break;
                case WeatherBuoy:

            // Buoy rows use a fixed buoy icon. Their description is rendered as HTML.
            v = getActivity().getLayoutInflater().inflate(R.layout.userdata_list_element, parent, false);

            ImageView ivBuoy = (ImageView) v.findViewById(R.id.imageButtonUserDataIcon);
            ivBuoy.setImageDrawable(getResources().getDrawable(R.drawable.noaabuoy0, null));
            ivBuoy.setBackgroundColor(Color.TRANSPARENT);

            ImageButton ibBuoy = (ImageButton) v.findViewById(R.id.imageButtonUserDataInfo);
            ibBuoy.setBackgroundColor(Color.WHITE);
            ibBuoy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWeatherBuoysInfo(mapObject);
                }
            });

            TextView tvNameBuoy = (TextView) v.findViewById(R.id.textViewUserDataName);
            tvNameBuoy.setText(mapObject.name);
            tvNameBuoy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWeatherBuoysInfo(mapObject);
                }
            });
            TextView tvDescriptionBuoy = (TextView) v.findViewById(R.id.textViewUserDataDescription);
            tvDescriptionBuoy.setText(Html.fromHtml(mapObject.description));
            // LinkMovementMethod makes links inside the HTML description tappable. Other taps on
            // the text still open the buoy screen.
            tvDescriptionBuoy.setMovementMethod(LinkMovementMethod.getInstance());

            tvDescriptionBuoy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWeatherBuoysInfo(mapObject);
                }
            });
            break;

                // Unhandled types return the unchanged convertView.
                default:
                    break;
            }

            return v;


        }
    }

    private class WeatherLoaderCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            // The loader captures mWeatherPoint when it is created, so onViewCreated must set the
            // point before initLoader or restartLoader.
            return new WeatherLoader(getContext(), mWeatherPoint);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject weatherINfo) {
            // Set even for a null result, so the row stops spinning and shows the fallback icon.
            mWeatherFinishedLoading = true;
            if (weatherINfo != null) {
                // A null result keeps any earlier weather info, so showWeather can still open with
                // it.
                mWeatherInfo = weatherINfo;
            }

            // The redraw makes getView re-read the static fields the loader wrote in the
            // background.
            adapter.notifyDataSetChanged();
        }


        /**
         * Nothing is held from the loader's data, so there is nothing to release on reset.
         */
        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    }

    /**
     * Static, so the background load holds no reference to the fragment. Its results reach the
     * outer class through the static weather fields and the returned JSON.
     */
    private static class WeatherLoader extends DataLoader<JSONObject> {

        myGeoPoint theWeatherPoint;
        String theSearchText;
        private HashSet<Integer> seletctedInterestsFilters;

        public WeatherLoader(Context context, myGeoPoint weatherPoint) {
            super(context);
            theWeatherPoint = weatherPoint;
        }

        @Override
        public JSONObject loadInBackground() {
            // Starts as an empty object, so a missing WeatherManager delivers a non-null result.
            // showWeather then finds no div text and opens the weather screen with just the point.
            JSONObject weatherInfo = new JSONObject();
            if ( WeatherManager.get() != null) {

                // May return null. Null is then returned unchanged and the callback keeps the
                // previous mWeatherInfo.
                weatherInfo = WeatherManager.get().getWeatherAtCoord(theWeatherPoint, 0, null);
                if (weatherInfo != null) {
                    // optString gives an empty string for missing keys, so the empty checks below
                    // mean "field absent".
                    String descr = weatherInfo.optString("weadesc");
                    String iconPath = weatherInfo.optString("iconsrc");

                    if (!descr.equals("")) {
                        mWeatherDescr = descr;
                    }
                    if (!iconPath.equals("")) {

                        try {
                            // The file name is the part after the last slash, e.g. "a/b/10d.png"
                            // gives "10d.png". It is set before the download, so it stays set even
                            // if the download fails.
                            mWeatherImageName = iconPath.substring(iconPath.lastIndexOf("/") + 1);
                            // The icon is downloaded on the loader's background thread, and
                            // try-with-resources closes the stream. A null decode result keeps the
                            // previous bitmap, which onCreate cleared.
                            try (InputStream iconStream = new URL(iconPath).openStream()) {
                                Bitmap bitMap = BitmapFactory.decodeStream(iconStream);
                                if (bitMap != null) {
                                    mWeatherBitmap = bitMap;
                                }
                            }
                        } catch (Exception e) {
                            // Any download or decode failure is only logged, and the row then
                            // falls back to the bundled icon.
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }

                    }

                    // optDouble returns the fallback when the key is missing or not numeric, and
                    // the fallbacks equal the fields' sentinels. Comparing the boxed Double with a
                    // double literal unboxes it, so this is a numeric test.
                    Double temperature = weatherInfo.optDouble("temp", -9999.0);
                    if (temperature != -9999.0) {
                        mWeatherTemperature = temperature;
                    }
                    Double windSpeed = weatherInfo.optDouble("wspd", -1.0);
                    if (windSpeed != -1) {
                        mWeatherWindSpeed = windSpeed;
                    }
                    // Float.MAX_VALUE is widened to double both here and in the field, so an
                    // absent direction compares equal and the field keeps its sentinel.
                    Double windDirection = weatherInfo.optDouble("wdir", Float.MAX_VALUE);
                    if (windDirection != Float.MAX_VALUE) {
                        mWeatherWindDirection = windDirection;
                    }

                    Log.d(TAG, descr + iconPath);
                }

            }
            // Returned to onLoadFinished on the main thread; the static fields have already been
            // written by then.
            return weatherInfo;
        }
    }

}
