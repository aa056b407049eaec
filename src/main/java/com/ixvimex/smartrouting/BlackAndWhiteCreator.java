/*
 * Maintains an on-disk cache of BW files built from the GBE map tiles for smart routing, and keeps
 * the build state of each resolution in shared preferences. get(Context, myMapView) must run
 * first, since it creates the single instance and sets the static context, map view and
 * preferences that the other methods read. initialize then prepares the cache folder and clears it
 * when the routing library's tile-database version has changed. synchronizeTilesDB prunes old
 * files and passes the high- and then low-resolution build to a worker thread, which runs
 * createCacheWithRes through a native A* instance. mIsCalculating, mAbort and mAstarPointer are
 * shared between callers and that worker, so stopSynchonization and the delete methods can cancel
 * a build and wait for it to end.
 */
package com.ixvimex.smartrouting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.lib_gcrouting.GCRoutingLib;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.support.LocationUpdatesService;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.MapTileGEC;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlackAndWhiteCreator{

    private final static String TAG = "BlackAndWhiteCreator";
    private static BlackAndWhiteCreator sBlackAndWhiteCreator = null;
    static private SharedPreferences mPrefs;
    static private Context mAppContext;
    static private myMapView mMapView = null;
    /**
     * Handle of the native A* instance used by the running build, or -1 when none exists. It is
     * volatile because the worker thread writes it and stopSynchonization reads it on another
     * thread to cancel the search.
     */
    private volatile long mAstarPointer;

    /**
     * True from the moment synchronizeTilesDB accepts a run until its worker ends, or until an
     * early return clears it. Further syncs are refused while it is set.
     */
    private AtomicBoolean mIsCalculating = new AtomicBoolean(false);
    /**
     * Set only by stopSynchonization while it waits for the running build to end. The worker and
     * removeCacheOlderThan check it between steps to stop early.
     */
    private AtomicBoolean mAbort = new AtomicBoolean(false);


    /**
     * A new single-thread executor is created for each accepted sync and shut down straight after
     * the task is submitted, so its thread ends once the build finishes.
     */
    ExecutorService mAstarBWExecutor;

    /**
     * Every background thread here gets the same name and maximum priority, so cache builds and
     * deletions run ahead of normal-priority work.
     */
    ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("BlackAndWhiteCreator");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    };

    /**
     * Sets the static context, map view and preferences on each call, even when the instance
     * already exists, so the latest map view is the one used by later calls.
     */
    public static BlackAndWhiteCreator get(Context appContext, myMapView mapView) {
        mAppContext = appContext;
        mMapView = mapView;
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        int srMapResolution = mPrefs.getInt("sr_mapresolution", GCRoutingLib.SR_ResolutionType.SR_LOW_RES.ordinal());
        int trackRoutePriority = mPrefs.getInt("sr_trackroutepriority", GCRoutingLib.SR_TrackRoutePriority.SR_TrackRoutePriority_Strong.ordinal());
        int safetyType = mPrefs.getInt("sr_mapsafety", GCRoutingLib.SR_SafetyType.AR_STRONG_SAFETY.ordinal());
        if (sBlackAndWhiteCreator == null) {
            sBlackAndWhiteCreator = new BlackAndWhiteCreator();
        }

        return sBlackAndWhiteCreator;
    }

    /**
     * Returns null until the two-argument get has created the instance, so callers must check the
     * result.
     */
    public static BlackAndWhiteCreator get() {
        if(sBlackAndWhiteCreator==null){
            Log.d(TAG, "Get called before init");
            return null;
        }
        return sBlackAndWhiteCreator;
    }

    public void initialize(Activity activity) {

        // No A* instance exists yet, so stopSynchonization will not try to cancel a search.
        mAstarPointer = -1;

        mAbort.set(false);
        //Check folder existence
        File fileNew = new File(getDirPath());
        if (!fileNew.exists()) {
            if (!fileNew.mkdirs()) {
                return;
            }
        }

        // A stored version of -1 (never saved) also differs from the library's version, so the
        // first run clears the folder. deleteTilesDB works asynchronously, and the new version is
        // saved without waiting for it.
        if(mPrefs.getInt("sr_dbtiles_version", -1)!=GCRoutingLib.get().getDBTilesVersion()){
            //Delete the tiles DB since tile db is obsolete
            deleteTilesDB();

            mPrefs.edit().putInt("sr_dbtiles_version", GCRoutingLib.get().getDBTilesVersion()).apply();
        }

    }



    private String getDirPath(){
        return MobileAppConstants.dirARBlackWhiteBD;
    }

    //Removes outdated cache files and, when needed, starts the BW cache calculation on a background thread.
    public boolean synchronizeTilesDB(myMapView mapView, boolean forceRebuild) {

        Log.d(TAG, "DBGAR ----> Launched syncrhonize tileDB route editing" + RouteManager.get().isEditing());

        mMapView = mapView;
        if (mMapView == null) {
            return false;
        }
        if (!mMapView.isReady()) {
            return false;
        }

        // A build is refused while another build runs, while a routing session is open, when smart
        // routing is off, or while a route is being edited. Each refusal returns false without
        // touching mIsCalculating.
        if (mIsCalculating.get() || SmartRoutingManager.get().isSessionOpen() || !SmartRoutingManager.get().isEnabled() || RouteManager.get()==null || RouteManager.get().isEditing() ) {
            Log.d(TAG, "DBGAR DB Syncrhonize skipped");
            return false;
        }

        // Every path after this point must clear the flag again, either directly or at the end of
        // the worker, or later syncs would be refused for good.
        mIsCalculating.set(true);

        Long dateinMilliseconds = Calendar.getInstance().getTime().getTime();

        //Remove old cache
        Long dateInSeconds = dateinMilliseconds / 1000;

        Long lastcheckDate = mPrefs.getLong("sr_tilescachelastcheckdate", 0);

        //Once every 24 hours, when USACE is active, remove cache data older than 30 days.
        if (mMapView.getMapUsaceActive() && (dateInSeconds - lastcheckDate > 3600 * 24)) {
            // The threshold is 30 days in seconds. For example, a now of 1,000,000,000 s gives a
            // cutoff of 1,000,000,000 − 2,592,000 = 997,408,000 s. The check date is saved only
            // after this pruning runs.
            removeCacheOlderThan(dateInSeconds - 3600 * 24 * 30);
            mPrefs.edit().putLong("sr_tilescachelastcheckdate", dateInSeconds).apply();
        }

        //Indices in the cache status list
        final int SR_LOW_RES = 1;
        final int SR_HIGH_RES = 0;

        final ArrayList<Integer> cacheStatus = getCacheStatus(mPrefs);
        //Already run only if not forced and every resolution is complete
        boolean hasAlreadyRun = !forceRebuild;
        // hasAlreadyRun ends true only when forceRebuild is false and every status is nonzero. For
        // example, [1,1] skips the run, while [1,0] starts the worker.
        for (Integer status : cacheStatus) {
            if (hasAlreadyRun && status.intValue() != 0) {
                hasAlreadyRun = true;
            } else {
                hasAlreadyRun = false;
            }
        }
        //Nothing to calculate: clear the flag so that later checks can run.
        if (hasAlreadyRun || mAbort.get()) {
            mIsCalculating.set(false);
            return true;
        }

        //Execute on a separate thread, immediately, to avoid delay for other work.
        String dirPath = getDirPath();

        // Tolerances start at the manager's margins. When boat draft/height use is on, the boat's
        // draft and height are added, unless they hold -1, which is treated as unset.
        double depthTolerance = SmartRoutingManager.get().getDepthMargin();
        double heightTolerance = SmartRoutingManager.get().getHeightMargin();
        if(SmartRoutingManager.get().getSRUseBoatDraftHeight()){

            if (Friend.mySelf(mAppContext).getBoatDraft() != -1.0f) {
                depthTolerance += Friend.mySelf(mAppContext).getBoatDraft();
            }
            if (Friend.mySelf(mAppContext).getBoatHeight() != -1.0f) {
                heightTolerance += Friend.mySelf(mAppContext).getBoatHeight();
            }


        }

        // A USACE date of 0 is passed when USACE is inactive. NOAA counts as active unless the
        // "USCGNoaa" preference equals 2.
        double USACEDate = mMapView.getMapUsaceActive() ? mMapView.getUsaceDateLimitValue() : 0;
        boolean NOAAActive = mPrefs.getInt("USCGNoaa", 0) != 2;
        final double finalDepthTolerance = depthTolerance;
        final double finalHeightTolerance = heightTolerance;
        final double finalUSACEDate = USACEDate;

        if(!mAbort.get())
        {
            //execute
            mAstarBWExecutor = Executors.newSingleThreadExecutor(threadFactory);
            mAstarBWExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    long startCompletionTime = Calendar.getInstance().getTimeInMillis() / 1000L;
                    ArrayList<String> files = (ArrayList)Utility.getDirectoryContents(MobileAppConstants.dirTILES);
                    int error = 0;

                    // The high-resolution pass runs only when its status is 0. A failure stores 0
                    // so the next sync retries it.
                    if (!mAbort.get() && (cacheStatus.size() <= SR_HIGH_RES || cacheStatus.get(SR_HIGH_RES).intValue() == 0)) {
                        Log.d(TAG, "DBGAR BW -------> STARTED HIGH RES ");
                        error = createCacheWithRes(GCRoutingLib.SR_ResolutionType.SR_HIGH_RES, mMapView.getMapUsaceActive(), finalUSACEDate, NOAAActive, mMapView.getUscgNoaaVisible(), finalDepthTolerance, finalHeightTolerance);
                        if (error == 0) {
                            cacheStatus.set(SR_HIGH_RES, 1);
                        } else {
                            cacheStatus.set(SR_HIGH_RES, 0);
                        }
                        Log.d(TAG, "BDGAR BW -------> COMPLETED HIGH RES ");
                    }

                    // The low-resolution pass runs only after a high-resolution result of 0, or
                    // when that pass was skipped, and only when its own status is 0. A
                    // high-resolution failure therefore leaves low resolution unbuilt.
                    if (error == 0 && !mAbort.get() && (cacheStatus.size() <= SR_LOW_RES || cacheStatus.get(SR_LOW_RES).intValue() == 0)) {

                        Log.d(TAG, "DBGAR BW -------> STARTED LOW RES ");

                        error = createCacheWithRes(GCRoutingLib.SR_ResolutionType.SR_LOW_RES, mMapView.getMapUsaceActive(), finalUSACEDate, NOAAActive, mMapView.getUscgNoaaVisible(), finalDepthTolerance, finalHeightTolerance);
                        if (error == 0) {
                            cacheStatus.set(SR_LOW_RES, 1);
                        } else {
                            cacheStatus.set(SR_LOW_RES, 0);
                        }
                    }

                    if (error < 0) {
                        Log.d(TAG, "DBGAR BW  -------> Error " + error);
                    } else if (mAbort.get()) {
                        Log.d(TAG, "DBGAR BW -------> ABORTED ");
                    } else if (error == 0) {
                        Log.d(TAG, "DBGAR BW -------> COMPLETED SUCCESFULLY in milliseconds " + (Calendar.getInstance().getTimeInMillis() / 1000L - startCompletionTime) * 1000L);
                    }

                    // The status is saved even after an error or abort, so finished resolutions
                    // are not rebuilt next time. Clearing mIsCalculating last releases any
                    // stopSynchonization that is waiting.
                    saveCacheStatus(cacheStatus, mPrefs);
                    mIsCalculating.set(false);

                }
            });
            mAstarBWExecutor.shutdown();

        }else{
            mIsCalculating.set(false);

        }


        return true;
    }


    /**
     * Blocks the caller, polling every 10 ms, until the worker clears mIsCalculating. Called on
     * the worker's own thread it would never return, because the flag is cleared only at the end
     * of that task.
     */
    public void stopSynchonization(){
        Log.d(TAG, "BW ----> Called stop sync");
        if(mIsCalculating.get() && !mAbort.get()){

            //Ignore if already in abort or not calculating
            Log.d(TAG, "BW ----> Is calculating stop sync");

            mAbort.set(true);

            // The native cancel makes a running tile build return early. Without it, the wait
            // would last until the current tile finishes.
            if(mAstarPointer!=-1){
                GCRoutingLib.get().cancelAstarSearch(mAstarPointer);
            }

            //Wait for is calculating == false

            while(mIsCalculating.get())
            {
                //Don't loop hard
                Thread.yield();
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {
                    Log.d(TAG, "BW ----> Error in wait during stop " + e.getMessage());
                }
            }

            // Abort is reset only after the worker has ended, so a later sync is not cancelled at
            // once.
            mAbort.set(false);


        }

    }


    //BW Vector (2 elements)
    //First element represents high res:
    //0 -> the file has not been calculated
    //1 -> the file is complete

    //Second element represents low res
    //0 -> the file has not been calculated
    //1 -> the file is complete


    public static ArrayList<Integer> getCacheStatus(android.content.SharedPreferences prefs){

        // SharedPreferences stores no lists, so the status is kept as a string set of
        // "index:status" entries.
        Set<String> strings = prefs.getStringSet("sr_cachestatusarray", new HashSet<String>());

        ArrayList<Integer> status = new ArrayList<Integer>();
        // Entries are "index:status", read in index order; an entry without an index is a status alone.
        for (String str : new TreeSet<String>(strings)) {
            // Sorting puts "0:…" before "1:…". For example, {"1:0","0:1"} is read as [1,0]. An
            // entry that is not numeric after the colon makes parseInt throw
            // NumberFormatException.
            status.add(Integer.parseInt(str.substring(str.indexOf(':') + 1)));
        }

        // Fewer than two entries, for example on first use, means both resolutions are treated as
        // not built.
        if(status.size()<2){
            //Cached not good, reset it
            Log.d(TAG, "BW -- cacheStatus set to be reset ");

            status.clear();
            status.add(0);
            status.add(0);
        }

        Log.d(TAG, "BW ----> cache status read from prefs " +  status.get(0) + " " + status.get(1));

        return status;
    }


    /**
     * Writes the list in the format read by getCacheStatus. Without the index prefix, [0,0] would
     * collapse into one set entry and read back as fewer than two, which forces a reset.
     */
    public static void saveCacheStatus(List<Integer> cacheStatus, android.content.SharedPreferences prefs){

        SharedPreferences.Editor editor = prefs.edit();

        Set<String> statusSet = new HashSet<String>();

        // Each status goes with its index, so equal statuses stay two entries and their order is kept.
        for (Integer status : cacheStatus) {
            // The prefix is the set's size before the add. Each prefix is new, so the set grows by
            // one each time. For example, [1,0] becomes {"0:1","1:0"}.
            statusSet.add(statusSet.size() + ":" + status);
        }

        editor.putStringSet("sr_cachestatusarray", statusSet);

        editor.apply();

    }

    public void deleteTilesDB() {
        Log.d(TAG, "BW DEL Called Delete tile for all ");

        // Runs on its own thread because stopping a build and waiting for the session to close
        // both block.
        ExecutorService rEx = Executors.newSingleThreadExecutor(threadFactory);
        rEx.execute(new Runnable() {

            @Override
            public void run() {

                if (mIsCalculating.get()) {
                    stopSynchonization();
                }


                SmartRoutingManager.get().waitUntilIsClosed(); //Wait for the session to be closed


                File directory = new File(getDirPath());

                // Check if the provided path is a directory
                if (directory.isDirectory()) {
                    // Get all the files and subdirectories in the directory
                    File[] files = directory.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            // Only plain files are removed. Subdirectories are left untouched.
                            if (file.isFile()) {
                                // Delete the file
                                if (!file.delete()) {
                                    System.out.println("Failed to delete file: " + file.getAbsolutePath());
                                }
                            } else if (file.isDirectory()) {

                            }
                        }
                    }
                } else {
                    System.out.println("The provided path is not a directory: ");
                }


                //Force a cache reload in case we need to be sure to has changed.
                ArrayList<Integer> tempCacheStatus = new ArrayList<Integer>();
                tempCacheStatus.add(0);
                tempCacheStatus.add(0);
                // Both resolutions are marked not built, so the next sync rebuilds them.
                saveCacheStatus(tempCacheStatus, mPrefs);
            }
        });
        rEx.shutdown();



    }



    /**
     * Deletes the BW file that matches one tile file on a background thread, after any build has
     * stopped and the session has closed.
     */
    public void deleteTilesDBForTile(String tileFileName) {

        Log.d(TAG, "BW ----- > DEL Called Delete tile for file " + tileFileName );

        ExecutorService rEx = Executors.newSingleThreadExecutor(threadFactory);
        rEx.execute(new Runnable() {

            @Override
            public void run() {

                if (mIsCalculating.get()) {
                    stopSynchonization();
                }

                SmartRoutingManager.get().waitUntilIsClosed(); //Wait for the session to be closed


                //Remove the AR cache for that tile.
                //Manually delete the file.

                String ARTileFileName = tileFileName.substring(0, tileFileName.lastIndexOf(".") + 1) + "bw";

                // The tile name's extension is replaced with "bw". For example, "abc.GBE" becomes
                // "abc.bw". A name without a dot maps to just "bw".
                internalDeleteCacheFile(ARTileFileName);

            }
        });
        rEx.shutdown();
    }

    /**
     * Deletes one file from the BW folder by name. A missing file is only logged.
     */
    private void internalDeleteCacheFile(String ARTileFileName){

        File fileToDelete = new File(getDirPath() + "/" + ARTileFileName);

        if (fileToDelete.exists() && fileToDelete.isFile()) {
            fileToDelete.delete();

            Log.d(TAG, "DBGTILESEREMOVE removed file " + ARTileFileName);
        }else{
            Log.d(TAG, "DBGTILESEREMOVE not found  file " + ARTileFileName);
        }

        //Force a cache reload in case we need to be sure to has changed.
        {

            ArrayList<Integer> tempCacheStatus = new ArrayList<Integer>();
            tempCacheStatus.add(0);
            tempCacheStatus.add(0);
            // The status is reset to [0,0] even when nothing was deleted, so any removal makes the
            // next sync rebuild both resolutions.
            saveCacheStatus(tempCacheStatus, mPrefs);
        }

    }

    /**
     * DateInSeconds is a cutoff in seconds since the epoch. Files modified strictly before it are
     * removed.
     */
    private void removeCacheOlderThan(Long DateInSeconds) {

        File directory = new File(getDirPath());

        if (directory.exists()) {
            // Get the list of files
            File[] files = directory.listFiles();

            // Iterate through the files and delete those older than DateInSeconds
            if (files != null) {
                for (File file : files) {

                    if(mAbort.get()){
                        return;
                    }

                    String name = file.getName();
                    File fileToTest = new File(directory, name);
                    try {


                        BasicFileAttributes attributes = Files.readAttributes(fileToTest.toPath(), BasicFileAttributes.class);

                        // Retrieve the last modification date
                        FileTime lastModifiedTime = attributes.lastModifiedTime();
                        Date date = new Date(lastModifiedTime.toMillis());

                        // The modification time is truncated from milliseconds to whole seconds
                        // before the comparison.
                        if ((lastModifiedTime.toMillis() / 1000) < DateInSeconds) {
                            internalDeleteCacheFile(name);
                        }
                    }
                    catch (IOException e) {

                        Log.d(TAG, "DBGTILESREMOVE removing " + name + " catch path");

                        // A file whose attributes cannot be read is deleted as well, through the
                        // same path as an old file.
                        internalDeleteCacheFile(name);


                    }


                }
            }
        }
    }

    /**
     * Creates one native A* instance for the resolution with weak safety and the given data
     * options. It stores the handle in mAstarPointer so a stop can cancel it, builds tiles until
     * an abort or a nonzero result, then destroys the instance. It returns the last tile build's
     * result, or 0 when no tile was built.
     */
    private int createCacheWithRes(GCRoutingLib.SR_ResolutionType res, Boolean isUsaceActive, double usaceDate, boolean isUSCGNOAA, boolean isUSCGNOAAVisible, double depth_tolerance, double height_tolerance) {
        //For each GBE tile file, builds the BW cache for the GPS tile and for tiles whose cache has already been started.

        int returnCode = 0;
        ArrayList<String> tiles = (ArrayList<String>) Utility.getDirectoryContents(MobileAppConstants.dirTILES);


        //For the specific resolution provided
        mAstarPointer = GCRoutingLib.get().createAstarInstance1(res.ordinal(), GCRoutingLib.SR_SafetyType.AR_WEAK_SAFETY.ordinal(), isUsaceActive, usaceDate, isUSCGNOAA, isUSCGNOAAVisible, depth_tolerance, height_tolerance, getDirPath());

        ///////////////////////////////
        //Find the tile where the GPS position is.

        String GPSTileName = "unknown";
        // When no last location is known, the name stays "unknown" and matches no file, so only
        // tiles that already have a BW entry are built.
        if (LocationUpdatesService.takeLastLocationGeoPoint() != null) {
            MapTileGEC GPSTile = MapTileGEC.latlongToVectorTile(LocationUpdatesService.takeLastLocationGeoPoint());
            GPSTileName = GPSTile.toFilename();
        }

        ///////////////////////////////




        for (String name : tiles) {

            // A nonzero result from one tile stops the whole pass. That value becomes the method's
            // result.
            if (mAbort.get() || returnCode != 0)
                break; //EXIT QUICK on error


            if (!name.contains(".")) {
                continue;
            }

            //Take only GBE files
            String extension = name.substring(name.lastIndexOf("."));
            // The extension comparison is case-sensitive, so only ".GBE" qualifies.
            if (!extension.equals(".GBE")) {
                continue; //Only binary files
            }

            Log.d(TAG, "DBGAR check  tilefilename " + name + "gps tile " + GPSTileName);

            //Check existence of the file
            File fGBE = new File(MobileAppConstants.dirTILES + "/" + name);
            // Only the tile under the GPS position, and tiles that already have a BW file, are
            // built. Other downloaded tiles are skipped.
            if (fGBE.exists() && fGBE.isFile() && (name.equals(GPSTileName) || imageCacheStartedForTile(name))) {

                MapTileGEC currentTile = MapTileGEC.filenameToTile(name, 0);
                returnCode = GCRoutingLib.get().createAstarImageDBForTile(mAstarPointer, currentTile.getX(), currentTile.getY());
                continue;
            }

            Log.d(TAG, "BW ----> The file " + name + " does not exists or is not a file");


        }

        // The second argument is false after an abort. The instance is then deleted and the handle
        // reset, so it is never used after destroy.
        GCRoutingLib.get().prepareForDestroy(mAstarPointer,!mAbort.get());
        GCRoutingLib.get().deleteAstarInstance(mAstarPointer);
        // Resetting the pointer marks that no A* instance exists.
        mAstarPointer = -1;
        return returnCode;
    }







    //The method below checks if at least one of the BW cache entries contains the gbe filename without extension.
    private boolean imageCacheStartedForTile(String tileFileName)
    {
        // Returns true when any file name in the BW folder contains the tile name without its
        // extension. A null name or a name without a dot gives false.
        Log.d(TAG, "DBGAR check image required tilefilename " + tileFileName);

        if(tileFileName != null && tileFileName.contains(".")) {
            // Drops the last extension. For example, "abc.GBE" becomes "abc".
            tileFileName = tileFileName.substring(0, tileFileName.lastIndexOf("."));

            Log.d(TAG, "DBGAR check image required name " + tileFileName );

            //Check the entries in the BW cache directory
            ArrayList<String> BWTiles = (ArrayList<String>)Utility.getDirectoryContents(getDirPath());

            if (BWTiles.size() > 0) {

                Log.d(TAG, "DBGAR check image required bw present " + BWTiles.toString());

                String tileNameWithoutLetters = tileFileName;
                for(String bwTile : BWTiles){

                    Log.d(TAG, "DBGAR check image  bw in check " + bwTile);

                    // This is a substring test, so "abc" matches "abc.bw" and also any longer BW
                    // name that contains "abc".
                    if (bwTile.contains(tileNameWithoutLetters)) {
                        Log.d(TAG, "DBGAR check image  bw result is true");
                        return true;
                    }
                }

            }

        }

        Log.d(TAG, "DBGAR check image  bw result is false");
        return false;

    }
}
