/*
 * Records depth soundings along the boat's GPS path into a hidden database track and, once the
 * track is big enough, exports it as a zipped GeoJSON file and queues it for background upload.
 * One shared instance is created through get(myMapView). It stores the enable and anonymity
 * switches and the id of the track in progress in SharedPreferences, so tracking resumes after a
 * restart. Location fixes reach newGPS through the receiver registered with the location service.
 * Each fix is either added as a point whose altitude holds the current depth, or it triggers
 * sendAndResetTrack, which exports the track and then deletes it.
 */
package com.ixvimex.csb;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.NMEA.DataElem;
import com.ixvimex.TrackManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.GPSServiceReceiver;
import com.ixvimex.support.LocationUpdatesService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsbNoaaManager {

    static private final String TAG = "CsbNoaaManager";

    private final static String CSBTRACKNAME = "";

    /**
     * A track with fewer than 100 points is discarded without upload, and a track that reaches
     * 3000 points is sent before the next point is added.
     */
    private final static int MINTRACKPOINTSFORCBS = 100;
    private final static int MAXTRACKPOINTSFORCBS = 3000;

    /**
     * The limit is in metres, the unit of Location.getAccuracy(); a fix whose accuracy radius is
     * larger than this is ignored.
     */
    private final static float MAXHORIZONTALACCURACY = 50;
    /**
     * Holds the database row id of the track being recorded, or -1 when there is none.
     */
    private static final String PREF_CSB_TRACK_ID = "com.ixvimex.csb.csbTrackID";

    private Context mAppContext;
    private Track mCsbTrack;
    private SharedPreferences mPrefs;
    private myAnnotationLayer mTrackLayer;
    private long mCurrentTrackId;

    private myMapView mMapView;

    /**
     * The last fix actually stored, used to skip fixes that lie within 3 m of it.
     */
    private Location mLastLocationUsed;

    private LocationUpdatesService mLocationService =null;
    /**
     * Identifies this manager's requests to the shared location service so that only they are
     * started, stopped or removed.
     */
    private String mLocationClientTag = "cbs_tracking_requests";

    private static CsbNoaaManager sCsbNoaaManager;

    private String mAppVersion;

    private GPSServiceReceiver  myGPSReceiver;

    /**
     * Reached only through get(myMapView), which passes the application context so the singleton
     * does not hold an activity.
     */
    private CsbNoaaManager( Context appContext, myMapView mapView) {

        mAppContext = appContext;
        mPrefs=appContext.getSharedPreferences("com.ixvimex.mobileApp.prefs",Context.MODE_PRIVATE);
        mMapView = mapView;
        mLastLocationUsed = null;
        mAppVersion = "A2.0";
        // If tracking was switched off while updates were still arriving, the receiver unregisters
        // itself instead of recording.
        myGPSReceiver = new GPSServiceReceiver() {
            @Override
            public void onLocationReceive(Location loc) {
                if (isCsbActive()) {
                     newGPS(loc);
                } else {
                    if(mLocationService!=null) {
                        mLocationService.removeLocationUpdates(mLocationClientTag);
                    }
                }
            }
        };

        // Restores the id of a track left unfinished by an earlier run.
        mCurrentTrackId = mPrefs.getLong( PREF_CSB_TRACK_ID, -1);

        // With tracking on, the stored track is reloaded, or a new one is created if that row is
        // gone.
        if(isCsbActive()) {
            mCsbTrack = myCbsTrack(true);
        }

    }

    /**
     * The first call with a non-null map view creates the instance; later calls only swap in a
     * different map view, and a null argument changes nothing.
     */
    static public CsbNoaaManager get(myMapView mapView) {
        if ((sCsbNoaaManager == null) && (mapView != null) ) {
            sCsbNoaaManager = new CsbNoaaManager( ApplicationContextProvider.getContext(), mapView);
        } else if( (sCsbNoaaManager != null) && (mapView != null) && (mapView != sCsbNoaaManager.mMapView ) ){
            sCsbNoaaManager.mMapView = mapView;
        }
        return sCsbNoaaManager;
    }

    /**
     * Returns null until get(myMapView) has been called with a non-null view, so callers such as
     * the settings screen depend on that happening first.
     */
    static public CsbNoaaManager get() {
        return sCsbNoaaManager;
    }

    public boolean isCsbActive() {
        return mPrefs.getBoolean("gec_prefs_csb_enable", false);
    }

    /**
     * Nothing happens when the value is unchanged; otherwise the current track is deleted unsent
     * before location updates start or stop.
     */
    public void setCsbActive(boolean active) {
        if (active != this.isCsbActive()) {
            mPrefs.edit().putBoolean("gec_prefs_csb_enable", active).apply();
            synchronized (this) {
                resetTracking();
                if (!active) {
                    stopGPSService();
                } else {
                    if (mLocationService != null) {
                        startGPSService();
                    } else {
                        // Without a location service tracking cannot start, so this recursive call
                        // writes false back; the flag then differs from the stored true, so the
                        // preference is reset and updates are stopped.
                        setCsbActive(false);
                    }
                }
            }
        }
    }

    public boolean isCsbAnonymous() {
        return mPrefs.getBoolean("gec_prefs_csb_anonymous", false);
    }

    public void setCsbAnonymous(boolean active) {
        mPrefs.edit().putBoolean("gec_prefs_csb_anonymous", active).apply();

    }

    /**
     * Deletes the track row from the database and clears both the cached track and the stored id;
     * it does nothing when no id is held.
     */
    public void resetTracking() {
        synchronized (this) {
            if (mCurrentTrackId != -1) {
                UserDatabaseHelper.get(mAppContext).deleteTrack(mCurrentTrackId);
                mCsbTrack = null;
                mCurrentTrackId = -1L;
                mPrefs.edit().putLong(PREF_CSB_TRACK_ID, mCurrentTrackId).apply();
            }
        }
    }

    /**
     * Loads the track from the database when only its id is known; with forceCreate it inserts a
     * new hidden track and saves its id if none could be loaded.
     */
    private Track myCbsTrack(boolean forceCreate) {
        if ((mCsbTrack == null) && (mCurrentTrackId != -1)) {
            UserDatabaseHelper.TrackCursor c = UserDatabaseHelper.get(mAppContext).queryTrack(mCurrentTrackId);
            // An empty cursor means the row was deleted, which leaves mCsbTrack null.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                mCsbTrack = c.getTrack();
            }
            c.close();
        }
        if ((mCsbTrack == null) && forceCreate) {
            mCsbTrack = new Track();
            mCsbTrack.setName(CSBTRACKNAME);
            mCsbTrack.setDescription("CBS track");
            mCsbTrack.setColor(8);
            long id = UserDatabaseHelper.get(mAppContext).insertTrack(mCsbTrack);
            mCsbTrack.setId(id);
            mCsbTrack.setIsVisible(false);
            mCurrentTrackId = mCsbTrack.getId();
            mPrefs.edit().putLong(PREF_CSB_TRACK_ID, mCurrentTrackId).apply();
        }
        return mCsbTrack;
    }

    /**
     * Whether or not it uploads, the track is always deleted at the end, so points never carry
     * over into the next track.
     */
    public void sendAndResetTrack() {
        if (mCsbTrack != null) {
            // The point count is checked only here; convertTrackInJson can still drop points that
            // lack time, depth or position.
            if(mCsbTrack.numberOfTrackPoints() >= MINTRACKPOINTSFORCBS ) {
                String userID="";
                if( GECServer.get().isUserLoggedIn() ) {
                    if (isCsbAnonymous()) {
                        // Anonymously log the track with gec account Id
                        userID = GECServer.get().userGECAccountID();
                    } else {
                        userID = GECServer.get().userGECAccountName().replace(".","-");
                    }
                }
                // With no logged-in user, or an empty account value, the device's ANDROID_ID is
                // used instead.
                if( userID.length() < 1) {
                    userID = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID).replace(".","-");
                }
                // The id is filtered and prefixed. For example "x.y z" becomes "x-y z", then
                // "x-yz", and finally "AQM-x-yz".
                if( userID.length() > 1) {
                    userID = "AQM-"+keepOnlyCSBusablechars(userID).replace(".","-");
                    JSONObject myJson = convertTrackInJson(mCsbTrack, userID);
                    Log.d(TAG,"Sent and reset track with id "+mCsbTrack.getId()+ " with Json "+myJson.toString());
                    sendTrackJson(myJson, userID);
                }
            }
        }
        resetTracking();
    }
    /**
     * Keeps only ASCII letters, digits, '-' and '.', preserving their order.
     */
    private String keepOnlyCSBusablechars(String s) {
        String result = new String();
        for( int k=0; k<s.length(); k++) {
            Character c = s.charAt(k);
            if (isAcceptableChar(c)) {
                result += c;
            }
        }
        return result;
    }

    private boolean isAcceptableChar(Character c) {
        if( "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.".contains(c.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Builds a GeoJSON FeatureCollection with one Point feature per usable track point, followed
     * by platform and sensor metadata.
     */
    private JSONObject convertTrackInJson(Track myTrack,String userID) {
        JSONObject featureCollection = new JSONObject();

        SimpleDateFormat jsonExportDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        jsonExportDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        DateTimeFormatter mydormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                       .withZone(ZoneId.of("UTC"))
                                        .withLocale( Locale.US );

        // The points are read through TrackManager, not taken from the Track object itself.
        ArrayList<TrackPoint> trackPointList=TrackManager.get().getTrackPoints(myTrack, false);
        try {
            JSONArray points = new JSONArray();
            for (TrackPoint point : trackPointList) {
                // A point is skipped when it has no timestamp, no depth above zero, or a longitude
                // or latitude of exactly zero.
                if ((point.getTime() > 0) &&
                        point.hasAltitude() && (point.getAltitude() > 0.0) &&
                        (point.getLongitude() != 0.0) && ( point.getLatitude() != 0.0)
                ) {
                    JSONObject jsonPoint = new JSONObject();
                    JSONObject jsonPointGeometry = new JSONObject();
                    JSONObject jsonPointProperties = new JSONObject();
                    JSONArray jsonCoordinates = new JSONArray();
                    jsonCoordinates.put(point.getLongitude());
                    jsonCoordinates.put(point.getLatitude());

                    jsonPoint.put("type", "Feature");

                    jsonPointGeometry.put("type", "Point");
                    jsonPointGeometry.put("coordinates", jsonCoordinates);
                    jsonPoint.put("geometry", jsonPointGeometry);
                    // The point's altitude field carries the depth that newGPS copied from the
                    // depth source.
                    jsonPointProperties.put("depth", point.getAltitude());
                    jsonPointProperties.put("time", jsonExportDateFormat.format(new Date(point.getTime())));
                    jsonPoint.put("properties", jsonPointProperties);
                    points.put(jsonPoint);
                }
            }

            featureCollection.put("type", "FeatureCollection");
            JSONObject crs = new JSONObject();
            JSONObject horizontal = new JSONObject();
            horizontal.put("type", "EPSG");
            horizontal.put("value",4326);
            crs.put("horizontal", horizontal);
            crs.put("vertical", "Waterline");     // I'm using transduc depth transduc is in water when measuring
            featureCollection.put("crs",  crs);

            JSONObject properties = new JSONObject();
            JSONObject providerContactPoint = new JSONObject();
            providerContactPoint.put("orgName","Sample Org srl");
            providerContactPoint.put("email","support@vendor.example");
            providerContactPoint.put("logger","Aqua Map");
            providerContactPoint.put("loggerVersion",this.mAppVersion);
            properties.put("providerContactPoint", providerContactPoint);
            properties.put("convention","GeoJSON CSB 3.0");
            properties.put("dataLicense", "CC0 1.0");  // CC0 default

            // The draft reported for the sounder is the offset configured on the connection that
            // supplies depth data.
            float mEchoOffset = ((ConnectionServer.get()).connectionForData(DataElem.DataType.Depth_Data)).getOffset();
            JSONObject platform = new JSONObject();
            platform.put("uniqueID", userID);
            JSONArray sensors = new JSONArray();
            JSONObject JSONsounder = new JSONObject();
            JSONsounder.put("type","Sounder");
            JSONsounder.put("draft", mEchoOffset);
            sensors.put(JSONsounder);

            platform.put("sensors", sensors);

            JSONObject correctors = new JSONObject();
            correctors.put("positionReferencePoint", "GNSS");     // GPS ref point using android device
            correctors.put("positionOffsetsDocumented", "NO");
            correctors.put("dataProcessed", "NO"); // Eventual data compensated with heading and pitch and roll
            correctors.put("draftApplied","YES");
            platform.put("correctors", correctors);


            if( !isCsbAnonymous() ) {
                // Boat name and MMSI are only sent when not anonymous
                if( (Friend.mySelf(this.mAppContext).getBoatName() != null) && (Friend.mySelf(this.mAppContext).getBoatName().length() > 0)) {
                    platform.put("name", Friend.mySelf(this.mAppContext).getBoatName());
                }
                if (Friend.mySelf(this.mAppContext).getMmsi() > 0) {
                    platform.put("IDType", "MMSI");
                    platform.put("IDNumber", Friend.mySelf(this.mAppContext).getMmsi());
                }
            }
             // Unlike the name and MMSI, the boat dimensions are sent even in anonymous mode, each
             // one only when it is greater than zero.
             if (Friend.mySelf(this.mAppContext).getBoatLength() > 0.0) {
                 platform.put("length", Friend.mySelf(this.mAppContext).getBoatLength());
             }
             if (Friend.mySelf(this.mAppContext).getBoatHeight() > 0.0) {
                platform.put("shipHeight", Friend.mySelf(this.mAppContext).getBoatHeight());
             }
            if (Friend.mySelf(this.mAppContext).getBoatBeam() > 0.0) {
                platform.put("shipBeam", Friend.mySelf(this.mAppContext).getBoatBeam());
            }
            if (Friend.mySelf(this.mAppContext).getBoatDraft() > 0.0) {
                platform.put("shipDraft", Friend.mySelf(this.mAppContext).getBoatDraft());
            }
            properties.put("platform", platform);

            featureCollection.put("properties", properties);
            featureCollection.put("features", points);
        } catch (JSONException e) {
            // If a JSONException occurs, the method still returns the collection as filled up to
            // that point.
            e.printStackTrace();
        }
        return featureCollection;
    }

    /**
     * Writes the JSON to a temporary file, zips it into the same directory, deletes the temporary
     * file, and schedules one upload job for the zip.
     */
    private void sendTrackJson(JSONObject myJson,String idUser)  {
        String json = myJson.toString();

        File destDir = new File(MobileAppConstants.csbNoaaDir);
        boolean error = false;

        if(!destDir.exists()) {
            error = !destDir.mkdirs();
        }
        if(error) {
            Log.d ("Error", "Error creating temporary dir for Tlist");
        } else {
            // Both file names come from the current time in whole seconds, so a second export in
            // the same second reuses the same names.
            String outputZipFileName = String.valueOf(new Date().getTime()/1000);
            String outputFileName = outputZipFileName + ".zip";
            String fileJsonName = outputZipFileName + ".json";
            File fileJson = new File( destDir,fileJsonName);
            try {
                // The writer is closed before zipping begins, so the zip reads a complete file.
                try (FileWriter myFileWriter = new FileWriter( fileJson );
                     BufferedWriter myBufWriter = new BufferedWriter( myFileWriter )) {
                    myBufWriter.write(json);
                }
                Log.d(TAG,"file json written succesfully "+fileJson.getAbsolutePath());

                try (FileOutputStream dest = new FileOutputStream(  MobileAppConstants.csbNoaaDir+"/"+outputFileName );
                     ZipOutputStream out = new ZipOutputStream(dest);
                     FileInputStream fi = new FileInputStream( fileJson )) {
                    out.putNextEntry(new ZipEntry( fileJson.getName() ) );
                    byte data[] = new byte[1024];

                    int count;
                    while ((count = fi.read( data ))> 0) {
                        out.write( data , 0, count );

                    }

                    out.closeEntry();
                }
                // Only the zip is kept; the plain JSON file is removed once it has been
                // compressed.
                fileJson.delete();
            } catch ( IOException e) {
                e.printStackTrace();
                if( fileJson.exists() ) {
                    fileJson.delete();
                }
                // A partly written zip is removed so it is not queued.
                new File(destDir, outputFileName).delete();
            }


            // The zip's existence decides whether an upload is queued, so a failed write queues
            // nothing.
            File zipFile = new File(destDir,outputFileName);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if( zipFile.exists() ) {
                // The file is mapped to a content URI, and its last path segment is joined back
                // onto the directory to give the path handed to the worker.
                Uri zipUri = FileProvider.getUriForFile(mAppContext, mAppContext.getApplicationContext().getPackageName() + ".com.ixvimex.mobileapp.provider",  zipFile);
                uris.add(zipUri);
                String url = MobileAppConstants.csbNoaaDir+"/"+uris.get(0).getLastPathSegment();
                Log.d(TAG, "Schedule worker job for : "+ url  );
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED )
                        .build();
                // The job runs at least 10 seconds after it is queued and only on an unmetered
                // network. It receives the zip's path and the user id as input data.
                WorkRequest uploadWorkRequest =
                        new OneTimeWorkRequest.Builder(CsbUploadWorker.class)
                                .addTag("cbsNoaa")
                                .setConstraints(constraints)
                                .setInitialDelay(10, TimeUnit.SECONDS)
                                .setInputData(
                                        new Data.Builder()
                                                .putString("IMAGE_URI", url)
                                                .putString( "USER_ID",idUser)
                                                .build()
                                )
                                .build();
                WorkManager.getInstance(mAppContext).enqueue(uploadWorkRequest);
             }

        }
    }

    /**
     * Handles one location fix under the instance lock. With depth unavailable it only checks
     * whether the track has gone stale; otherwise, for a fix within the accuracy limit, it may
     * send a full or old track before adding a point.
     */
    private void newGPS(Location loc) {
        Log.d(TAG,"Called new pos");
        if( isCsbActive() ) {
            synchronized (this) {
                // Without depth, a point is never stored; the track is sent only once its end date
                // is more than 120 s old.
                if ( !ExternalDataManager.get(mAppContext).mDepthIsAvailable ) {
                    Log.d(TAG,"Depth not available");
                    if ((mCsbTrack != null) && (new Date().getTime() - mCsbTrack.getEndDate().getTime())/1000 > 120) {
                        // More than 2 minutes without depth: send the current track
                        sendAndResetTrack();
                    }

                } else if( (loc != null) && loc.hasAccuracy() && (loc.getAccuracy() <= MAXHORIZONTALACCURACY) ) {
                    // A track is sent when it holds 3000 points or its end date is more than 1800
                    // s (30 min) old.
                    if (mCsbTrack != null) {
                        long elapsedTime = (new Date().getTime() - mCsbTrack.getEndDate().getTime())/1000;
                        if ((mCsbTrack.numberOfTrackPoints() >= MAXTRACKPOINTSFORCBS) || (elapsedTime > 60*30)) {
                            sendAndResetTrack();
                        }
                    }
                    // A new track is created lazily here after the send above or after a reset.
                    if (mCsbTrack == null) {
                        mCsbTrack = myCbsTrack(true);
                    }
                    // The first fix is always used; later fixes must be more than 3 m from the
                    // last stored one, so a fix 2.5 m away is dropped.
                    if ((mLastLocationUsed == null) ||
                            ((mLastLocationUsed != null) && (mLastLocationUsed.distanceTo(loc) > 3.0))) {
                        TrackPoint trackPoint = new TrackPoint(loc);
                        trackPoint.setAltitude(ExternalDataManager.get(mAppContext).mDepth);
                        Log.d(TAG,"Inserting point");
                        // mLastLocationUsed moves forward only when the track accepts the point,
                        // so a rejected fix does not shift the 3 m reference.
                        if (mCsbTrack.addRelatedTrackPointObjects(trackPoint, trackPoint.getAccuracy(), false, true)) {
                            Log.d(TAG,"Inserterted track point. Track has "+mCsbTrack.numberOfTrackPoints()+" points And id "+mCsbTrack.getId());

                            mLastLocationUsed = loc;
                        }
                    }
                } else {
                    Log.d(TAG,"No accuracy");
                }
            }
        }
    }

    public LocationUpdatesService getGPSService() {
        return mLocationService;
    }

    /**
     * Registering the service immediately starts updates if tracking is already enabled.
     */
    public void setGPSService(LocationUpdatesService mLocationService) {
        this.mLocationService = mLocationService;
        startGPSService();
    }

    /**
     * Starting is skipped when tracking is off or no service is set.
     */
    private void startGPSService() {
        if (this.isCsbActive()) {
            if ( mLocationService != null) {
                mLocationService.startGPSService(mLocationClientTag, myGPSReceiver);
            }
        }
    }
    /**
     * Stopping runs regardless of the enable flag, so setCsbActive(false) can always release the
     * updates.
     */
    private void stopGPSService() {
        if( mLocationService != null ) {
            mLocationService.stopGPSService(mLocationClientTag,myGPSReceiver);
        }
    }

}
