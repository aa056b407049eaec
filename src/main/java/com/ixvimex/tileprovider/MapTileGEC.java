/*
 * Identifies a map tile by zoom, x and y together with a layer type, an optional presentation and
 * a sub-directory, and maps it to a file name and storage path. Instances come only from the
 * static factories. These either copy another tile's coordinates with a new type or presentation,
 * or find the tile containing a point at the fixed vector or MB zoom level. toPersistentBundle and
 * persistentBundleToTile round-trip the fields through a PersistableBundle. Paths depend on zoom,
 * type and the build-wide APPMAPSTYPE setting; tiles at any other zoom yield an empty path.
 */
package com.ixvimex.tileprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myIGeoPoint;
import com.ixvimex.GCInterface.myMapTile;
import com.ixvimex.constants.MobileAppConstants;

public class MapTileGEC extends myMapTile {

    /**
     * Bundles persist the ordinal of this type, so reordering the constants would change how
     * stored bundles decode.
     */
    private enum typeTile {
        TILE_STANDARD,
        TILE_OVERLAY,
        TILE_EXTRA,
        TILE_SHADING,
        TILE_OVERLAY_OPTIONAL,
        TILE_RASTER_SL3D
    }

    /**
     * -1 means no fixed presentation; presentation() then falls back to the styleMap preference.
     */
    private int mPresentation = -1;
    /**
     * Empty means no sub-directory; the raster and extra path builders test for that.
     */
    private String mSubDir = "";
    private typeTile mType = typeTile.TILE_STANDARD;

    private MapTileGEC (int zoomLevel, int tileX, int tileY, int presentation) {
        super (zoomLevel, tileX, tileY);
        mPresentation = presentation;
    }

    private MapTileGEC (myMapTile tile, int presentation) {
        super (tile.getMapZoomLevel(), tile.getX(), tile.getY());
        mPresentation = presentation;
    }

    private MapTileGEC (myMapTile tile, typeTile typeTile) {
        super (tile.getMapZoomLevel(), tile.getX(), tile.getY());
        mType = typeTile;
    }

    private MapTileGEC (myMapTile tile, typeTile typeTile, String subDir) {
        super (tile.getMapZoomLevel(), tile.getX(), tile.getY());
        mType = typeTile;
        mSubDir = subDir;
    }


    /**
     * Rebuilds a tile from toPersistentBundle output and returns null when the stored name does
     * not split into three parts. A missing "type" key reads as 0, which is TILE_STANDARD.
     */
    static public MapTileGEC persistentBundleToTile (PersistableBundle bundle) {
        MapTileGEC tile = filenameToTile(bundle.getString("tile"), bundle.getInt("pres"));
        if (tile != null) {
            tile.mSubDir = bundle.getString("subdir");
            tile.mType = typeTile.values()[bundle.getInt("type")]; // unpersist enum
        }
        return tile;
    }

    static public MapTileGEC tileToVectorTile (myMapTile tile) {
        // Takes the centre of the given tile and returns the vector-zoom tile containing it, with
        // no fixed presentation.
        return new MapTileGEC(latlongToVectorTile(tile.tileToLatLongCenter()), -1);
    }

    public PersistableBundle toPersistentBundle() {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("tile", this.toString());
        bundle.putInt("pres", mPresentation);
        bundle.putString("subdir", mSubDir);
        bundle.putInt("type", mType.ordinal()); // persist enum
        return bundle;
    }

    /**
     * Strips the last extension only when the first dot comes after the first character, then
     * expects zoom-x-y. x and y parse as floats so that the ".0" suffix written by toString is
     * accepted. For example, "14-8512.0-5940.0.GBE" gives zoom 14, x 8512, y 5940. Any other part
     * count returns null, and non-numeric parts throw NumberFormatException.
     */
    static public MapTileGEC filenameToTile(String filename, int p) {
        if (filename.indexOf(".") > 0)
            filename = filename.substring(0, filename.lastIndexOf("."));
        String splitFilename[] = filename.split("-");
        if (splitFilename.length == 3) {
            int z = Integer.valueOf(splitFilename[0]);
            int x = Float.valueOf(splitFilename[1]).intValue();
            int y = Float.valueOf(splitFilename[2]).intValue();
            return new MapTileGEC(z, x, y, p);
        }
        return null;
    }

    /**
     * Keeps only the coordinates, so the copy is TILE_STANDARD with no sub-directory whatever the
     * source tile's type.
     */
    static public MapTileGEC tileWithPresentation(MapTileGEC tile, int p) {
        return new MapTileGEC(tile, p);
    }

    /**
     * The type factories keep the coordinates but reset presentation to -1 and, except for
     * tileExtra, the sub-directory to empty.
     */
    static public MapTileGEC tileOverlay(MapTileGEC tile) {
        return new MapTileGEC(tile, typeTile.TILE_OVERLAY);
    }

    static public MapTileGEC tileOptionalOverlay(MapTileGEC tile) {
        return new MapTileGEC(tile, typeTile.TILE_OVERLAY_OPTIONAL);
    }

    static public MapTileGEC tileShading(MapTileGEC tile) {
        return new MapTileGEC(tile, typeTile.TILE_SHADING);
    }

    static public MapTileGEC tileExtra(MapTileGEC tile, String subDir) {
        return new MapTileGEC(tile, typeTile.TILE_EXTRA, subDir);
    }

    static public MapTileGEC tileExtraRaster(MapTileGEC tile) {
        return new MapTileGEC(tile, typeTile.TILE_RASTER_SL3D);
    }

    static public MapTileGEC tileToMBTile (myMapTile tile) {
        // Finds the MB-zoom tile containing this tile's centre, so a tile at any zoom maps to one
        // MB tile.
        return new MapTileGEC(latlongToTile(tile.tileToLatLongCenter(), MobileAppConstants.MBTILEZOOMLEVEL), -1);
    }

    static public MapTileGEC createVectorTile (int x, int y) {
        return new MapTileGEC(MobileAppConstants.VECTORTILEZOOMLEVEL, x, y, -1);
    }

    static public MapTileGEC createMBTile (int x, int y) {
        return new MapTileGEC(MobileAppConstants.MBTILEZOOMLEVEL, x, y, -1);
    }

    static public MapTileGEC latlongToVectorTile (myIGeoPoint p) {
        return new MapTileGEC(latlongToTile(p, MobileAppConstants.VECTORTILEZOOMLEVEL), -1);
    }

    /**
     * When unset, reads the preference on every call, so the result follows the current map style,
     * with 0 as the default.
     */
    public int presentation() {
        if (mPresentation >= 0) return mPresentation;
        SharedPreferences preferences = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        return preferences.getInt("styleMap", 0);
    }

    public Boolean isOverlay() {
        return mType == typeTile.TILE_OVERLAY;
    }

    public Boolean isOptionalOverlay() {
        return mType == typeTile.TILE_OVERLAY_OPTIONAL;
    }

    public Boolean isExtra() {
        return mType == typeTile.TILE_EXTRA;
    }

    public Boolean isExtraRaster() {
        return mType == typeTile.TILE_RASTER_SL3D;
    }

    public Boolean isStandard() {
        return mType == typeTile.TILE_STANDARD;
    }

    public Boolean isShading() {
        return mType == typeTile.TILE_SHADING;
    }

    public String extraDir() {
        // Returns "/" alone when no sub-directory is set.
        return "/" + mSubDir;
    }

    /**
     * For example, zoom 14, x 8512, y 5940 gives "14-8512.0-5940.0", the form filenameToTile
     * parses back.
     */
    public String toString() {return this.getMapZoomLevel() + "-" + this.getX() + ".0-" + this.getY() + ".0";}

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof MapTileGEC)) return false;
        MapTileGEC t = (MapTileGEC) obj;
        // The type is part of identity, so a standard tile and an overlay tile at the same
        // coordinates are not equal; presentation and sub-directory are ignored.
        return this.mType == t.mType
                && super.equals(obj);
    }

    /**
     * Equal tiles share both type and parent hash, so they get equal codes. For example,
     * TILE_OVERLAY (ordinal 1) gives (1 + 3) * 3 = 12 times the parent hash.
     */
    public int hashCode() {return (mType.ordinal() + 3) * 3 * super.hashCode();}

    /**
     * At vector zoom, overlay, SL3D, shading, and any other type in a Raster build use .GECRE,
     * while the optional overlay uses .GECROE even in Raster builds. Standard and extra tiles
     * outside Raster builds use .GBE. MB zoom always uses .GECRE, and any other zoom gives an
     * empty string.
     */
    public String toFilename() {
        if(this.getMapZoomLevel() == MobileAppConstants.VECTORTILEZOOMLEVEL)
            if(mType == typeTile.TILE_OVERLAY || mType == typeTile.TILE_RASTER_SL3D) return this.toString() + ".GECRE"; // Vectorial Overlay, contour lines and sl3d layers
            else if(mType == typeTile.TILE_OVERLAY_OPTIONAL) return this.toString() + ".GECROE"; // Optional Overlay
            else if (mType == typeTile.TILE_SHADING) return this.toString() + ".GECRE";
            else if (MobileAppConstants.APPMAPSTYPE.equals("Raster") && mType != typeTile.TILE_EXTRA) return this.toString() + ".GECRE";
            else if (mType == typeTile.TILE_EXTRA && MobileAppConstants.APPMAPSTYPE.equals("Raster")) return this.toString() + ".GECRE";
            else if( mType == typeTile.TILE_EXTRA) return this.toString() + ".GBE";
            else return this.toString() + ".GBE";
        else if (this.getMapZoomLevel() == MobileAppConstants.MBTILEZOOMLEVEL) return this.toString() + ".GECRE"; // does not depend on presentation
        else return "";
    }

    /**
     * At vector zoom the directory depends on type, and Raster builds send standard tiles to
     * dirMBTILES0 and extra tiles to dirExtraTiles. At MB zoom, presentation 0 selects dirMBTILES0
     * and any other value dirMBTILES1.
     */
    public String toFullPath() {
        String tileDir;
        if(this.getMapZoomLevel() == MobileAppConstants.VECTORTILEZOOMLEVEL) {
            if (isOverlay() || isOptionalOverlay()) // Vectorial Overlay, contour lines and sl3d layers
                tileDir = MobileAppConstants.dirOverlayTiles;
            else if(isShading())
                tileDir = MobileAppConstants.dirShadingTiles;
            else if(isExtraRaster() )
                tileDir = MobileAppConstants.dirOverlayTiles + "/SL3D";
            else if (isExtra())
            {
                if (MobileAppConstants.APPMAPSTYPE.equals("Raster") )
                   tileDir = MobileAppConstants.dirExtraTiles;
                else
                   tileDir =  MobileAppConstants.dirTILES;
            }
            else if (MobileAppConstants.APPMAPSTYPE.equals("Raster") && !isExtra())
                tileDir = MobileAppConstants.dirMBTILES0;
            else tileDir = MobileAppConstants.dirTILES;
        }
        else if (this.getMapZoomLevel() == MobileAppConstants.MBTILEZOOMLEVEL) {
            if (this.presentation() == 0) tileDir = MobileAppConstants.dirMBTILES0;
            else tileDir = MobileAppConstants.dirMBTILES1;
        }
        else tileDir = "";
        // An unsupported zoom returns an empty path rather than a bare file name.
        if (tileDir.isEmpty()) return "";
        // The sub-directory goes into the path only for extra tiles in Raster builds; other types
        // ignore mSubDir here.
        if(isExtra() && MobileAppConstants.APPMAPSTYPE.equals("Raster") && !mSubDir.isEmpty()) {
            return tileDir + "/" + mSubDir + "/" + this.toFilename();
        } else {
            return tileDir + "/" + this.toFilename();
        }
    }


    /**
     * Ignores the type: at vector zoom the path is always under the overlay directory. When a
     * sub-directory is set, the optional flag has no effect and .GECRE is used.
     */
    public String toRasterFullPath(boolean optional) {
        String tileDir;
       if(this.getMapZoomLevel() == MobileAppConstants.VECTORTILEZOOMLEVEL) {
                tileDir = MobileAppConstants.dirOverlayTiles;
        }
        else if (this.getMapZoomLevel() == MobileAppConstants.MBTILEZOOMLEVEL) {
            if (this.presentation() == 0) tileDir = MobileAppConstants.dirMBTILES0;
            else tileDir = MobileAppConstants.dirMBTILES1;
        }
        else tileDir = "";
        if (tileDir.isEmpty()) return "";
        if(mSubDir.isEmpty()) {
            if(optional)
                return tileDir + "/" + this.toString() + ".GECROE";
            else
                return tileDir + "/" + this.toString() + ".GECRE";
        } else {
            return tileDir + "/" + mSubDir + "/" + this.toString() + ".GECRE";
        }
    }



    /**
     * Chooses the directory the same way as toRasterFullPath but uses the caller's sub-directory
     * in place of mSubDir and always ends in .GECRE.
     */
    public String toRasterExtraFullPath(String subDir) { // For different SubDir != mSubDir
        String tileDir;
        if(this.getMapZoomLevel() == MobileAppConstants.VECTORTILEZOOMLEVEL) {
            tileDir = MobileAppConstants.dirOverlayTiles;
        }
        else if (this.getMapZoomLevel() == MobileAppConstants.MBTILEZOOMLEVEL) {
            if (this.presentation() == 0) tileDir = MobileAppConstants.dirMBTILES0;
            else tileDir = MobileAppConstants.dirMBTILES1;
        }
        else tileDir = "";
        if (tileDir.isEmpty()) return "";
        return tileDir + "/" + subDir + "/" + this.toString() + ".GECRE";
    }






}
