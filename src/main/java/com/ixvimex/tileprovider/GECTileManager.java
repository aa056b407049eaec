/*
 * Manages the map tiles stored on the device and the grid of selectable tiles drawn over the map.
 * A single instance is bound to one map view and keeps three annotation layers (area, line and
 * point) plus the list of grid tiles they show, and createGridTilesInRect adds and removes tiles
 * as the visible box changes. Static helpers scan the tile folders to list, count, size and check
 * downloaded tiles against the tile database. A preference-backed pending list delays deleting
 * unpurchased vector tiles by fourteen days. Routing checks show dialogs and send a local
 * broadcast that asks for a tile download.
 */
package com.ixvimex.tileprovider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myAnnotationLayer;
import com.ixvimex.GCInterface.myAnnotationLayerFactory;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.smartrouting.SmartRoutingManager;
import com.ixvimex.support.GECServer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton tied to one map view; get(myMapView) creates it and get() only returns whatever
 * instance exists.
 */
public class GECTileManager {

    /**
     * Replaced by get(myMapView) whenever a different map view is passed; reset() drops it without
     * touching its layers.
     */
    private static GECTileManager sGECTileManager = null;
    private static final String TAG = "GECTileManager";
    /**
     * Mirrors what the three layers show: addGridTile and deleteGridTile update it together with
     * the annotations, so it only holds tiles that passed canBeDrawn.
     */
    private List<GECTile> mGridTiles = new ArrayList<GECTile>(50);
    /**
     * Static so that the static deleteFilesNotInTListForTiles can route deletions through the map
     * view; that method falls back to plain file deletion while it is null.
     */
    private static myMapView mMapView;
    private myAnnotationLayer mPolyLayer;
    private myAnnotationLayer mSymbolLayer;
    private myAnnotationLayer mBorderLayer;
    private Context mAppContext;
    private SharedPreferences mPrefs;

    // PRIVATE SINGLETON CONSTRUCTOR
    private GECTileManager(myMapView mapView) {
        // Preferences hold the pending-cancellation list used by the delete-queue methods below.
        mAppContext = ApplicationContextProvider.getContext();
        mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mMapView = mapView;
        // All three layers get the same highest priority; each grid tile places its area, border
        // and marker in its own layer.
        mPolyLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Area, myAnnotationLayerFactory.highestPriority);
        mSymbolLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Point, myAnnotationLayerFactory.highestPriority);
        mBorderLayer = myAnnotationLayerFactory.get().createAnnotationLayer(mapView, myAnnotationLayer.AnnotationType.Line, myAnnotationLayerFactory.highestPriority);
    }

    // PUBLIC ACCESSOR TO SINGLETON
    public static GECTileManager get(myMapView mapView) {
        // With no instance yet and a null map view, nothing is created and null is returned.
        if (sGECTileManager == null) {
            if (mapView != null) {
                sGECTileManager = new GECTileManager(mapView);
            }

        } else if (sGECTileManager != null) {
            if (mapView != null) {
                // A new map view clears the old instance's annotations before a fresh manager with
                // new layers takes its place, so stale grid tiles do not stay on the old layers.
                if (mapView != mMapView) {
                    sGECTileManager.deleteAllGridTiles();
                    sGECTileManager = new GECTileManager(mapView);
                }
            }
        }
        return sGECTileManager;
    }

    public static void reset() {
        // Only the reference is cleared; annotations already added stay on their layers.
        sGECTileManager = null;
    }

    // PUBLIC ACCESSOR TO SINGLETON (WITHOUT MAPVIEW)
    public static GECTileManager get() {
        // May return null if get(myMapView) has never been called with a non-null view or after
        // reset().
        return sGECTileManager;
    }

    /**********************************************************/
    /******************* TILE MANAGEMENT **********************/
    /**********************************************************/
    public void deleteDownlaodedTileEnabledOnlyByGecAccount() {
        // In raster mode this lists the raster folder, otherwise vector and overlay file names;
        // null means nothing is downloaded.
        Set<String> setOfExistingTiles = GECTileManager.loadListOfDownloadedTiles();

        if (setOfExistingTiles != null){
            // Pro status here depends both on the app type string and on the active in-app list;
            // when true no tile is deleted.
            boolean hasPro = MobileAppConstants.APPTYPE.equals("TerraMap") && GECServer.get().listOfActiveInAppsContains("proversion");
            for (String f:setOfExistingTiles) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                GECTile g = new GECTile(tile);
                String inApps = g.getInApps();

                // Deletes right away, with no pending period, a tile whose in-app is on the
                // enabled list but not purchased.
                if (inApps != null && !hasPro &&
                    !GECServer.get().listOfActivePurchasedInAppsContains(inApps) &&
                    GECServer.get().listOfEnableInAppsContains(inApps)) {
                    deleteDownloadedTile(tile);
                }
            }
        }
    }
    /**
     *  If tile is not purchased put in the delete queue
     *  and delete the tile later
     *
     */
    public void deleteDownlaodedTileNotPurchased() {
        // Uses a two-pass delete queue: the first run that finds an unpurchased, non-enabled tile
        // records it with a timestamp, and a run more than fourteen days later deletes it.
        // Example: a tile first seen unpaid on day 0 is stored as pending; on day 10
        // isTileToBeCancelled is false, so nothing changes; on day 15 it is true and the tile is
        // deleted if the limit check allows.
        Set<String> setOfExistingTiles = GECTileManager.loadListOfDownloadedVectorTiles();

        // Only vector tiles are considered; without a server object nothing is checked.
        if (setOfExistingTiles != null && GECServer.get() != null) {
            if (setOfExistingTiles.size() > 0) {
                // A pro version of the matching app type keeps every tile, so neither deletion nor
                // queueing happens.
                boolean hasPro = MobileAppConstants.APPTYPE.equals("TerraMap") && GECServer.get().isProVersion();
                for (String f : setOfExistingTiles) {
                    MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                    // File names that filenameToTile cannot parse yield null and are skipped.
                    if (tile != null) {
                        GECTile g = new GECTile(tile);
                        String inApps = g.getInApps();

                        if (inApps != null && !hasPro &&
                                !GECServer.get().listOfActivePurchasedInAppsContains(inApps) &&
                                !GECServer.get().listOfEnableInAppsContains(inApps)) {
                            if (isTileToBeCancelled(f)) {
                                // if is Lite we never delete a tile.
                                if ((!MobileAppConstants.APPTYPE.equals("TerraMap")||!GECServer.get().isLiteVersion())&&
                                        setOfExistingTiles.size() > MobileAppConstants.LITE_NUMBEROFTILES) {
                                    deleteDownloadedTile(tile);

                                }
                                // The pending entry is dropped even when the tile was kept, so a
                                // kept tile starts a new fourteen-day wait on the next run.
                                removeTilePendingCancellation(f);
                            } else {
                                addTilePendingCancellation(f);
                            }
                        } else if (
                                inApps != null && (GECServer.get().listOfActivePurchasedInAppsContains(inApps) ||
                                        GECServer.get().listOfEnableInAppsContains(inApps))) {
                            // A tile that became purchased or enabled again leaves the queue, so a
                            // later lapse starts a new wait.
                            removeTilePendingCancellation(f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches names ignoring case and compares epoch seconds; 60*60*24*14 is 1,209,600 seconds,
     * and only a strictly greater age counts. A tile not in the list returns false.
     */
    private boolean isTileToBeCancelled(String tile) {
        Boolean toBeDeleted = false;
        Date currentTime = Calendar.getInstance().getTime();
        ArrayList<tileToDeleteItem> listOfTiles = restoreTilesCandidateToBeCancelled();
        for (int i = 0; i < listOfTiles.size(); i++) {
            tileToDeleteItem item = listOfTiles.get(i);
            if (item.getTileName().equalsIgnoreCase(tile)) {
                if (currentTime.getTime()/1000 - item.getTime() > 60*60*24*14) { toBeDeleted = true; }
            }
        }
        return toBeDeleted;
    }

    private void addTilePendingCancellation(String tile) {
        // The first timestamp is kept: a tile already pending is not re-added, so repeated runs do
        // not reset its wait.
        Boolean tileFound = false;
        Date currentTime = Calendar.getInstance().getTime();
        ArrayList<tileToDeleteItem> listOfTiles = restoreTilesCandidateToBeCancelled();
        for (int i = 0; i < listOfTiles.size(); i++) {
            tileToDeleteItem item = listOfTiles.get(i);
            if (item.getTileName().equalsIgnoreCase(tile)) {
                tileFound = true;
            }
        }
        if (!tileFound) {
            // Time is stored in epoch seconds, the unit isTileToBeCancelled compares against.
            listOfTiles.add(new tileToDeleteItem(tile,currentTime.getTime()/1000));
            storeTilesCandidateToBeCancelled(listOfTiles);
        }
    }

    /**
     * Rebuilds the list without entries matching the name (ignoring case) and writes preferences
     * only if something was removed.
     */
    public void removeTilePendingCancellation (String tile) {
        Boolean tileFound = false;
        Date currentTime = Calendar.getInstance().getTime();
        ArrayList<tileToDeleteItem> listOfTiles = new ArrayList<>();
        ArrayList<tileToDeleteItem> restoredList = restoreTilesCandidateToBeCancelled();
        for (int i = 0; i<restoredList.size();i++){
            tileToDeleteItem item = restoredList.get(i);
            if (!item.getTileName().equalsIgnoreCase(tile)) {
                listOfTiles.add(item);
            } else {
                tileFound = true;
            }
        }
        if (tileFound) {
            storeTilesCandidateToBeCancelled(listOfTiles);
        }

    }

    /**
     * Each item becomes one JSON string in a string set, so two items with the same name and time
     * collapse into one. An empty list removes the key instead of storing an empty set.
     */
    private void storeTilesCandidateToBeCancelled(ArrayList<tileToDeleteItem> list) {
        Set<String> setOfCandidateDeletedTiles = new HashSet<String>();
        if (list.size() > 0) {
            for (tileToDeleteItem tileItem : list) {
                String data = tileItem.getDataAsJsonObject().toString();
                setOfCandidateDeletedTiles.add(data);
            }
            mPrefs.edit().putStringSet("tiles_candidateptobecancelled", setOfCandidateDeletedTiles).apply();
        } else {
            mPrefs.edit().remove("tiles_candidateptobecancelled").apply();
        }

    }

    /**
     * Reads the set written by storeTilesCandidateToBeCancelled; a missing key gives an empty
     * list, and entries whose JSON cannot be read are logged and skipped.
     */
    private ArrayList<tileToDeleteItem> restoreTilesCandidateToBeCancelled() {
        ArrayList<tileToDeleteItem> array = new ArrayList<tileToDeleteItem>();
        Set<String> tempSetOfTiles = mPrefs.getStringSet("tiles_candidateptobecancelled", null);
        if (tempSetOfTiles != null) {
            Log.i(TAG, "Called Found to restore " + tempSetOfTiles.size());
            for (String temp : tempSetOfTiles) {
                try {
                    JSONObject json = new JSONObject(temp);
                    String name = json.getString("name");
                    // The time is stored as a string in the JSON, matching getDataAsJsonObject, so
                    // it is parsed back to a Long here.
                    Long time = Long.parseLong(json.getString("time"));
                    tileToDeleteItem item = new tileToDeleteItem(name, time);
                    array.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * One pending tile: its file name and the epoch second it was first queued.
     */
    private class tileToDeleteItem implements Serializable {
        String mTileName;
        Long mTime;

        tileToDeleteItem(String tileName, Long time) {
            mTileName = tileName;
            mTime = time;
        }

        String getTileName() {
            return mTileName;
        }

        Long getTime() {
            return mTime;
        }

        /**
         * The time is written as a string; restoreTilesCandidateToBeCancelled parses it back with
         * Long.parseLong.
         */
        private JSONObject getDataAsJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", getTileName());
                json.put("time", String.valueOf(getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Wipes downloaded map data from every tile folder: vector, both raster folders, overlays, the
     * SL3D subfolder, shading when enabled, and the extra-tiles tree. Files go straight to disk
     * deletion without going through the map view.
     */
    public void deleteAllDownloadedTiles(){

        // vector
        File sdcardTILES = new File(MobileAppConstants.dirTILES);
        if (sdcardTILES.isDirectory()) {
            File[] sDirFiles = sdcardTILES.listFiles();
            for (File dirFile : sDirFiles) {
                // Only plain files are removed here; subfolders of the vector folder are left
                // alone.
                if (dirFile.isFile()) {
                    dirFile.delete();
                }
            }
        }
        /**********************************/
        // raster
        File sdcardMBTILES0 = new File(MobileAppConstants.dirMBTILES0);
        // list() returns null when the path is not a readable directory, so this doubles as an
        // existence check.
        if (sdcardMBTILES0.list() != null) {
            File[] sDirFiles = sdcardMBTILES0.listFiles();
            for (File dirFile : sDirFiles) {
                // Names containing "World" are kept except World.GECRE, matched ignoring case.
                // Example: "World.GEC" stays, "world.gecre" and "8-x.GEC" are deleted.
                if (dirFile.isFile() &&
                        (!dirFile.getName().contains("World")||
                                dirFile.getName().equalsIgnoreCase("World.GECRE"))) {
                    dirFile.delete();
                }
            }
        }
        File sdcardMBTILES1 = new File(MobileAppConstants.dirMBTILES1);
        if (sdcardMBTILES1.list() != null) {
            File[] sDirFiles = sdcardMBTILES1.listFiles();
            for (File dirFile : sDirFiles) {
                // In the second raster folder every name containing "World" is kept, with no
                // exception.
                if (dirFile.isFile() && !dirFile.getName().contains("World")) {
                    dirFile.delete();
                }
            }
        }
        /**********************************/
        // OVERLAY
        File sdcardOverlayTILES = new File(MobileAppConstants.dirOverlayTiles);
        if (sdcardOverlayTILES.isDirectory()) {
            File[] sDirFiles = sdcardOverlayTILES.listFiles();
            for (File dirFile : sDirFiles) {
                // File.delete removes only files and empty directories, so the SL3D subfolder is
                // handled in the next block after its contents.
                dirFile.delete();
            }
        }
        /**********************************/
        // TileSL3D folder
        File dirTileSL3D = new File(MobileAppConstants.dirOverlayTiles + "/SL3D");
        if (dirTileSL3D.isDirectory()) {
            File[] sDirFiles = dirTileSL3D.listFiles();
            for (File dirFile : sDirFiles) {
                dirFile.delete();
            }
        }
        /**********************************/
        // SHADING
        if (MobileAppConstants.HAS_SHADING.equals("True")) {
            File sdcardShadingTILES = new File(MobileAppConstants.dirShadingTiles);
            if (sdcardShadingTILES.isDirectory()) {
                File[] sDirFiles = sdcardShadingTILES.listFiles();
                for (File dirFile : sDirFiles) {
                    dirFile.delete();
                }
            }
        }
        /**********************************/
        // Extra in raster
        File extraTiles = new File(MobileAppConstants.dirExtraTiles);
        // The extra folder holds subfolders, so it goes through the shell-based recursive delete.
        deleteRecursive(extraTiles);
    }

    public void replaceDownloadedTile(File existentFile, File newFile) {
        // Replacement goes through the map view, which must already be set by get(myMapView).
        mMapView.replaceLocalTile(existentFile.getAbsolutePath(), newFile.getAbsolutePath());
    }

    /**
     * Removes a tile's main file and every companion file derived from it (overlay, optional
     * overlay, extra raster, shading when enabled, and per-type extras in raster mode), and resets
     * its smart routing data. Requires the map view and SmartRoutingManager instance to exist.
     */
    public void deleteDownloadedTile(MapTileGEC tile) {
        mMapView.deleteLocalTile(tile.toFullPath());//delete map
        SmartRoutingManager.get().resetSmartRouting(tile);// delete Smart Routing

        MapTileGEC overlayTile = MapTileGEC.tileOverlay(tile);
        mMapView.deleteLocalTile(overlayTile.toFullPath());//delete overlay

        MapTileGEC optionalOverlayTile = MapTileGEC.tileOptionalOverlay(tile);
        mMapView.deleteLocalTile(optionalOverlayTile.toFullPath());//delete optional overlay

        MapTileGEC extraRasterTile = MapTileGEC.tileExtraRaster(tile);
        mMapView.deleteLocalTile(extraRasterTile.toFullPath());//delete extra raster mbtiles

        if (MobileAppConstants.HAS_SHADING.equals("True")) {
            MapTileGEC shadingTile = MapTileGEC.tileShading(tile);
            mMapView.deleteLocalTile(shadingTile.toFullPath());// delete shading
        }

        if (MobileAppConstants.HAS_EXTRA.equals("True") && MobileAppConstants.APPMAPSTYPE.equals("Raster")) {
            // The tile's extras in-app string selects which extra types may exist; an empty string
            // means the tile has no extras.
            String extrasInApps = TilesDatabaseHelper.getDatabase().tileExtraInApps(tile);
            if (extrasInApps.length() > 0) {
                ArrayList<String> listOfDownloadedExtras = InAppManager.get().listOfPurchasedExtraTypes(extrasInApps);
                for (String extra : listOfDownloadedExtras) {
                    extraRasterTile = MapTileGEC.tileExtra(tile, extra);
                    mMapView.deleteLocalTile(extraRasterTile.toFullPath());//delete extra mbtiles
                }
                // check Enabled extra
                listOfDownloadedExtras = GECServer.get().listOfEnabledExtraTypes(extrasInApps);
                for (String extra : listOfDownloadedExtras) {
                    extraRasterTile = MapTileGEC.tileExtra(tile, extra);
                    mMapView.deleteLocalTile(extraRasterTile.toFullPath());//delete extra mbtiles
                }
            }
        }
    }

    /**
     * For each tile, deletes the local files the database no longer lists for it, using the map
     * view when one exists and direct deletion otherwise. Smart routing is reset only for the
     * vector file and only when its manager exists.
     */
    public static void deleteFilesNotInTListForTiles(ArrayList<GECTile> tilesList) {
        for (GECTile t : tilesList) {
            File tileFile;
            MapTileGEC tile = t.getMapTile();
            String pathname;

            //clean vector's maps not with tile in DB
            pathname = tile.toFullPath();
            tileFile = new File(pathname);
            if ((tileFile.exists()) && (!TilesDatabaseHelper.getDatabase().tileHasVector(tile))) {
                if (mMapView != null) {
                    mMapView.deleteLocalTile(pathname);//delete map
                } else {
                    tileFile.delete();//delete map
                }
                if (SmartRoutingManager.get() != null) {
                    SmartRoutingManager.get().resetSmartRouting(tile);// delete Smart Routing
                }
            }

            //clean overlay not with mandatory Overlay
            pathname = MapTileGEC.tileOverlay(tile).toFullPath();
            tileFile = new File(pathname);
            // The mandatory overlay file stays only when the tile has an overlay and it is
            // mandatory.
            if ((tileFile.exists()) && ((!TilesDatabaseHelper.getDatabase().tileHasOverlay(tile))
                    || (!TilesDatabaseHelper.getDatabase().tileHasMandatoryOverlay(tile)))) {
                if (mMapView != null) {
                    mMapView.deleteLocalTile(pathname);//delete map
                } else {
                    tileFile.delete();//delete map
                }
            }

            //clean overlay without mandatory Overlay
            pathname = MapTileGEC.tileOptionalOverlay(tile).toFullPath();
            tileFile = new File(pathname);
            // The optional overlay file stays only when the tile has an overlay and it is not
            // mandatory, so at most one of the two overlay files survives.
            if ((tileFile.exists()) && ((!TilesDatabaseHelper.getDatabase().tileHasOverlay(tile))
                    || (TilesDatabaseHelper.getDatabase().tileHasMandatoryOverlay(tile)))) {
                if (mMapView != null) {
                    mMapView.deleteLocalTile(pathname);//delete map
                } else {
                    tileFile.delete();//delete map
                }
            }

            //clean extra raster without SL3D
            pathname = MapTileGEC.tileExtraRaster(tile).toFullPath();
            tileFile = new File(pathname);
            // The extra raster file is kept only while the database lists an SL3D extra raster for
            // the tile.
            if ((tileFile.exists()) && ((!TilesDatabaseHelper.getDatabase().tileHasExtraRaster(tile, "SL3D")))) {
                if (mMapView != null) {
                    mMapView.deleteLocalTile(pathname);//delete map
                } else {
                    tileFile.delete();//delete map
                }
            }

            // shading files are only checked, never deleted here
            if (MobileAppConstants.HAS_SHADING.equals("True")){
                pathname = MapTileGEC.tileShading(tile).toFullPath();
                tileFile = new File(pathname);
                tileFile.exists();
            }
        }
    }

    /**
     * Returns file names starting with "8-", or null when none are found. Raster mode reads only
     * the first raster folder; otherwise names come from the vector and overlay folders together.
     */
    public static Set<String> loadListOfDownloadedTiles() {
        Set<String> setOfExistingTiles = null;

        /**********************************/
        // raster
        if (MobileAppConstants.APPMAPSTYPE.equals("Raster")){
            File sdcardMBTILES0 = new File(MobileAppConstants.dirMBTILES0);
            int count = 0;
            // A missing folder or a listing failure gives null, the same result as an empty
            // folder.
            if (sdcardMBTILES0.exists()) {
                File[] sDirFiles = sdcardMBTILES0.listFiles();
                if (sDirFiles == null) {
                    return setOfExistingTiles;
                }
                for (File dirFile : sDirFiles) {
                    String name = dirFile.getName();
                    Log.i("DEBUG TILE NAME", "Tile name is: "+name + " init is: " + name.substring(0,1));
                    // First pass counts matching names so the set can be sized before the second
                    // pass fills it.
                    if (name.substring(0,2).equals("8-")) {
                        count++;
                    }
                }
                if (count!=0) {
                    setOfExistingTiles = new HashSet<String>(count);
                    for (File dirFile : sDirFiles) {
                        String name = dirFile.getName();
                        if (name!=null && name.substring(0,2).equals("8-")) {
                            setOfExistingTiles.add(name);
                        }
                    }
                }
            }
            return setOfExistingTiles;
        }
        /**********************************/
        // vector
        File dirTILES = new File(MobileAppConstants.dirTILES);
        File dirTILES_Overlay = new File(MobileAppConstants.dirOverlayTiles);

        setOfExistingTiles = new HashSet<String>();
        String name;

        if (dirTILES.exists()) {
            File[] sDirFiles = dirTILES.listFiles();
            if (sDirFiles != null) {
                for (File dirFile : sDirFiles) {
                    name = dirFile.getName();
                    if (name!=null && name.substring(0, 2).equals("8-")) {
                        setOfExistingTiles.add(name);
                    }
                }
            }
        }
        if (dirTILES_Overlay.exists()) {
            File[] sDirFiles = dirTILES_Overlay.listFiles();
            if (sDirFiles != null) {
                for (File dirFile : sDirFiles) {
                    name = dirFile.getName();
                    if (name!=null && name.substring(0, 2).equals("8-")) {
                        //overlay file might have been saved with extension "RE", subsequently we need to map it to name with "GEC"
                        if(!setOfExistingTiles.contains(name.replace("GECRE", "GEC"))){
                            setOfExistingTiles.add(name.replace("GECRE", "GEC"));
                        }

                        if(!setOfExistingTiles.contains(name)){
                            setOfExistingTiles.add(name);
                        }
                    }
                }
            }
        }
        /**********************************/

        if (setOfExistingTiles.size() > 0) {
            return setOfExistingTiles;
        } else {
            return null;
        }
    }

    /**
     * Same listing as the vector branch of loadListOfDownloadedTiles but without the overlay
     * folder, so overlay-only tiles are not included; returns null when nothing matches.
     */
    public static Set<String> loadListOfDownloadedVectorTiles() {
        Set<String> setOfExistingTiles = null;
        /**********************************/
        // vector
        File dirTILES = new File(MobileAppConstants.dirTILES);

        setOfExistingTiles = new HashSet<String>();
        String name;

        if (dirTILES.exists()) {
            File[] sDirFiles = dirTILES.listFiles();
            if (sDirFiles != null) {
                for (File dirFile : sDirFiles) {
                    name = dirFile.getName();
                    if (name!=null && name.substring(0, 2).equals("8-")) {
                        setOfExistingTiles.add(name);
                    }
                }
            }
        }
        if (setOfExistingTiles.size() > 0) {
            return setOfExistingTiles;
        } else {
            return null;
        }
    }


    public static int getNumberOfDownloadedTiles() {
        int numberOfTiles = 0;
        // The folder is listed twice, once for the null check and once for the size; the count is
        // 0 when nothing is downloaded.
        if (GECTileManager.loadListOfDownloadedTiles() != null) {
            numberOfTiles = GECTileManager.loadListOfDownloadedTiles().size();
        }
        return numberOfTiles;
    }

    /**
     * Counts downloaded tiles the database marks IS_ALREADY_DOWNLOADED_FORPRO; unparsable names
     * and a missing database add nothing.
     */
    public static int getNumberOfDownloadedTilesForPro() {
        int numberOfTiles = 0;
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();

        if (downloadedTilesMobile != null) {
            for (String f : downloadedTilesMobile) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if (tile != null) {
                    if (TilesDatabaseHelper.getDatabase()!=null && TilesDatabaseHelper.getDatabase().tileStatus(tile) == GECTile.Status.IS_ALREADY_DOWNLOADED_FORPRO) {// DONE_FOR_PRO
                        numberOfTiles++;
                    }
                }
            }
        }
        return numberOfTiles;
    }

    /**
     * Counts downloaded tiles whose database status is SHALL_BE_UPDATED, with the same skipping
     * rules as the pro count above.
     */
    public static int getNumberOfTilesToUpdate() {
        int numberOfTiles = 0;
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();

        if (downloadedTilesMobile != null) {
            for (String f : downloadedTilesMobile) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if (tile != null) {
                    if (TilesDatabaseHelper.getDatabase()!=null && TilesDatabaseHelper.getDatabase().tileStatus(tile) == GECTile.Status.SHALL_BE_UPDATED) {
                        numberOfTiles++;
                    }
                }
            }
        }
        return numberOfTiles;
    }

    /**
     * Returns an empty set, not null, when nothing needs updating.
     */
    public static Set<GECTile> getListOfTilesToUpdate(){
        HashSet<GECTile> gecTileHashSet = new HashSet<>();
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();

        // Opens the database from the asset folder if no instance exists yet, so the status checks
        // below can run.
        if (TilesDatabaseHelper.getDatabase()==null){
            Log.i("TILE2.0","TilesDatabaseHelper NULL");
            TilesDatabaseHelper.initializeDatabase(ApplicationContextProvider.getContext(),new File(MobileAppConstants.mobileAssetDir));
        }

        if (downloadedTilesMobile != null) {
            for (String f : downloadedTilesMobile) {
                Log.i("TILE2.0","Check Update: "+f);
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if ((tile != null) && (TilesDatabaseHelper.getDatabase()!=null)) {
                    Log.i("TILE2.0","TilesDatabaseHelper NULL");
                    if (TilesDatabaseHelper.getDatabase().tileStatus(tile) == GECTile.Status.SHALL_BE_UPDATED) {
                        Log.i("TILE2.0","To Update: "+f);
                        gecTileHashSet.add(new GECTile(tile));
                    }
                }
            }
        }
        return gecTileHashSet;
    }

    /**
     * Returns an empty set if a vector file starting with "8-75.0-96.0" is already present;
     * otherwise, including when no vector tiles exist, a set with that single tile.
     */
    public static Set<GECTile> getListOfSail250Tiles() {
        HashSet<GECTile> tileSet = new HashSet<>();
        Set<String> downloadedTilesMobile = loadListOfDownloadedVectorTiles();
        boolean hasSail250 = false;
        if (downloadedTilesMobile == null){
            Log.d(TAG,"EVTEST Downloaded tiles is null");
        } else {
            hasSail250 = downloadedTilesMobile.stream().anyMatch(file -> file.startsWith("8-75.0-96.0"));
        }
        if (downloadedTilesMobile != null && hasSail250){
            return tileSet;
        }
        // Add 8-75.0-96.0
        MapTileGEC tile = MapTileGEC.filenameToTile("8-75.0-96.0", 0);
        tileSet.add(new GECTile(tile));
        return tileSet;
    }

    /**
     * True if any downloaded tile's in-app string contains "italy" in any case; the loop keeps
     * scanning after a match.
     */
    public static boolean hasItalyTile(){
        boolean result = false;
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();
        if (downloadedTilesMobile!=null){
            for (String f : downloadedTilesMobile) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if ((tile != null) && (TilesDatabaseHelper.getDatabase()!=null)) {
                 String inApps = TilesDatabaseHelper.getDatabase().tileInApps(tile);
                 Log.i(TAG,"Found in apps"+inApps);
                 if (TilesDatabaseHelper.getDatabase().tileInApps(tile).toLowerCase().contains("italy")){
                     result = true;
                    }
                }
            }
        }
        return result;
    }
    /**
     * In-app strings of three characters or fewer are skipped before the case-insensitive
     * "worldviewer" search.
     */
    public static boolean hasUSTile(){
        boolean result = false;
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();
        if (downloadedTilesMobile!=null && downloadedTilesMobile.size()>0){
            for (String f : downloadedTilesMobile) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if ((tile != null) && (TilesDatabaseHelper.getDatabase()!=null)) {
                    String inApps = TilesDatabaseHelper.getDatabase().tileInApps(tile);
                    if (inApps!=null && inApps.length()>3){
                        Log.i(TAG,"Found in apps"+inApps);
                        if (TilesDatabaseHelper.getDatabase().tileInApps(tile).toLowerCase().contains("worldviewer")){
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Substring match ignoring case, so a short area text matches any in-app string containing it;
     * in-app strings of three characters or fewer are skipped.
     */
    public static boolean thereIsADownloadedTileForArea (String area) {
        boolean result = false;
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();
        if (downloadedTilesMobile!=null && downloadedTilesMobile.size()>0){
            for (String f : downloadedTilesMobile) {
                MapTileGEC tile = MapTileGEC.filenameToTile(f, 0);
                if ((tile != null) && (TilesDatabaseHelper.getDatabase()!=null)) {
                    String inApps = TilesDatabaseHelper.getDatabase().tileInApps(tile);
                    if (inApps!=null && inApps.length()>3){
                        Log.i(TAG,"Found in apps"+inApps);
                        if (TilesDatabaseHelper.getDatabase().tileInApps(tile).toLowerCase().contains(area.toLowerCase())){
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }



    public static boolean almostOneTile() {

        // Because the loader returns null instead of an empty set, a non-null result already means
        // at least one tile exists.
        Set<String> downloadedTilesMobile = loadListOfDownloadedTiles();

        if (downloadedTilesMobile != null && downloadedTilesMobile.size()>0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums bytes of downloaded map data across the tile folders. Names containing "World" are left
     * out of both raster folders, including World.GECRE, which deleteAllDownloadedTiles does
     * remove.
     */
    public static long calculateTilesSize() {

        long size = 0;

        File sdcardTILES = new File(MobileAppConstants.dirTILES);
        if (sdcardTILES.list() != null) {
            File[] sDirFiles = sdcardTILES.listFiles();
            for (File dirFile : sDirFiles) {
                if (dirFile.isFile()) {
                    size += dirFile.length();
                }
            }
        }


        File sdcardMBTILES = new File(MobileAppConstants.dirMBTILES0);
        if (sdcardMBTILES.list() != null) {
            File[] sDirFiles = sdcardMBTILES.listFiles();
            for (File dirFile : sDirFiles) {
                if (dirFile.isFile() && !dirFile.getName().contains("World")) {
                    size += dirFile.length();
                }
            }
        }
        sdcardMBTILES = new File(MobileAppConstants.dirMBTILES1);
        if (sdcardMBTILES.list() != null) {
            File[] sDirFiles = sdcardMBTILES.listFiles();
            for (File dirFile : sDirFiles) {
                if (dirFile.isFile() && !dirFile.getName().contains("World")) {
                    size += dirFile.length();
                }
            }
        }


        File sdcardOverlayTILES = new File(MobileAppConstants.dirOverlayTiles);
        if (sdcardOverlayTILES.list() != null) {
            File[] sDirFiles = sdcardOverlayTILES.listFiles();
            for (File dirFile : sDirFiles) {
                if (dirFile.isFile()) {
                    size += dirFile.length();
                }
            }
        }

        File dirTileSL3D = new File(MobileAppConstants.dirOverlayTiles + "/SL3D");
        if (dirTileSL3D.list() != null) {
            File[] sDirFiles = dirTileSL3D.listFiles();
            for (File dirFile : sDirFiles) {
                if (dirFile.isFile()) {
                    size += dirFile.length();
                }
            }
        }

        File sdcardExtraTiles = new File(MobileAppConstants.dirExtraTiles);
        if (sdcardExtraTiles.list() != null) {
            File[] sDirFiles = sdcardExtraTiles.listFiles();
            for (File dirFile : sDirFiles) {
                // Goes one level deep: files in subfolders of the extra folder are counted, deeper
                // levels are not.
                if (dirFile.isDirectory()) {
                    File[] subDirFiles = dirFile.listFiles();
                    for (File fileSub : subDirFiles) {
                        if (fileSub.isFile()) {
                            size += fileSub.length();
                        }
                    }
                } else {
                    size += dirFile.length();
                }
            }
        }

        return size;
    }

    /**********************************************************/
    /***************** GRID TILES MANAGEMENT ******************/
    /**********************************************************/

    /**
     * We use 3 Map Layers, to create a grid that represents the
     * existing tiles to download. For each tile in the grid it is
     * displayed: a colored area + a border + a symbol representing
     * the current Status-Update of the tile.
     *
     */
    public void createGridTilesInRect(myBoundingBox boundingBox) {
        List<GECTile> listOfTiles = new ArrayList<GECTile>(50);

        // Retrieve all Tiles in the current bounding box
        List<myBoundingBox> boundingBoxes = boundingBox.getAntimeridianBBoxes();
        for(myBoundingBox bBox:boundingBoxes) {
            myMapTile northEastGECTile = myMapTile.latlongToTile(new myGeoPoint(bBox.getLatNorthE6(), bBox.getLonEastE6()), MobileAppConstants.VECTORTILEZOOMLEVEL);
            myMapTile southWestGECTile = myMapTile.latlongToTile(new myGeoPoint(bBox.getLatSouthE6(), bBox.getLonWestE6()), MobileAppConstants.VECTORTILEZOOMLEVEL);
            for (int i = southWestGECTile.getX(); i <= northEastGECTile.getX(); i++) {
                // Y runs from the north-east tile to the south-west tile, so the loop assumes tile
                // Y grows southward; otherwise the range is empty.
                for (int j = northEastGECTile.getY(); j <= southWestGECTile.getY(); j++) {
                    listOfTiles.add(new GECTile(MapTileGEC.tileToVectorTile(new myMapTile(MobileAppConstants.VECTORTILEZOOMLEVEL, i, j))));
                }
            }
        }
        // Display Tiles
        List<GECTile> listOfTilesToAdd = new ArrayList<GECTile>(listOfTiles);
        if (!listOfTilesToAdd.isEmpty()) {
            // removeAll relies on GECTile.equals to recognise tiles already shown.
            listOfTilesToAdd.removeAll(mGridTiles);
        }

        List<GECTile> listOfTilesToDelete = new ArrayList<GECTile>(mGridTiles);
        listOfTilesToDelete.removeAll(listOfTiles);
        // Deleting first means a tile removed here and added back in the same call is not left
        // twice in mGridTiles.
        deleteGridTiles(listOfTilesToDelete);
        addGridTiles(listOfTilesToAdd);
    }

    public void updateGridTile(GECTile gecTile) {
        if (mGridTiles != null) {
            // Iterates a copy because deleteGridTile and addGridTile change mGridTiles during the
            // loop. The given tile replaces the matching one, so its current state is redrawn.
            List<GECTile> gTiles = getAllGridTiles();
            for (GECTile gTile : gTiles) {
                if (gTile.equals(gecTile)) {
                    deleteGridTile(gTile);
                    addGridTile(gecTile);
                }
            }
        }
    }

    /**
     * Adds the GECTiles to the separated Map Layers.
     */
    public void addGridTile(GECTile gecTile) {
        // If the tile can not be drawn
        if (!gecTile.canBeDrawn()) {
            // A tile that cannot be drawn is not tracked either, so a later createGridTilesInRect
            // call will try to add it again.
            return;
        }
        mPolyLayer.addAnnotation(gecTile, false);
        mBorderLayer.addAnnotation(gecTile.getBorder(), false);
        mSymbolLayer.addAnnotation(gecTile.getMarker(), false);
        // Added to the list after the three annotations, keeping mGridTiles equal to what the
        // layers show.
        mGridTiles.add(gecTile);
    }

    /**
     * Adds the GECTiles to the separated Map Layers.
     */
    public void addGridTiles(List<GECTile> listOfGECTiles) {
        for (GECTile tile : listOfGECTiles)
            addGridTile(tile);
    }

    public List<GECTile> getAllGridTiles() {
        // Returns a copy so callers can change the grid while iterating.
        return new ArrayList<GECTile>(mGridTiles);
    }

    /**
     * Deletes the GECTile from the separated Map Layers.
     */
    public void deleteGridTile(GECTile gecTile) {
        // Each layer is cleared of the tile's entry by the tile's GEC id.
        mPolyLayer.deleteAnnotationByID(gecTile.getGECId());
        mBorderLayer.deleteAnnotationByID(gecTile.getGECId());
        mSymbolLayer.deleteAnnotationByID(gecTile.getGECId());
        mGridTiles.remove(gecTile);
    }

    /**
     * Deletes the GECTiles from the separated Map Layers.
     */
    public void deleteGridTiles(List<GECTile> gecTiles) {
        for (GECTile tile : gecTiles)
            deleteGridTile(tile);
    }

    /**
     * Deletes the GECTiles from the separated Map Layers.
     */
    public void deleteAllGridTiles() {
        // Clears all three layers, then the tracking list, so the grid and mGridTiles are both
        // empty afterwards.
        mPolyLayer.deleteAllAnnotations();
        mBorderLayer.deleteAllAnnotations();
        mSymbolLayer.deleteAllAnnotations();
        mGridTiles.clear();
    }

    /**
     * This method is called when a tile is clicked. If it finds
     * a tile with the same ID, then it will perform its "onclick"
     * code.
     */
    public boolean OnObjectClicked(String annotationID) {
        // Walks a copy because the matching tile is deleted and re-added during the loop. It is
        // deleted, gets its tap handling, then is added back so the layers show its updated state;
        // only the first match is handled. False means the id belongs to no grid tile.
        List<GECTile> gecTiles = getAllGridTiles();
        for (GECTile gecTile : gecTiles) {
            if (gecTile.getGECId().equals(annotationID)) {
                deleteGridTile(gecTile);
                gecTile.onSingleTapConfirmed(mMapView);
                addGridTile(gecTile);
                return true;
            }
        }
        return false;
    }

    /**********************************************************/
    /******************** UTIL FUNTIONS ***********************/
    /**********************************************************/

    /**
     * The function provides a list of GECTiles between two geolocalized
     * points corresponding to the top left, and bottom right. In another
     * words, if the two points represent a rectangle, this method provides
     * all existing GECtiles inside.
     */
    private List<GECTile> listOfGECTilesInBox(myIGeoPoint topLeftPoint, myIGeoPoint bottomRightPoint) {
        myMapTile northEastGECTile = myMapTile.latlongToTile(bottomRightPoint, MobileAppConstants.VECTORTILEZOOMLEVEL);
        myMapTile southWestGECTile = myMapTile.latlongToTile(topLeftPoint, MobileAppConstants.VECTORTILEZOOMLEVEL);
        List<GECTile> listOfGECtiles = new ArrayList<GECTile>(50);
        for (int i = southWestGECTile.getX(); i <= northEastGECTile.getX(); i++) {
            for (int j = northEastGECTile.getY(); j <= southWestGECTile.getY(); j++) {
                listOfGECtiles.add(new GECTile(MapTileGEC.tileToVectorTile(new myMapTile(MobileAppConstants.VECTORTILEZOOMLEVEL, i, j))));
            }
        }
        return listOfGECtiles;
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {

            // Runs a shell "rm -r -f" on the absolute path; Runtime.exec starts the process
            // without waiting, so removal may still be running when this returns. An IOException
            // from starting it is swallowed.
            String deleteCmd = "rm -r -f " + fileOrDirectory.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();

            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
            }
        }
    }


    /**
     * Returns true when smart routing is off or routes are edited manually. Otherwise the tile
     * under the point must have no mandatory overlay and must appear in the downloaded list, and
     * each refusal shows a dialog before returning false.
     */
    public boolean checkTileIsAvailableForRouting(Activity activity, myGeoPoint point) {
        // RouteManager.get() must not be null here; requireNonNull throws otherwise.
        if (!SmartRoutingManager.get().isEnabled() ||
                Objects.requireNonNull(RouteManager.get()).getEditingMode() == MobileAppConstants.ROUTEMANAGER_EDITMODE_MANUAL) {
            // Smart routing off or manual editing: no tile needed
            return true;
        } else {
            MapTileGEC tile = MapTileGEC.latlongToVectorTile(point);
            // The file name is compared against names from loadListOfDownloadedTiles, which
            // include vector names derived from overlay files.
            String tileName = tile.toFilename();
            boolean hasOverlay = false;
            if (TilesDatabaseHelper.getDatabase()!=null) {
                hasOverlay = TilesDatabaseHelper.getDatabase().tileHasMandatoryOverlay(tile);
            }

            // A mandatory overlay gives the raster-only dialog, which has no download option.
            if (hasOverlay) {
                // Special alert
                this.sendOnlyRasterAlert(activity);
                return false;
            }
            Set<String> setOfExistingTiles = GECTileManager.loadListOfDownloadedTiles();
            if (setOfExistingTiles != null) {
                if (setOfExistingTiles.contains(tileName)) {
                    Log.d(TAG,"DBGNoTile tile downloaded");
                    return true;
                } else {
                    Log.d(TAG,"DBGNoTile tile  not downloaded");
                    this.sendNotDownloadedAlert(activity, point);
                    return false;
                }
            } else {
                this.sendNotDownloadedAlert(activity, point);
                return false;
            }

        }
    }

    /**
     * Information-only dialog; its OK button just closes it.
     */
    public void sendOnlyRasterAlert(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sr_datanotavailable)
                .setMessage(R.string.sr_raster_area)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The import button starts a download request for the tapped point through
     * sendDownloadTileEvent; cancel only closes.
     */
    public void sendNotDownloadedAlert(final Activity activity, final myGeoPoint point) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sr_datanotavailable)
                .setMessage(R.string.sr_tilenotdownloaded)
                .setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendDownloadTileEvent(activity, point);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void sendDownloadTileEvent(Activity activity, myGeoPoint point) {
        Intent intent = new Intent("Gec_Event_PrepareForTileDownloading");
        // The cast needs the point to be Serializable at runtime, otherwise a ClassCastException
        // is thrown.
        intent.putExtra("Gec_Message_TileDownlaod_Coordinates", (Serializable) point);
        // Sent through the local broadcast manager, so only receivers inside this app get the
        // download request.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
