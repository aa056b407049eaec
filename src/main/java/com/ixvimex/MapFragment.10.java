package com.ixvimex;
import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;
import com.ixvimex.support.Utility;
import com.ixvimex.widget.VerticalTextView;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Map screen fragment. Among other things it imports shared data (tracks, routes, markers
 * and itineraries) into the local database, shows the progress of imports and track
 * trimming, and keeps the scale readout up to date.
 */
public class MapFragment extends Fragment implements
        myIOrientationConsumer,
        ActivityCompat.OnRequestPermissionsResultCallback,
        ComponentCallbacks2,
        TouchEventListener,
        MobileAppConstants{

    private myMapView mMapView;

    // tracks, poi and routes
    private TrackManager mTrackManager;
    private MarkerManager mMarkerManager;
    private RouteManager mRouteManager;

    private UserDatabaseHelper.UserDataCursor mCursor;
    Map<String, ArrayList> toImportData;
    private int markerToImport, tracksToImport, routeToImport;
    private int markerImported, tracksImported, routeImported;

    // UI
    private Thread mInternalTaskImport;
    private ProgressBar mProgressTrack;
    private TextView mImportMessage;
    private TextView mImportTitle;
    private LinearLayout mImportLayout;

    /**
     * These are the points the map zooms to after an import. They are rebuilt on every
     * storeImportedData call.
     */
    private ArrayList<myGeoPoint> KeyGeoList;
    /**
     * Written by the import thread and read by the progress poll.
     */
    int importedPercentage;
    private ArrayList<String> mImportFilePaths;

    private void startImportProcess(Map<String, ArrayList> toImportData) {
        try {
            // Only the keys present are counted. Any object at all turns on the progress layout.
            if (toImportData.containsKey("marker")) {
                markerToImport = toImportData.get("marker").size();
            }
            if (toImportData.containsKey("track")) {
                tracksToImport = toImportData.get("track").size();
            }
            if (toImportData.containsKey("route")) {
                routeToImport = toImportData.get("route").size();
            }
            if (markerToImport + tracksToImport + routeToImport >= 1) {
                bigArchive = true;
            }
            // Must be true before initImportLayout starts polling, because the poll stops as soon
            // as it reads false.
            importInProgress = true;
            initImportLayout();
            startImportThread(toImportData);
        } catch (Exception e) {
            Log.e("FAIL_DURING_STORAGE", e.getMessage());
        }
    }

    /**
     * Deletes the given files, then every file under extractFolder. Folders stay, and delete
     * results are ignored.
     */
    private void clearUsedFile(ArrayList<String> paths){
        for(int i=0; i<paths.size();i++){
            File kmlFile = new File(paths.get(i));
            kmlFile.delete();
        }

        ArrayList<String> paths2 = MapFragment.allPathInAfolder(MobileAppConstants.dirSHARING+ "/extractFolder/");
        if(paths2!=null) {
            for (int c = 0; c < paths2.size(); c++) {
                File file = new File(paths2.get(c));
                file.delete();
            }

        }

    }

    public static ArrayList<String> allPathInAfolder(String folderPath){
        ArrayList<String> itineraryFiles = new ArrayList<>();
        // Drops the last character, so the path must end with a separator. For example,
        // ".../extractFolder/" becomes ".../extractFolder". An empty string throws
        // StringIndexOutOfBoundsException.
        folderPath =folderPath.substring(0,folderPath.length()-1);
        File directory = new File(folderPath);
        File[] files = directory.listFiles();
        if(files !=null) {
            for (int c = 0; c < files.length; c++) {
                if (files[c].isDirectory()) {
                    getFilesFromDir(files[c], itineraryFiles);
                } else {
                    // Any file whose path contains "__MACOSX" is skipped, including files inside
                    // such folders at any depth.
                    if (!files[c].getPath().contains("__MACOSX")) {
                        itineraryFiles.add(files[c].getPath());
                    }
                }
            }
        }
        return itineraryFiles;
    }

    public static void getFilesFromDir(File path, ArrayList<String> x) {
        File files[] = path.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    getFilesFromDir(file, x);
                } else {
                    if (!file.getPath().contains("__MACOSX")) {
                        x.add(file.getPath());
                    }
                }
            }
        }
    }

    /**
     * Returns {markers, tracks, routes, itineraries}. Type 1 is a marker. Type 2 is a track, split
     * by its tour flag. Any other type is counted as a route.
     */
    private int[] checkUserdataStored(){
        int markers=0,tracks=0,routes=0,itinerari=0;
        mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
        mCursor.moveToFirst();

        for(int i=0;i<mCursor.getCount();i++){
            GCUserData data=mCursor.getUserData();
            if(data.getEntityType()==1){//se è un marker
                markers++;
            }else if(data.getEntityType()==2){//se è un track/itinerary
                if(mTrackManager.getTrack(data.getId()).getIsTour()==0){
                    tracks++;
                }else{
                    itinerari++;
                }
            }else{
                routes++;
            }
            mCursor.moveToNext();
        }
        return new int[]{markers,tracks,routes,itinerari};
    }

    private void importItinerary(String unzipPath, String unzipName) throws JSONException, IOException {
        String jsonToSave = unzipName;

        // Keeps everything from the last "/", so this is the file name with a leading slash, such
        // as "/a.kmz". Only its last three characters choose the parser. A path without "/"
        // throws.
        String extension = unzipPath.substring(unzipPath.lastIndexOf("/"));

        toImportData = null;
        if (!extension.equals("")) {
            if ((extension.substring(extension.length() - 3).equals("kmz"))) {
                KmlManager kmlManager = new KmlManager(getActivity());
                toImportData = kmlManager.importDataFromKmz(unzipPath, extension);
                if(toImportData != null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.success_kmz), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_kmz), Toast.LENGTH_LONG).show();
                }
            } else if ((extension.substring(extension.length() - 3).equals("gpx"))) {
                GpxManager gpxManager = new GpxManager(getActivity());
                toImportData = gpxManager.importDataFromGpx(unzipPath, extension);
                if(toImportData != null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.success_gpx), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_gpx), Toast.LENGTH_LONG).show();
                }
            } else if((extension.substring(extension.length()-3).equals("kml"))){
                KmlManager kmlManager = new KmlManager(getActivity());
                toImportData = kmlManager.importDataFromKml(unzipPath, extension);
                if(toImportData == null){
                    Toast.makeText(getActivity().getApplicationContext(),getContext().getString(R.string.error_kml), Toast.LENGTH_LONG).show();
                }
            }
            // The cache file is deleted whichever parser ran and whether or not parsing succeeded.
            File d = new File(unzipPath);
            Log.d("PROVA","deleting cache file"+d.toString());
            d.delete();
        }

        jsonToSave=jsonToSave.toString();
        String itineraryName="";
        String descrizione="";

        //Creo un nuovo oggetto che corrisponda alla struttura dell'itinerario
        Map<String, ArrayList> data = new HashMap<String, ArrayList>();

        //leggo il nome del file json
        try {
            JSONArray jsonObject=new JSONArray(jsonToSave);
            itineraryName=jsonObject.getJSONObject(0).getString("name");

            //controllo se esiste un itinerario con lo stesso nome salvato
            UserDatabaseHelper.UserDataCursor cursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
            cursor.moveToFirst();

            //all'interno controllo che non esista già quell'itinerario con lo stesso nome
            for(int i=0;i<cursor.getCount();i++){
                GCUserData tmp=cursor.getUserData();
                // Once a name has matched, later rows are compared against the changed name. An
                // existing itinerary with the same name is deleted and replaced, keeping its
                // description. Any other object with that name makes the new itinerary take a "
                // 01" suffix.
                if(tmp.getName().equals(itineraryName)){
                    if(tmp.getEntityType()==2){//se è un track/itinerary
                        if(mTrackManager.getTrack(tmp.getId()).getIsTour()==1){
                            //se il track è un itinerario
                            checkTrack=mTrackManager.getTrack(tmp.getId());
                            descrizione=checkTrack.getDescription();
                            mTrackManager.deleteTrackById(checkTrack.getId());
                        }else{//aggiungo l'estensione al tracciato
                            itineraryName=itineraryName+" 01";
                        }
                    }else{//aggiungo l'estensione al tracciato
                        itineraryName=itineraryName+" 01";
                        descrizione="";
                    }
                }
                cursor.moveToNext();
            }

            // Only the first parsed track is stored, marked as a tour and carrying the JSON text.
            // Other parsed objects are not stored.
            Track itinerary = (Track)toImportData.get("track").get(0);
            itinerary.setName(itineraryName);
            itinerary.setIsTour(1);
            itinerary.setJsonstring(jsonToSave);

            if(descrizione.equals(""))
            itinerary.setDescription(getContext().getString(R.string.descrizione_default_itinerari));
            else
                itinerary.setDescription(descrizione);
            ArrayList al = new ArrayList();
            al.add(0,itinerary);

            data.put("track",al);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Runs storeImportedData on the calling thread, unlike startImportProcess. The zoom
            // that follows reads the KeyGeoList built by that call. If KeyGeoList is empty, the
            // box is all zeros.
            storeImportedData(data);
            calcoulateBoundingFromKeyPoints(true);
        }catch(Exception e){
            Log.e("PROVA",e.getMessage());
        }
    }

    /**
     * Markers come first, then tracks, then routes, joined with import_and. Itineraries are
     * reported only when the other three counts are zero. For example, 2 markers and 1 track give
     * found_objects + "2 " + markers + and + "1 " + track + import_message. If isLimit is set,
     * limit_message replaces import_message.
     */
    private String composeObjectsImportMessage(int markerToImport, int tracksToImport, int routeToImport, int itinerario, boolean isLimit){
        String messageReturned="";
        boolean messageCreationFailed = false;

        if(markerToImport>0){// poi+track
            messageReturned = String.format(getString(R.string.import_found_objects) + markerToImport+" ");

            if(markerToImport==1) {//poi+track
                messageReturned+=getString(R.string.import_marker);
            }else{//pois+track
                messageReturned+=getString(R.string.import_markers);
            }

            if(tracksToImport>0){
                messageReturned+=getString(R.string.import_and)+tracksToImport+" ";

                if(tracksToImport==1){//track
                    messageReturned+=getString(R.string.import_track);
                }else{//tracks
                    messageReturned+=getString(R.string.import_tracks);
                }
            }

            if(routeToImport>0){
                messageReturned+=getString(R.string.import_and)+routeToImport+" ";

                if(routeToImport==1){//route
                    messageReturned+=getString(R.string.import_route);
                }else{//route
                    messageReturned+=getString(R.string.import_routes);
                }
            }
        }else{//tracks+routes+ITINERARY
            if(tracksToImport>0){//track + route
                messageReturned = String.format(getString(R.string.import_found_objects) + tracksToImport+ " ");

                if(tracksToImport==1){//track
                    messageReturned+=getString(R.string.import_track);
                }else{//tracks
                    messageReturned+=getString(R.string.import_tracks);
                }

                if(routeToImport>0){
                    messageReturned+=getString(R.string.import_and)+routeToImport+" ";

                    if(routeToImport==1){//route
                        messageReturned+=getString(R.string.import_route);
                    }else{//routes
                        messageReturned+=getString(R.string.import_routes);
                    }
                }
            }else{//route+ITINERARY
                if(routeToImport>0){//route
                    messageReturned = String.format(getString(R.string.import_found_objects) + routeToImport+ " ");

                    if(routeToImport==1){//route
                        messageReturned+=getString(R.string.import_route);
                    }else{//routes
                        messageReturned+=getString(R.string.import_routes);
                    }
                }else {
                    if(itinerario>0){
                        messageReturned = String.format(getString(R.string.import_found_objects) + itinerario+ " ");

                        if(itinerario==1){//itinerario
                            messageReturned+=getString(R.string.import_itinerary);
                        }else{//itinerari
                            messageReturned+=getString(R.string.import_itineraries);
                        }
                    }else{
                        // No objects at all gives only the error text, plus limit_message if
                        // isLimit is set.
                        messageReturned= getString(R.string.import_error);
                        messageCreationFailed = true;
                    }
                }
            }
        }

        if(!messageCreationFailed && !isLimit)
            messageReturned+=getString(R.string.import_message);

        if(isLimit)//in caso di sforamento del limite
            messageReturned+=getString(R.string.limit_message);

        return messageReturned;
    }
    /**
     * This method takes the obtained data from file parsing and insert it into the database;
     * so when finished, all the user data saved in the archive are persistent.
     *
     * @param toImportData Is the struct containing all the user data (tracks, routes and markers)
     *                     saved in the archive.
     */
    private void storeImportedData(Map<String, ArrayList> toImportData) {

        // Tracks are stored first, so that with exactly one track its id exists when markers are
        // linked to it. UI work is posted with runOnUiThread because this method runs on the
        // import thread.
        long startCreationTime = Calendar.getInstance().getTimeInMillis();

        KeyGeoList = new ArrayList<myGeoPoint>();

        //inserisco i tracciati nel DB
        boolean singleStoredTrack = false;
        Track singleTrack = null;
        if (toImportData.containsKey("track")) {
            long startCreationTimeTracks = Calendar.getInstance().getTimeInMillis();

            if (toImportData.get("track").size() == 1) {
                singleStoredTrack = true;
            } else {
                singleStoredTrack = false;
            }

            //salvo ogni singolo tracciato
            for (int i = 0; i < toImportData.get("track").size(); i++) {
                singleTrack = (Track) toImportData.get("track").get(i);

                // This is the last point index. With no points it is -1, so no end point is added.
                int indexSave = singleTrack.getImportedTrackPoints().size() - 1;//indice del punto del tracciato da segnare come rilevante
                //cerco di modificare il nome del track se esiste già
                int cont = 1;
                String nameTrack = singleTrack.getName();

                // Tries the name, then name#1, name#2 and so on, up to name#999. The suffix is
                // always added to the saved base name, so "x#1" is followed by "x#2", not "x#1#2".
                // After 999 tries the last name tried is inserted without another check.
                while (true && cont < 1000) {
                    UserDatabaseHelper.TrackCursor cursorTrack =
                            UserDatabaseHelper.get(getActivity()).queryTrackByName(singleTrack.getName());
                    if (cursorTrack.getCount() <= 0) {
                        cursorTrack.close();
                        break;
                    }

                    //aggiungo un valore "#n" al nome
                    singleTrack.setName(nameTrack + "#" + cont);
                    cont++;
                    cursorTrack.close();
                }
                long trackId = UserDatabaseHelper.get(getActivity()).insertTrack(singleTrack);

                singleTrack.setId(trackId);

                //Disegno il track sulla mappa
                TrackOverlay trackOverlay = new TrackOverlay(mMapView, singleTrack);
                trackOverlay.setStrokeColor(singleTrack.getColorAndroid());

                List<myGeoPoint> pointsTrack = trackOverlay.getPoints();

                Timestamp startDate = singleTrack.getStartDate();
                Timestamp endDate = singleTrack.getEndDate();

                long startTime = Calendar.getInstance().getTimeInMillis();
                if(startDate!=null){
                    startTime=startDate.getTime();
                }

                int millisIntervall;
                // The recorded span is spread evenly only when both dates exist and are more than
                // 10 s apart. For example, 3,600,000 ms over 720 points gives 5000 ms per point.
                // Otherwise each repaired point is 5000 ms after the one before.
                if(startDate!=null && endDate!=null && (endDate.getTime() - startDate.getTime()) > 10000){
                    millisIntervall = (int) ((endDate.getTime() - startDate.getTime()) / singleTrack.getImportedTrackPoints().size());
                }else{
                    millisIntervall = 5000;
                }

                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

                for (int j = 0; j < singleTrack.getImportedTrackPoints().size(); j++) {
                    TrackPoint tmp = (TrackPoint) singleTrack.getImportedTrackPoints().get(j);

                    // Imported times are forced to never decrease. The first point keeps its own
                    // time if it is above zero; otherwise it takes startTime, which is the track
                    // start date or, without one, the current time. A later point that is earlier
                    // than the running time gets running time plus millisIntervall. For example,
                    // times 100, 0, 0, 300 with an interval of 50 become 100, 150, 200, 300.
                    if(j==0){
                        if(tmp.getTime()>0){
                            startTime=tmp.getTime();
                        }else{
                            tmp.setTime(startTime);
                        }
                    }else{
                        Log.d("MapFragmentClass", "TimeDebug: trackpointtime" + df.format(tmp.getCreationDate()));

                        if(tmp.getTime()<startTime){
                            startTime+=millisIntervall;
                            tmp.setTime(startTime);
                            Log.d("MapFragmentClass", "TimeDebug: trackpointtime changed to " + df.format(tmp.getCreationDate()));
                        }else{
                            startTime=tmp.getTime();
                        }
                    }

                    // Only points that addNewPointForImport accepts are drawn. The zoom points
                    // below are taken from the first and last imported points either way.
                    if (singleTrack.addNewPointForImport(tmp, true)) {
                        pointsTrack.add(new myGeoPoint(tmp));//per disegnare
                    }

                    //primo e ultimo punto per lo zoom
                    if (j == 0 || j == indexSave) {
                        // Latitude and longitude are scaled by 1E6 and truncated to int. For
                        // example, 45.1234567 becomes 45123456.
                        KeyGeoList.add(new myGeoPoint((int) (tmp.getLatitude() * 1E6), (int) (tmp.getLongitude() * 1E6)));
                    }


                    // Reaches at most 100*(n-1)/n, such as 99 with 100 points. It is overwritten
                    // for each track and shown only when the import holds a single track.
                    importedPercentage = ((100 * j) / (singleTrack.getImportedTrackPoints().size()));
                }
                // Details are recalculated after all points are added. The flag is then cleared so
                // they are not recalculated again.
                if(singleTrack.getCalculateImportedData()){
                    UserDatabaseHelper.get(getActivity()).updateTrackDetails(singleTrack);

                    singleTrack.setCalculateImportedData(false);//per non ricalcolare ulteriormente
                }
                // Counters move only for large imports. They are read by the progress poll on the
                // main thread.
                if (bigArchive)
                    tracksImported++;

                trackOverlay.setPoints(pointsTrack);
            }
        }

        if (toImportData.containsKey("route")) {
            for (int i = 0; i < toImportData.get("route").size(); i++) {
                RouteData myRoute = (RouteData) toImportData.get("route").get(i);
                //cerco di modificare il nome della route se esiste già
                int cont = 1;
                String nameRoute = myRoute.getName();
                while (true && cont < 1000) {
                    UserDatabaseHelper.RouteDataCursor cursor =
                            UserDatabaseHelper.get(getActivity()).queryRouteDataByName(myRoute.getName());
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        break;
                    }
                    //aggiungo un valore "#n" al nome
                    myRoute.setName(nameRoute + "#" + cont);
                    cont++;
                    cursor.close();
                }

                //velocità e consumo medi segnati come non validi
                myRoute.setAverageSpeed(-1.0F);
                myRoute.setAverageFuel(-1.0F);

                long id = UserDatabaseHelper.get(getActivity()).insertRouteData(myRoute);
                myRoute.setId(id);

                //inserisco i suoi gc marker
                if (myRoute.getImportedRoutePoints() != null) {
                    for (int j = 0; j < myRoute.getImportedRoutePoints().size(); j++) {

                        RouteTrackPoint currentPoint = (RouteTrackPoint) myRoute.getImportedRoutePoints().get(j);

                        myGeoPoint myPoint = new myGeoPoint(currentPoint.getLatitude(), currentPoint.getLongitude(),
                                currentPoint.getAltitude());


                        // Each route point becomes its own marker, joined to the route through a
                        // belong-to row and the route's item list.
                        GCMarkerData currentMarker = mMarkerManager.createNewRouteStopData(myPoint);

                        currentMarker.setColor(myRoute.getColor());
                        currentMarker.setName(currentPoint.getName());

                        //inserisco il gc marker
                        long insertedMarker = UserDatabaseHelper.get(getActivity()).insertMarker(currentMarker);

                        //inserisco relazione con la route
                        UserDatabaseHelper.get(getActivity()).insertMissingBelongTo(insertedMarker, myRoute.getId());

                        //aggiorno lista della route
                        myRoute.addListOfItem(insertedMarker);

                        //per disegnare
                        KeyGeoList.add(new myGeoPoint((int) (currentPoint.getLatitude() * 1E6), (int) (currentPoint.getLongitude() * 1E6)));
                    }

                }

                if (bigArchive)
                    routeImported++;

                // GCRoute is built on the UI thread, and the route's recalculated info is written
                // back to the database there.
                final RouteData myFinalRoute = myRoute;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GCRoute route = new GCRoute(getActivity(), mMapView, myFinalRoute);

                        route.initialize();

                        if(myFinalRoute.getCalculateImportedData()){
                            route.updateRouteInfo();

                            //aggiorno i dati della route nel db
                            UserDatabaseHelper.get(getActivity()).updateRouteData(route.getRouteData());
                            myFinalRoute.setCalculateImportedData(false);
                        }
                    }
                });

            }
        }

        if (toImportData.containsKey("marker")) {
            //metto i marker nel database
            for (int i = 0; i < toImportData.get("marker").size(); i++) {

                GCMarkerData marker = (GCMarkerData) toImportData.get("marker").get(i);
                int cont = 1;
                String nameMarker = marker.getName();
                while (true && cont < 1000) {
                    UserDatabaseHelper.MarkerCursor cursor =
                            UserDatabaseHelper.get(getActivity()).queryMarkerByName(marker.getName());
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        break;
                    }
                    //aggiungo un valore "#n" al nome
                    marker.setName(nameMarker + "#" + cont);
                    cont++;
                    cursor.close();
                }

                String nomeImmagine = marker.getImageName();
                if (nomeImmagine != null) {
                    String sourceFolder = MobileAppConstants.dirSHARING + "/extractFolder/files";
                    String destFolder = String.valueOf(MobileAppConstants.dirMarkersImages);
                    String sourcePath = sourceFolder + "/" + nomeImmagine;
                    String destPath = destFolder + "/" + nomeImmagine;
                    // Both paths are canonicalised first, so an image name containing ".." or
                    // links cannot copy from or to outside the extract and image folders.
                    if (isInsideFolder(sourceFolder, sourcePath) && isInsideFolder(destFolder, destPath)) {
                        Utility.copyImageFile(sourcePath, destPath);
                    } else {
                        Log.e("MapFragmentClass", "Image name outside of its folder: " + nomeImmagine);
                    }
                }
                // A marker is linked to the track only when exactly one track was imported. The
                // belong-to link is set before insert, and the track's item list is updated after
                // insert because it needs markerId.
                if (singleStoredTrack && singleTrack != null)
                    marker.addBelongTo(singleTrack.getId());

                long markerId = UserDatabaseHelper.get(getActivity()).insertMarker(marker);

                marker.setId(markerId);

                if (singleStoredTrack && singleTrack != null) {
                    singleTrack.addListOfItem(markerId);
                }
                if (bigArchive)
                    markerImported++;
                //per disegnare
                KeyGeoList.add(new myGeoPoint((int) (marker.getLatitude() * 1E6), (int) (marker.getLongitude() * 1E6)));
            }
        }


        // bigArchive is cleared before importInProgress, so the next poll hides the layout and
        // resets the counters, then stops and zooms.
        bigArchive = false;
        importInProgress = false;
        //pulisci la cartella
        clearUsedFile(mImportFilePaths);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                //disegna i marker, le tracce e le routes
                mMarkerManager.drawAllMarkers();
                mTrackManager.drawAllTracks();
                mRouteManager.drawAllRoutes();
            }
        });
    }


    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps "/a/files2" from counting as inside "/a/files". The
            // folder itself is never inside itself. An IOException counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void calcoulateBoundingFromKeyPoints(boolean bounding) {
        //se sono stati inseriti dei marker o delle tracce
        double lMax = 0, lonMax = 0, lMin = 0, lonMin = 0;

        // The first point sets both bounds, so a latitude that raises the maximum cannot also be
        // below the minimum, and the else branches lose nothing. The same holds for longitude.
        for (int i = 0; i < KeyGeoList.size(); i++) {
            myGeoPoint myPoint = KeyGeoList.get(i);
            if (i == 0) {
                lMax = myPoint.getLatitude();//massima latitudine
                lMin = myPoint.getLatitude();//minima latitudine
                lonMin = myPoint.getLongitude();//minima longitudine
                lonMax = myPoint.getLongitude();//massima longitudine
            } else {
                if (myPoint.getLatitude() > lMax) {
                    lMax = myPoint.getLatitude();
                } else {
                    if (myPoint.getLatitude() < lMin) {
                        lMin = myPoint.getLatitude();
                    }
                }

                if (myPoint.getLongitude() < lonMin) {
                    lonMin = myPoint.getLongitude();
                } else {
                    if (myPoint.getLongitude() > lonMax) {
                        lonMax = myPoint.getLongitude();
                    }
                }
            }
        }
        if (bounding) {
            // Arguments are latitude max, longitude max, latitude min, longitude min.
            myBoundingBox bb = new myBoundingBox(lMax, lonMax, lMin, lonMin);
            mMapView.zoomToBoundingBox(bb);
        }
    }
    //thread per l'import
    private void startImportThread(final Map<String, ArrayList> toImportData) {
        mInternalTaskImport = new Thread(new Runnable() {
            @Override
            public void run() {
                storeImportedData(toImportData);
            }
        });
        mInternalTaskImport.start();
    }


    private void initImportLayout() {
        importedPercentage = 0;
        if (bigArchive) {
            mImportLayout.setVisibility(View.VISIBLE);
            mImportTitle.setText(getContext().getString(R.string.import_progress_title));
            mImportMessage.setText(getContext().getString(R.string.import_progress_message));
            mProgressTrack.setProgress(0);
            mProgressTrack.setMax(tracksToImport+markerToImport+routeToImport);
            // With a single object the bar runs from 0 to 100, and updateStorageInfo fills it with
            // a percentage or a fixed 50 instead of an object count.
            if(tracksToImport+markerToImport+routeToImport==1){//altrimenti sarebbe 0/1
                mProgressTrack.setMax(100);
            }
        }
        // The task posts itself again and then removes itself once importInProgress is false. That
        // last run still calls updateStorageInfo, which zooms to the imported points before
        // polling stops.
        final Runnable update = new Runnable() {
            public void run() {
                updateStorageInfo();
                mStoringDataHandler.postDelayed(this, 200);
                if (!importInProgress)
                    mStoringDataHandler.removeCallbacks(this);
            }
        };
        mStoringDataHandler.postDelayed(update, 200);
    }

    /**
     * Uses the same 200 ms self-reposting poll as imports, hiding the layout once TrackManager
     * reports that trimming is over.
     */
    private void initImportLayoutForTrackTrim(){
        importedPercentage = 0;
        mImportLayout.setVisibility(View.VISIBLE);
        mImportTitle.setText(getContext().getString(R.string.import_progress_title_trim_track));
        mImportMessage.setText(getContext().getString(R.string.import_progress_message));
        mProgressTrack.setProgress(0);
        mProgressTrack.setMax(100);
        final Runnable update=new Runnable() {
            public void run() {
                mProgressTrack.setProgress(TrackManager.get().getTrackTrimProgress());
                mStoringDataHandler.postDelayed(this, 200);
                if (!TrackManager.get().isTrimmingTrack()) {
                    mStoringDataHandler.removeCallbacks(this);
                    mImportLayout.setVisibility(View.GONE);
                }
            }
        };
        mStoringDataHandler.postDelayed(update, 200);


    }

    private void updateStorageInfo() {
        if (!bigArchive) {
            mImportLayout.setVisibility(View.GONE);
            tracksImported = 0;
            markerImported = 0;
            routeImported = 0;
        } else{
            mProgressTrack.setProgress(tracksImported+markerImported+routeImported);
            // With a single object, a track shows its point percentage, while a marker or route
            // shows a fixed 50 until done.
            if(markerToImport+tracksToImport+routeToImport==1){
                if(tracksToImport==1){//se c'è una singola traccia
                    mProgressTrack.setProgress(importedPercentage);
                }else{
                    mProgressTrack.setProgress(50);//a metà del caricamento
                }
            }
        }

        // After an import, a single point only re-centres the map, and several points fit the map
        // to their bounds.
        if(!importInProgress && KeyGeoList!=null){//se devo fare zoom sui punti appena importati
            if(KeyGeoList.size()==1)//zoom solo se centro
                mMapView.setMapCenter(KeyGeoList.get(0),true);
            else if(KeyGeoList.size()>1)
                calcoulateBoundingFromKeyPoints(true);
        }
    }

    private void updateScaleValue() {

        if (mMapView.isReady()) {
            mMapView.getMapZoomLevel();
            // Distance covered by the scale button's height at the centre of the screen
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int gcScaleHeight = mButtonScale.getHeight();
            // Measures the ground distance between two screen points centred on the display, as
            // far apart vertically as the scale button is tall. For example, a 200 px button gives
            // points at h/2-100 and h/2+100. Display metrics are used, not the map view's size.
            double distance = mMapView.fromPixels(width / 2, height / 2 - gcScaleHeight / 2).distanceTo(mMapView.fromPixels(width / 2, height / 2 + gcScaleHeight / 2));
            Log.i("MapFragmentClass", "New SCALE: " + distance);
            mScaleText.setText(Utility.spannableStringForUnits(Utility.distanceString(distance, false), getContext()));
        }
    }

    private ImageButton mButtonScale;
    private VerticalTextView mScaleText;

    protected Track checkTrack;

    private final Handler mStoringDataHandler;
    /**
     * Set when an import holds at least one object. It controls the progress layout and the
     * imported counters.
     */
    boolean bigArchive; //se processare troppi dati devo aggiornare l'utente dei progressi

    boolean importInProgress;

}
