package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.ac.AC2Manager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.share.SendToGECAccountActivity;
import com.ixvimex.smartrouting.EditingRouteFragment;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.ixvimex.tide.TCManager;
import com.ixvimex.weather.WeatherInfoFragment;
import com.ixvimex.wg.WGManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UserDataListFragment extends Fragment implements MobileAppConstants {

    /**
     * Static, so this flag is shared by every instance and outlives any one fragment.
     */
    public static Boolean mEditCallActivity = false;
    public static boolean mEditCaller = false;

    private UserDatabaseHelper.UserDataCursor mCursor;
    private ArrayList<Long> selectList = new ArrayList<Long>();
    private ArrayList<Long> onviewList = new ArrayList<Long>();

    private String selectAllLabel;
    private String unselectAllLabel;
    private TextView select;
    private String hideLabel;
    private String showLabel;
    private TextView show;

    myGeoPoint mMapCenter;

    private boolean allTurn = true;
    private boolean showTurn = true;

    private String mCaller;
    private String mExportedFileName;
    private String mExportedFilePath;


    /**
     * Entity type 1 exports the marker, 2 the track and 3 the route. Any other entity type, or a
     * file type other than "gpx" or "kml", returns "". createPackage is not passed on for routes.
     */
    private String exportObjectFile(GCUserData gcUserData, String fileType, boolean createPackage) {

        String exportedFileName="";

        if(fileType.equals("gpx")) {

            GpxManager gpxManager = new GpxManager(getContext());

            int entityType = gcUserData.getEntityType();

            if (entityType == 1) {

                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(gcUserData.getId());

                exportedFileName = gpxManager.createGPXforMarker(gcMarkerData);

                Log.d("USERDATA","Exported file: " + exportedFileName);

            } else if (entityType == 2) {

                exportedFileName = gpxManager.createGPXforTrack(gcUserData.getId());

            } else if (entityType == 3) {

                GCRoute route = RouteManager.get().findRouteByID(gcUserData.getId());

                exportedFileName = gpxManager.createGPXforRoute(route);

            }
        }else if(fileType.equals("kml")) {

            KmlManager kmlManager = new KmlManager(getContext());

            int entityType = gcUserData.getEntityType();

            if (entityType == 1) {

                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(gcUserData.getId());

                exportedFileName = kmlManager.createKMZforMarker(gcMarkerData,createPackage);

                Log.d("USERDATA","Exported file: " + exportedFileName);

            } else if (entityType == 2) {

                exportedFileName = kmlManager.createKMZforTrack(gcUserData.getId(),createPackage);

            } else if (entityType == 3) {

                GCRoute route = RouteManager.get().findRouteByID(gcUserData.getId());

                exportedFileName = kmlManager.createKMZforRoute(route);

            }

        }

        return exportedFileName;
    }

    private void returnExportedDataToCaller() {

        // Only a ChatActivity caller receives the exported file; any other caller leaves the
        // activity open.
        if(mCaller != null && mCaller.equalsIgnoreCase(("ChatActivity"))) {

            // An empty path finishes the calling activity without setting a result.
            if(!mExportedFilePath.equalsIgnoreCase("")) {

                Intent resultIntent = new Intent();

                resultIntent.putExtra("com.ixvimex.userdatalist.filetosharename", mExportedFileName);

                resultIntent.putExtra("com.ixvimex.userdatalist.filetosharepath", mExportedFilePath);

                getActivity().setResult(Activity.RESULT_OK, resultIntent);

            }

            getActivity().finish();

        }
    }

    private void shareMultipleObject() {



        // Selections above 3000 only show the limit dialog, and an empty selection shows nothing
        // at all.
        if(selectList.size()>3000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.attenzione)
                    .setTitle(R.string.export_number_limit);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();

            return;
        } else if (selectList.size()>0 && selectList.size()<=3000) {
            // The name is fixed once here, so the dialog title and whichever export button is
            // pressed share the same file name.
            final String archiveName = generateArchiveName();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(sharingString())
                    .setTitle(getResources().getString(R.string.share) + " " + archiveName);
            builder.setPositiveButton("KMZ", new DialogInterface.OnClickListener(){
                // in cazo di condiviosne sotto forma di file esportato come kmz
                public void onClick(DialogInterface dialog, int id) {

                    KmlManager kmlManager = new KmlManager(getContext());

                    try {
                        kmlManager.createKMZfromArray(selectList, mCursor, archiveName);
                    }
                    catch (Exception e) {
                        Log.e("PROVA", e.getMessage());
                    }

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();


                    // The path is rebuilt from archiveName, so it must stay in step with the name
                    // passed to createKMZfromArray. Because the exception above is only logged,
                    // this file is shared even if the export failed.
                    String exportedFileName = dirKMZTEMP+"/"+archiveName+".kmz";


                    // The authority string must equal the one declared for the FileProvider.
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // provider's configured paths.
                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext()
                                    .getPackageName() + ".com.ixvimex.mobileapp.provider", new File(exportedFileName));


                    fileUris.add(uri);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "my archive");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "sharing my archive");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUris);

                    sendIntent.setType("text/plain");
                    Intent genIntent = sendIntent.createChooser(sendIntent,getContext().getString(R.string.send_to));

                    Intent sendToGeCMenuIntent = new Intent(getContext(), SendToGECAccountActivity.class);
                    sendToGeCMenuIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUris);
                    List<Intent> initialIntents = new ArrayList<Intent>();
                    initialIntents.add(sendToGeCMenuIntent);
                    // EXTRA_INITIAL_INTENTS places SendToGECAccountActivity at the top of the
                    // chooser, next to the apps that accept ACTION_SEND_MULTIPLE.
                    genIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,initialIntents.toArray(new Parcelable[initialIntents.size()]));

                    getContext().startActivity(genIntent);

                }
            });
            builder.setNeutralButton("GPX", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    GpxManager gpxManager = new GpxManager(getContext());

                    try {
                        gpxManager.createGPXfromArray(selectList, mCursor, archiveName);
                    } catch (Exception e) {
                        Log.e("PROVA", e.getMessage());
                    }

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();


                    // Same directory as the KMZ export, with a .gpx extension; the same authority
                    // rule applies to the URI below.
                    String exportedFileName = dirKMZTEMP + "/" + archiveName + ".gpx";


                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getApplicationContext()
                                    .getPackageName() + ".com.ixvimex.mobileapp.provider", new File(exportedFileName));


                    fileUris.add(uri);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "my archive");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "sharing my archive");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

                    sendIntent.setType("text/plain");
                    Intent genIntent = sendIntent.createChooser(sendIntent, getContext().getString(R.string.send_to));

                    Intent sendToGeCMenuIntent = new Intent(getContext(), SendToGECAccountActivity.class);
                    sendToGeCMenuIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    List<Intent> initialIntents = new ArrayList<Intent>();
                    initialIntents.add(sendToGeCMenuIntent);
                    genIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[initialIntents.size()]));


                    getContext().startActivity(genIntent);
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    private String generateArchiveName() {


        Date now = new Date();


        int year=0,month=0,day=0,hour=0,minute=0,second=0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        year=calendar.get(Calendar.YEAR);
        month=(calendar.get(Calendar.MONTH)+1);
        day=calendar.get(Calendar.DAY_OF_MONTH);
        hour=calendar.get(Calendar.HOUR_OF_DAY);
        minute=calendar.get(Calendar.MINUTE);
        second=calendar.get(Calendar.SECOND);



        // Calendar.MONTH is zero-based, hence the +1 above. year-2000 keeps two digits only for
        // years 2000 to 2099. For example, day 5, month index 2 and 9 seconds are written as "05",
        // "03" and "09", and the time keeps its colons.
        String limitDateString = String.format("Archive_%02d_%02d_%02d_%02d:%02d:%02d",day,month,year-2000,hour,minute,second);


        return limitDateString;

    }
    private String sharingString() {

        String result="";

        // Exactly one object uses the singular string; zero or more than one use the plural.
        if(selectList.size()==1) {
            result = getContext().getString(R.string.share) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_single_object) + "?";
        } else {

            result = getContext().getString(R.string.share) + " " + String.valueOf(selectList.size()) + " " + getContext().getString(R.string.selected_multi_object) + "?";

        }

        return result;

    }

    /**
     * allTurn and showTurn record what the next tap on the buttons will do, and the labels name
     * that action. An empty on-view list leaves both the flags and the labels unchanged.
     */
    private void multiObjectCommandManager(){

        if(onviewList.size()>0) {

            if (allOnViewAreSelected()) {
                allTurn = false;
                select.setText(unselectAllLabel);
            } else {
                allTurn = true;
                select.setText(selectAllLabel);
            }
        }

        if(onviewList.size()>0) {
            if (allOnViewAreShowed()) {
                showTurn = false;
                show.setText(hideLabel);
            } else {
                showTurn = true;
                show.setText(showLabel);
            }
        }
    }

    /**
     * An empty on-view list counts as fully selected. contains() scans the whole selection, so the
     * cost grows with both list sizes.
     */
    private boolean allOnViewAreSelected(){

        for (int i=0;i<onviewList.size();i++){
            if(!selectList.contains(onviewList.get(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * Visibility is checked for every selected id, not for the on-view list, and an empty
     * selection counts as all shown.
     */
    private boolean allOnViewAreShowed() {
        if(selectList !=null ) {
            Iterator<Long> iter = selectList.iterator();
            while (iter.hasNext()) {
                if (!userdataFromId(iter.next()).isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }


    private void showACMarkerInfoById(long id) {
        AC2Manager.get().showACMarkerInfoById(id, true);
    }

    private double metersDistanceToUserData(GCUserData userData){

        if(userData.getEntityType()==1){

            double mDistance;
            try {
                GCMarkerData gcMarkerData = MarkerManager.get().getMarkerData(userData.getId());
                myGeoPoint position = new myGeoPoint(gcMarkerData.getLatitude(), gcMarkerData.getLongitude());
                mDistance =  position.distanceTo(mMapCenter);
            }
            catch (Exception e) {
                Log.v("UserDataListFragment", "markerData null");
                mDistance = -1;
            }
            // The cast truncates toward zero, so 12.9 metres becomes 12; a missing marker gives
            // -1.
            return (long)mDistance;
        } else if(userData.getEntityType()==2){

            int step=1;

            Track track = TrackManager.get().getTrack(userData.getId());

            UserDatabaseHelper.TrackPointCursor trackPointCursor = TrackManager.get().getPointsCursorForTrack(track);

            // Sampling stride over the track points: under 10 points every point is checked, 10 to
            // 20 every fifth, over 20 about four evenly spaced points. For example, 100 points
            // give a step of 25, so indices 0, 25, 50 and 75 are measured and the last point is
            // not.
            if(trackPointCursor.getCount() <10){
                step=1;
            } else if(trackPointCursor.getCount()>20){
                step = trackPointCursor.getCount()/4;
            } else {
                step =5;
            }

            // With an empty track the loop never runs, and casting Double.MAX_VALUE to long yields
            // Long.MAX_VALUE, so an empty track sorts as farthest.
            double distance = Double.MAX_VALUE;

            TrackPoint trackPoint;


            for(int i = 0; i < trackPointCursor.getCount(); i+=step) {

                if (i < trackPointCursor.getCount()) {
                    trackPointCursor.moveToPosition(i);
                } else {
                    trackPointCursor.moveToLast();
                }

                trackPoint = trackPointCursor.getTrackPoint();

                myGeoPoint point = new myGeoPoint(trackPoint.getLatitude(), trackPoint.getLongitude());

                double pointDistance = point.distanceTo(mMapCenter);

                if(pointDistance<distance){
                    distance=pointDistance;
                }


            }

            return (long)distance;

        } else if(userData.getEntityType()==3){

            GCRoute route = RouteManager.get().findRouteByID(userData.getId());

            // With zero stops the loop below does not run and 0 is returned. With two or more
            // stops the result is the smallest distance to any leg between consecutive stops, not
            // to the stops themselves.
            int numStops = route.getRouteStops().size();
            if(numStops ==1) {
                GCRouteStop stop = route.getRouteStops().get(0);

                return mMapCenter.distanceTo(stop.getToMeasurePosition());
            }else {
                double distance=0;
                for (int i = 0; i< (numStops -1); i++) {
                    GCRouteStop aStop = route.getRouteStops().get(i);
                    GCRouteStop bStop = route.getRouteStops().get(i + 1);
                    if(i==0){
                        distance =  Utility.distancePointToSegment(mMapCenter,aStop.getToMeasurePosition(),bStop.getToMeasurePosition());
                    }else {
                        double segmentDistance =  Utility.distancePointToSegment(mMapCenter,aStop.getToMeasurePosition(),bStop.getToMeasurePosition());
                        if(segmentDistance<distance){
                            distance=segmentDistance;
                        }
                    }
                }
                return distance;
            }
        }
        // Entity types other than 1, 2 and 3 report -1.
        return -1;
    }



    private void showTideInfo(long id) {
        TCManager.get().showTideInfoById(id, true);
    }


    private void showWGMarkerInfoById(long id) {
        WGManager.get().showWGMarkerInfoById(id, true);
    }

    public void showLNMInfo(String title) {

          Bundle args = new Bundle();
        args.putString("com.ixvimex.LNMInfo.info", title);
        MapActivity mapActivity = (MapActivity)MarkerManager.get().getMapActivity();
        mapActivity.startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, true, args,false);
    }

    public void showCCGInfo(QuickSearch q) {

        Bundle args = new Bundle();
       String body = "<br><b> " + q.getName() + " </b><br><br>"
                + q.getDescription()
                + "<br><br>";
        args.putString("com.ixvimex.LNMInfo.info", body);

        MapObject mapObject = new MapObject(q.getName(),q.getDescription(),null,null,0);

        // Types 17 to 23 map to a notice category; any other type keeps the type set by the
        // constructor.
        if (q.getType()==17) mapObject.type = MapObject.MapObjectType.USCGLNM;
        else if (q.getType()==18) mapObject.type = MapObject.MapObjectType.CCGwarning;
        else if (q.getType()==19) mapObject.type = MapObject.MapObjectType.FRCGLocal;
        else if (q.getType()==20) mapObject.type = MapObject.MapObjectType.FRRegLocal;
        else if (q.getType()==21) mapObject.type = MapObject.MapObjectType.DKCGLocal;
        else if (q.getType()==22) mapObject.type = MapObject.MapObjectType.AUSCGLocal;
        else if (q.getType()==23) mapObject.type = MapObject.MapObjectType.Sail250Local;

        // The colour travels as a string in the additional field.
        mapObject.additional=String.valueOf(q.getColor());


        mapObject.setAdditionalInfo(q.getAdditionalInfo());

        // The highlight broadcast goes out before the info activity starts, so the map can mark
        // the object while the details are open.
        sendHighlightedObjectEvent(mapObject);
        args.putSerializable("com.ixvimex.LNMInfo.mapObject", mapObject);

        MapActivity mapActivity = (MapActivity)MarkerManager.get().getMapActivity();
        mapActivity.startMyActivity(getContext(), LNMInfoActivity.class, LNMInfoFragment.class, false, args,false);


    }

    private void sendHighlightedObjectEvent(MapObject mapObject) {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("cgobject_higlighted");
        // You can also include some extra data.
        intent.putExtra("com.ixvimex.LNMInfo.mapObject", mapObject);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }


    public void showWeatherBuoysInfo(QuickSearch q) {


        // create MapObject

        MapObject mapObject = new MapObject(q.getName(),q.getDescription(),q.getJson()
                ,q.getCoordinate(),q.getDistance());

        mapObject.type = MapObject.MapObjectType.WeatherBuoy;


        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment weatherInfoFragment = new WeatherInfoFragment();

        String weatherBuoyID = mapObject.getWeatherBuoyID();
        Bundle args = new Bundle();
        args.putString("WEATHERBUOYID", weatherBuoyID);
        args.putSerializable("WEATHERBUOY", mapObject);
        weatherInfoFragment.setArguments(args);
        // add() rather than replace() keeps this list underneath, and back pops straight back to
        // it.
        fm.beginTransaction()
                 .add(R.id.fragmentContainer, weatherInfoFragment)
                .addToBackStack("WeatherInfo").commit();

    }



   private void openEditFragment() {

            // Both branches of mEditingviewOpen perform the same replacement; only
            // mEditCallActivity chooses between fragmentContainer and leftContainer.
            if (!MapFragment.mEditingviewOpen) {
                Log.v("AA","passo qui: "+mEditCallActivity);
                if (mEditCallActivity) {
                    FragmentManager editfm = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    editfm.beginTransaction()
                            .replace(R.id.fragmentContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.leftContainer, editFragment)
                            .addToBackStack("EditFragment").commit();
                }
            } else if (MapFragment.mEditingviewOpen) {
                Log.v("AA","passo qui2: "+mEditCallActivity);
                if (mEditCallActivity) {
                    FragmentManager editfm = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    editfm.beginTransaction()
                            .replace(R.id.fragmentContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment editFragment = new EditingRouteFragment();
                    fragmentManager.beginTransaction()
                            .replace(R.id.leftContainer, editFragment)
                            .addToBackStack("EditFragment").commit();

                }

            }


    }

    private void closeMyFragment(boolean mainMenuMode){

        // should remove the fragment
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // commit() is asynchronous, so the removal runs after this method returns.
        fm.beginTransaction()
                .remove(this)
                .commit();

        if (mainMenuMode) {

            getActivity().finish();

        } else {

            // When the list was opened from the editor, the back stack is left alone; the closed
            // event is broadcast in either case after any pop.
            if (!mEditCaller) {
                fm.popBackStack();
            }
            sendMainMenuClosedAction();
        }

    }

    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private boolean isTabSelectedForObjectType(int objType, int tab) {

        // && binds tighter than ||, so object type 0 matches every tab and types 1 to 3 match only
        // their own tab number.
        return objType == 0 ||
                objType == 1 && tab == 1 ||
                objType == 2 && tab == 2 ||
                objType == 3 && tab == 3;

    }


}
