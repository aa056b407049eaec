package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.LakesMapsDatabaseHelper;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataListFragment extends Fragment implements MobileAppConstants {

    private FrameLayout mFramePage;
    private TextView search;
    private TextView show;


    private boolean editMode=false;
    private ArrayList<QuickSearch> mDataList=new ArrayList<>();

    private String mExportedFilePath;
    private String mExportedFileName;

    private UserDatabaseHelper.UserDataCursor mCursor;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }

    private void launchMarkerCoordinates() {
        //Launch fragment for searching by coordinates
        Bundle args = new Bundle();

        args.putInt("title", R.string.search_coordinate);
        args.putBoolean("name", false);

        mFramePage.setVisibility(View.VISIBLE);
        FragmentManager fm = getActivity()
                .getSupportFragmentManager();
        Fragment fragment = new MarkerCoordinatesFragment();
        fragment.setArguments(args);
        // Adding to the back stack lets the back button remove the coordinates fragment. The frame
        // is made visible first so the fragment has room to show.
        fm.beginTransaction().add(R.id.fm_coordinate, fragment)
                .addToBackStack("Coordinates").commit();
    }

    /**
     * server_response keeps its null default unless the response code is HTTP_OK and the body is
     * read.
     */
    public static class GetGeoInfo extends AsyncTask<String, Void, String> {
        String server_response;

        @Override
        protected String doInBackground(String... params) {

            URL url;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    server_response = readStream(urlConnection.getInputStream());
                    Log.v("jsonFROMgeoSERVER", server_response);

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return server_response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Response", "" + server_response);

        }
    }

    /**
     * Appends one row per entry of the "geonames" array to quickArray. A missing key or bad value
     * in any entry ends the loop inside the catch, so rows added before it stay in the list.
     */
    public static void geoDataResult(String string, myGeoPoint source, ArrayList<QuickSearch> quickArray) throws JSONException {
        try {
            JSONObject rootJSON = new JSONObject(string);
            JSONArray ja = rootJSON.getJSONArray("geonames");

            int len = ja.length();
            for (int i=0;i<len;i++){
                QuickSearch tmpQS = new QuickSearch();
                JSONObject jobj = ja.getJSONObject(i);

                String name = jobj.getString("toponymName");
                String adminName = jobj.getString("adminName1");
                String country = jobj.getString("countryName");
                myGeoPoint markerCoord = new myGeoPoint(jobj.getDouble("lat"),jobj.getDouble("lng"));

                tmpQS.setObjectType(-1);
                tmpQS.setName(name);
                tmpQS.setDistance(source.distanceTo(markerCoord));
                // Example: a source 12 km away in Ontario, Canada gives "<distanceString> |
                // Ontario - Canada".
                tmpQS.setDescription(Utility.distanceString(tmpQS.getDistance(),false)+" | "+adminName + " - "+country);
                tmpQS.setColor(0);
                tmpQS.setID(-1L);
                // This later call decides the stored type, so geo results carry type 8 and lake
                // results carry type 9.
                tmpQS.setObjectType(8);
                tmpQS.setCoordinate(markerCoord);
                quickArray.add(tmpQS);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Walks the whole cursor from the first row and closes it after the last row. An exception
     * stops the walk, and the rows already added stay in quickArray.
     */
    public static void lakeDataResult(LakesMapsDatabaseHelper.LakeMapInfoCursor cur, ArrayList<QuickSearch> quickArray, myGeoPoint source) {
        try {

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                LakesMapsDatabaseHelper.LakeMapInfo lakeMapInfo = cur.getLakeMapInfo();

                String name = lakeMapInfo.getName();
                String adminName = lakeMapInfo.getCounty();
                String stateName = lakeMapInfo.getState();

                StringBuilder sb = new StringBuilder();

                // The suffix is "County - State" when both are present, and just the state when
                // the county is null. When both are null it is empty, which leaves "<distance> |
                // ".
                if (adminName != null) {
                    sb.append(adminName);

                    if (stateName != null) {
                        sb.append(" - ");
                        sb.append(stateName);
                    }
                } else if (stateName != null) {
                    sb.append(stateName);
                } else
                    sb.append("");

                myGeoPoint markerCoord = new myGeoPoint(lakeMapInfo.getLatitude(), lakeMapInfo.getLongitude());

                QuickSearch tmpQS = new QuickSearch();
                tmpQS.setName(name);
                tmpQS.setDistance(source.distanceTo(markerCoord));
                tmpQS.setCoordinate(markerCoord);
                tmpQS.setDescription(Utility.distanceString(tmpQS.getDistance(), false) + " | " + sb.toString());
                tmpQS.setColor(0);
                tmpQS.setID(-1L);
                tmpQS.setObjectType(9);
                quickArray.add(tmpQS);

                cur.moveToNext();
            }
            cur.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMapFromGeoSearch (QuickSearch mQuickSearchItem){
        //show geolocated item on the map
        MarkerManager.get(getActivity(),null).centerGeo(mQuickSearchItem.getCoordinate());

        //update markers on the map
        myGeoPoint mSearchPoint=mQuickSearchItem.getCoordinate();
        Intent i = new Intent("Gec_Event_GeoSearch");
        i.putExtra("Gec_Message_GeoInfo",mQuickSearchItem.getName());
        i.putExtra("Gec_Message_GeoInfo_Coordinates", (Serializable) mSearchPoint);
        // Only types 17 to 23 carry a MapObject extra. Receivers of other types get just the name
        // and the coordinates.
        if (mQuickSearchItem.getType()==17||mQuickSearchItem.getType()==19||mQuickSearchItem.getType()==21||mQuickSearchItem.getType()==18||mQuickSearchItem.getType()==20||mQuickSearchItem.getType()==22||mQuickSearchItem.getType()==23) {
            MapObject taskMapLNM = new MapObject(mQuickSearchItem.getName(), mQuickSearchItem.getDescription(), null, null, 0.0);
            if (mQuickSearchItem.getType()==17) {
                taskMapLNM.type = MapObject.MapObjectType.USCGLNM;
            }else if (mQuickSearchItem.getType()==18) {
                taskMapLNM.type = MapObject.MapObjectType.CCGwarning;
            }else if (mQuickSearchItem.getType()==19) {
                taskMapLNM.type = MapObject.MapObjectType.FRCGLocal;
            }else if (mQuickSearchItem.getType()==20) {
                taskMapLNM.type = MapObject.MapObjectType.FRRegLocal;
            }else if (mQuickSearchItem.getType()==21) {
                taskMapLNM.type = MapObject.MapObjectType.DKCGLocal;
            }else if (mQuickSearchItem.getType()==22) {
                taskMapLNM.type = MapObject.MapObjectType.AUSCGLocal;
            }else if (mQuickSearchItem.getType()==23) {
                taskMapLNM.type = MapObject.MapObjectType.Sail250Local;
            }

            // The color is passed as its decimal string in the additional field.
            taskMapLNM.additional=String.valueOf(mQuickSearchItem.getColor());
            taskMapLNM.setAdditionalInfo(mQuickSearchItem.getAdditionalInfo());
            i.putExtra("Gec_Message_GeoInfo_MapObject", taskMapLNM);}

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        sendActionMapCentered();
    }

    public void showPOISonMap (QuickSearch mQuickSearchItem){
        //show the selected POI on the map
        Intent i = new Intent("Gec_Event_POISSearch");
        i.putExtra(String.valueOf("Gec_Message_PoisType"),mQuickSearchItem.getType());
        i.putExtra(String.valueOf("Gec_Message_PoisID"), mQuickSearchItem.getID());

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        sendActionMapCentered();
    }

    /**
     * Entity type 1 is a marker, 2 a track and 3 a route. Any other type centers nothing and sends
     * no broadcast.
     */
    public void showOnMapUserDataInfo (long id) {
        //center object (marker/track/route) on the map
        int type;
        GCUserData mData = userdataFromId(id);

        type = mData.getEntityType();
        switch (type) {
            case 1:
                MarkerManager.get().centerMarkerById(mData.getId());
                sendActionMapCentered();
                break;
            case 2:
                TrackManager.get().centerTrackById(mData.getId());
                sendActionMapCentered();

                break;
            case 3:
                RouteManager.get().centerRouteById(mData.getId());
                sendActionMapCentered();
                break;
        }
    }

    public void sendActionMapCentered(){
        Intent i = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);


    }

    /**
     * When the id has no user data, the image keeps its current visibility.
     */
    public void updateIcon(long l,ImageView img){
        GCUserData mData = userdataFromId(l);

        if (mData != null) {
            if (mData.isVisible()){
                img.setVisibility(View.VISIBLE);
            }else img.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * position must be a valid index into mDataList.
     */
    public void updateDataShow(long l, int position) {
        //toggle show the object (marker/track/route) into the map

        GCUserData mData = userdataFromId(l);
        if (mData != null) {
            // In edit mode the stored visibility is not touched. The row's shown flag below is
            // still toggled and the cursor still re-queried.
            if (!editMode) {
                if (mData.isVisible()) {
                    mData.setIsVisible(false);
                } else mData.setIsVisible(true);
                // The new flag is copied onto the matching marker, track or route and saved
                // through its manager. If that object can't be found, only the user-data flag
                // changes.
                if (mData.getEntityType() == 1) {
                    GCMarkerData marker = MarkerManager.get().getMarkerData(mData.getId());
                    if (marker != null) {
                        marker.setIsVisible(mData.isVisible());
                        MarkerManager.get().updateMarker(marker);
                    }

                }else if (mData.getEntityType() ==2) {
                    Track track = TrackManager.get().getTrack(mData.getId());
                    if (track != null) {
                        track.setIsVisible(mData.isVisible());
                        TrackManager.get().updateTrack(track);
                    }
                }else if (mData.getEntityType() == 3) {
                        GCRoute mRoute=RouteManager.get().findRouteByID(mData.getId());
                        RouteData route=null;
                        if(mRoute!=null) route=mRoute.getRouteData();
                    if (route != null) {
                        route.setIsVisible(mData.isVisible());
                        RouteManager.get().updateRouteData(route);
                    }
                    }
                }
            }
        QuickSearch mQs=mDataList.get(position);
        mQs.setShowed(!mQs.getShowed());
        //refresh the checked/unchecked

        mCursor.close();

        mCursor = UserDatabaseHelper.get(getContext())
                .queryUserDatas();
        }
    public void launchUserDataInfo (long id) {
        GCUserData mData = userdataFromId(id);

        if (mData!=null) {
            int type = mData.getEntityType();
            switch (type) {
                case 1:
                    MarkerManager.get().showMarkerInfoById(mData.getId(), true);
                    break;
                case 2:
                    Track my_track = TrackManager.get().getTrack(mData.getId());
                    // Tracks with getIsTour()==1 open the itinerary view instead of the track
                    // info.
                    if (my_track.getIsTour()==1) {
                        TrackManager.get().ShowTrackItineraryById(mData.getId(), null, true);

                    } else {
                        TrackManager.get().ShowTrackInfoById(mData.getId(), null, true);
                    }
                    break;

                case 3:
                    RouteManager.get().showRouteInfoById(mData.getId(), null, true);
                    break;

            }
        }
    }

    /**
     * Returns the raw JSON text, or null. geoDataResult turns that text into QuickSearch rows.
     */
    public static String worldwideSearch(String address) throws ExecutionException, InterruptedException {
        String urLs = "http://api.geonames.org/searchJSON?name=NOMECERCATO&maxRows=100&lang=LINGUARICERCA&searchLang=LINGUARICERCA&isNameRequired=true&style=FULL&username=YOUR_GEONAMES_USERNAME";

        // the searched name is encoded so that it cannot add query parameters
        String encodedAddress;
        try {
            encodedAddress = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedAddress = address;
        }
        // The placeholder is swapped for the encoded name before spaces are replaced. That way, if
        // encoding fails and the raw name is kept, its spaces still become %20.
        urLs = urLs.replace("NOMECERCATO", encodedAddress);
        urLs = urLs.replace(" ", "%20");
        // replace() swaps every occurrence, so both language parameters get the device language.
        urLs = urLs.replace("LINGUARICERCA", Locale.getDefault().getLanguage());
        GetGeoInfo get_geo_data = new UserDataListFragment.GetGeoInfo();
        get_geo_data.execute(urLs);
        // get() blocks the calling thread until the background request finishes. The result is
        // null when the server does not answer 200 or the request throws.
        String unformattedJSONString = get_geo_data.get();
        return unformattedJSONString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // The extras are checked in order, and the first true one is enough. A centered track,
         // marker or route closes the activity so the map is shown.
         if (data != null) {
             boolean trackIsCentered = data.getBooleanExtra("com.ixvimex.TrackInfo.trackIsCentered", false);

             if (!trackIsCentered) {
                 trackIsCentered = data.getBooleanExtra("com.ixvimex.MarkerInfo.MarkerIsCentered", false);
             }
             if (!trackIsCentered) {
                 trackIsCentered = data.getBooleanExtra("com.ixvimex.RouteInfo.RouteIsCentered", false);
             }

             if (trackIsCentered) {
                 getActivity().finish();
             }
         }
    }

    public void sentieriWebLaunch() {
        //finding itineraries
        int i, cnt = 0;

        // Counts tracks with getIsTour()==1 across all rows. The cursor ends up past the last row.
        mCursor.moveToFirst();
        for (i = 0; i < mCursor.getCount(); i++) {
            GCUserData mData = mCursor.getUserData();
            int type = mData.getEntityType();
            if (type == 2) {
                Track my_track = TrackManager.get().getTrack(mData.getId());
                if (my_track.getIsTour() == 1)
                    cnt++;
            }

            mCursor.moveToNext();
        }
        TrackManager.get().SentieriWebLaunch(cnt);
    }

    public String dataTabToString(int i) {
       //converts data tab ids to strings for bundle use
        if (i == 0)
            return "around";
        if (i == 1)
            return "userdata";
        if (i == 2)
            return "worldwide";
        if (i == 3)
            return "itineraries";
        // Any id other than 0 to 3 maps to "userdata", so a round trip is not exact for such ids.
        // For example, dataTabToInt(dataTabToString(7)) is 1.
        return "userdata";

    }

    public int dataTabToInt(String s) {
        //converts data tab strings  to int for bundle use
        if (s.equals("around"))
            return 0;
        if (s.equals("userdata"))
            return 1;
        if (s.equals("worldwide"))
            return 2;
        // Any unknown string, and also "itineraries", gives 3. A null string throws
        // NullPointerException.
        return 3;
    }

    public String objectTabToString(int i) {
        //convert object tab id to string for bundle use
        if (i == 0)
            return "all";
        if (i == 1)
            return "markers";
        if (i == 2)
            return "tracks";
        // Every id other than 0, 1 and 2 maps to "routes".
        return "routes";

    }

    public int objectTabToInt(String s) {
       //convert object tab string to integer for bundle use
        if (s.equals("all"))
            return 0;
        if (s.equals("markers"))
            return 1;
        if (s.equals("tracks"))
            return 2;
        // Unknown strings give 3, the same as "routes".
        return 3;

    }

    private static String readStream(InputStream is) {

        StringBuffer buffer = new StringBuffer();
        BufferedReader d = null;
        try {
            d=new BufferedReader(new InputStreamReader(is));

            String line;
            // Lines are joined without line breaks, which leaves JSON content unchanged. On an
            // IOException the text read so far is returned.
            while ((line = d.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (d != null) {
                try {
                    // Closing the reader also closes the wrapped stream.
                    d.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return buffer.toString();
    }

    private void exportForSharing(long l, int i) {
        final GCUserData userdata =userdataFromId(l);
        mExportedFileName = userdata.getName();
        // Reset before the dialog, so cancelling leaves the path empty.
        mExportedFilePath="";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setMessage(getResources().getString(R.string.share_format_alert))
                .setTitle(getResources().getString(R.string.share)+" "+mExportedFileName);
        // Markers and routes get a plain KMZ, GPX or cancel choice, and both formats are exported
        // with true as the last argument.
        if (userdata.getEntityType()!=2)
        {

            builder.setPositiveButton("KMZ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mExportedFilePath = exportObjectFile(userdata,"kml",true);
                    returnExportedDataToCaller();
                }
            });
            builder.setNeutralButton("GPX", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mExportedFilePath=exportObjectFile(userdata,"gpx",true);
                    returnExportedDataToCaller();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
        } else {
            final Track track=TrackManager.get().getTrack(userdata.getId());
            List<myGeoPoint> trackPoints = TrackManager.get().getPointsForTrack(track);
        // A track with no points or a null item list gets no buttons, and the dialog shows only
        // the message.
        if (trackPoints != null && trackPoints.size() > 0 && track.getListOfItems()!=null   ) {
            // For tour tracks (getIsTour() != 0) the kml export runs at once with false. The
            // dialog below is still shown, with no buttons.
            if (track.getIsTour()==0)   {
                builder.setPositiveButton(getContext().getString(R.string.share_format_GPX), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mExportedFilePath = exportObjectFile(userdata, "gpx", false);
                        returnExportedDataToCaller();
                    }
                });
                builder.setNeutralButton(getActivity().getString(R.string.share_format_KMZ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The photo question is asked only when the track has items. "Yes" exports
                        // with true and "No" exports with false.
                        if (track.getListOfItems().size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getActivity().getString(R.string.share_photo_alert))
                                    .setTitle(getActivity().getString(R.string.share_photo_alert_title));
                            builder.setPositiveButton(getActivity().getString(R.string.share_photo_alert_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mExportedFilePath = exportObjectFile(userdata, "kml", true);

                                    returnExportedDataToCaller();
                                }
                            });
                            builder.setNegativeButton(getContext().getString(R.string.share_photo_alert_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mExportedFilePath = exportObjectFile(userdata, "kml", false);

                                    returnExportedDataToCaller();
                                }
                            });

                            AlertDialog photoDialog = builder.create();
                            photoDialog.show();
                        } else {
                            mExportedFilePath = exportObjectFile(userdata, "kml", false);
                            returnExportedDataToCaller();
                        }

                    }
                });
                builder.setNegativeButton(getContext().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
            } else {
                mExportedFilePath = exportObjectFile(userdata, "kml", false);
                returnExportedDataToCaller();
            }
        }
        }
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
