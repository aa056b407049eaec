/*
 * Builds a map marker from a GCMarkerData record and produces the drawables shown for it. The
 * constructor copies position, title, description and color from the data, then asks getMarkerIcon
 * for an icon. When the data names an image, a thumbnail file prefixed T_ is created on demand by
 * generateMarkerThumbnail, loaded, and framed by getMarkerDrawable over a background tinted with
 * the marker color. Otherwise a color icon chosen by getIconResourceFromColor is used, optionally
 * rescaled by the userMarkerIconSize preference. All markers share one static info window and one
 * static preferences object, and three switches translate GCMarkerData color indexes into icon
 * names, drawable ids and Android color ints.
 */
package com.ixvimex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.GCMarkerInfoWindow;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;

import java.io.File;
import java.io.IOException;

public class GCMarker extends myMarker {

    private GCMarkerData mMarkerData;
    /**
     * Single info window reused by every marker: the first constructor call creates it and each
     * later marker re-points it to its own map view.
     */
    private static GCMarkerInfoWindow gInfoWindow = null;

    /**
     * Compared against 10 when sizing icons; above 10 both icon dimensions are doubled.
     * getMarkerIcon and generateMarkerThumbnail apply the same rule, so a thumbnail is written at
     * the size it is later loaded at.
     */
    static float gMetricsDensity;
    /**
     * Opened when the class is first loaded, so ApplicationContextProvider must already hold a
     * context by then; it supplies the marker-name and icon-size preferences.
     */
    static SharedPreferences mPrefs= ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

    public GCMarker(myMapView mapView, GCMarkerData markerData) {
        super(String.valueOf(markerData.getId()), MapObject.MapObjectType.GCMarker);

        mMarkerData = markerData;

        this.setPosition(new myGeoPoint(markerData.getLatitude(), markerData.getLongitude(), markerData.getAltitude()));
        this.setTitle(mMarkerData.getName());
        this.setDescription(mMarkerData.getDescription());
        // Anchors the icon at its horizontal centre and bottom edge, so the bottom of the pin sits
        // on the position.
        this.setAnchor(0.5f, 1.0f);
        // The icon must be set before the icon offset below, which reads getIcon().
        this.setIcon(getMarkerIcon(markerData), getMarkerIconName());
        this.setColor(GCMarker.getColorAndroid(markerData.getColor()));
        this.setIconAnchor("bottom");
        this.setTextOffset(new Float[]{0.0f, 1.1f});
        // The integer halving happens before the 0.1 factor: an icon 81 px tall gives 81 / 2 = 40,
        // then 40 * 0.1 = 4.0.
        this.setIconOffset(new Float[]{0.0f, (getIcon().getIntrinsicHeight() / 2) * 0.1f});
        // Titles follow the draw_markernames preference, false when unset, passed together with
        // ZOOM_FOR_MARKER_NAMES.
        this.setShowTitle(GCMarker.mPrefs.getBoolean("draw_markernames", false), MobileAppConstants.ZOOM_FOR_MARKER_NAMES);

        // Because the window is static, it always belongs to the map view of the most recently
        // built marker.
        if (gInfoWindow == null) {
            gInfoWindow = new GCMarkerInfoWindow(R.layout.quick_info_marker, mapView);
        }
        else {
            gInfoWindow.setMapView(mapView);
        }
        this.setInfoWindow(gInfoWindow);

    }

    /**
     * Markers with a photo are named after the marker itself; all others share the color icon
     * name, such as marker_red.
     */
    public String getMarkerIconName(){
        if (getMarkerData().getImageName() != null)
            return getMarkerData().getName();
        else
            return getIconNameFromColor(getMarkerData().getColor());
    }

    /**
     * Returns the drawable for a marker, sized from the icon_marker_width and icon_marker_height
     * dimensions. With an image, a photo icon is built from the thumbnail, falling back to the
     * color icon when no bitmap is obtained. Without one, the color icon is used, rescaled when
     * the userMarkerIconSize preference differs from its default.
     */
    public static Drawable getMarkerIcon(GCMarkerData markerData) {

        Drawable rDrawable = null;
        Bitmap rBitmap = null;
        Context context = ApplicationContextProvider.getContext();

        int iconWidth=0;
        int iconHeight=0;
        if (gMetricsDensity > 10){
            iconWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width)*2;
            iconHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height)*2;
        }
        else{
            iconWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width);
            iconHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
        }

        //verify if corresponding thumbnail exists, and create it if not...
        String imageName = markerData.getImageName();
        if (imageName != null) {
            // The thumbnail sits next to the original photo with a T_ prefix;
            // GCMarkerData.deletePhoto removes both.
            String iconPath = MobileAppConstants.dirMarkersImages+"/T_"+imageName;
            File fllePhoto = new File(iconPath);
            // A missing thumbnail is generated before loading; if the original cannot be decoded,
            // no thumbnail file is written.
            if (!fllePhoto.exists()){
                generateMarkerThumbnail(imageName);
            }

            try {
                //get image from path and orientation
                 rBitmap = PictureUtility.getCorrectlyOrientedImage(iconPath, iconWidth, iconHeight);

                // reload thumbnail if not good
                if (rBitmap != null && rBitmap.getHeight()<iconHeight){
                    // A thumbnail shorter than the target height is regenerated at the current
                    // size and loaded once more. One written at the single size before the doubled
                    // size applied is an example.
                    generateMarkerThumbnail(imageName);
                    rBitmap = PictureUtility.getCorrectlyOrientedImage(iconPath, iconWidth, iconHeight);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i("GCMarker getMarkerIcon ","Problem while calling getCorrectlyOrientedImage");
            }
            // This fallback color icon is not rescaled by userMarkerIconSize, while
            // getMarkerDrawable does rescale the photo icon.
            rDrawable = (rBitmap != null) ? getMarkerDrawable( rBitmap, markerData)
                    : context.getResources().getDrawable(getIconResourceFromColor(markerData.getColor()));
        }
        else{//no image attached, using generic icon and color from menu
            Drawable oDrawable =  context.getResources().getDrawable(getIconResourceFromColor(markerData.getColor()));
            // At the default size, scaling is skipped and the resource drawable is returned as is.
            if (mPrefs.getInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT)  !=  MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT)   {
                // Had to use bitmap to set size.
                Bitmap originalB = ((BitmapDrawable)oDrawable).getBitmap();
                // The cast above assumes the color drawable resources are bitmaps.
                float originalBitmapHeight = originalB.getHeight();
                float originalBitmapWidth = originalB.getWidth();

                // The int preference plus 70 is divided by 100.0. A value of 30 gives 1.0 and 50
                // gives 1.2, so a 40×60 bitmap becomes 48×72; the (int) casts then drop any
                // fraction.
                float scaleFactor = (float) ((mPrefs.getInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70) / 100.0);
                Bitmap scaledB = Bitmap.createScaledBitmap(originalB, (int) (originalBitmapWidth * scaleFactor), (int) (originalBitmapHeight * scaleFactor), true);
                rDrawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), scaledB);
            } else
                rDrawable = oDrawable;
        }
        return rDrawable;

    }


    /**
     * Composes a photo icon from two layers: layer 0 is the photo background resource tinted with
     * the marker color, and layer 1 is the thumbnail bitmap. Both layers use the same
     * userMarkerIconSize factor as the color icons, so photo and color markers grow together.
     */
    private static Drawable getMarkerDrawable(Bitmap iconBmp, GCMarkerData markerData){
        Context context = ApplicationContextProvider.getContext();
        Drawable markerDrawable = null;


        Drawable[] layers = new Drawable[2];
        Bitmap backgroundBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo);

        SharedPreferences prefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        if (prefs.getInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT)  !=  MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) {
            float originalBitmapHeight = iconBmp.getHeight();
            float originalBitmapWidth = iconBmp.getWidth();
            float scaleFactor = (float) ((prefs.getInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70) / 100.0);
            iconBmp = Bitmap.createScaledBitmap(iconBmp, (int) (originalBitmapWidth * scaleFactor), (int) (originalBitmapHeight * scaleFactor), true);
            float originalBitbackgroundBmHeight = backgroundBm.getHeight();
            float originalBitbackgroundBmWidth = backgroundBm.getWidth();
            // The background is scaled by the same factor, keeping the frame in proportion to the
            // photo.
            backgroundBm = Bitmap.createScaledBitmap(backgroundBm, (int) (originalBitbackgroundBmWidth * scaleFactor), (int) (originalBitbackgroundBmHeight * scaleFactor), true);
        }
        Drawable bk = new BitmapDrawable(context.getResources(), backgroundBm);
        Drawable icon = new BitmapDrawable(context.getResources(), iconBmp);
        // SRC_ATOP paints the color only where the background is opaque, keeping its transparent
        // outline.
        bk.setColorFilter(getColorAndroid(markerData.getColor()), PorterDuff.Mode.SRC_ATOP);
        layers[0] = bk;
        layers[1]= icon;
        // The photo layer is then inset 5 px on the left, top and right and 15 px at the bottom,
        // leaving a wider band of tinted background below the photo.
        markerDrawable   = new LayerDrawable(layers);

        //specs depending on layer type: (int layerIndex, int left, int top, int right,int bottom)
        ((LayerDrawable) markerDrawable).setLayerInset(1, 5,5,5,15);

        return markerDrawable;
    }

/**
 * Loads the full original photo rather than the T_ thumbnail, bounded by a square of iconWidth on
 * each side, or returns null when the marker has no image. An IOException is logged and leaves the
 * bitmap null before it is wrapped.
 */
public static Drawable getMarkerPhoto(GCMarkerData markerData, int iconWidth) {

        Drawable rDrawable = null;
        Bitmap rBitmap = null;
        Context context = ApplicationContextProvider.getContext();

     //get image path if exists
    String iconPath;
    String imageName = markerData.getImageName();
    if (imageName != null) {
        iconPath = MobileAppConstants.dirMarkersImages+"/"+imageName;


            try {
            //get image from path and orientation
            rBitmap = PictureUtility.getCorrectlyOrientedImage(iconPath,iconWidth, iconWidth);

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("GCMarker getMarkerPhoto","Problem while scaling and rotating the bitmap");
        }
        rDrawable =  new BitmapDrawable(context.getResources(), rBitmap);

    }
    else{//no image attached
        rDrawable =  null;
    }
        return rDrawable;

}

    /**
     * Writes dirMarkersImages/T_<imageName>. The original is decoded at full size, stretched to
     * exactly the icon width and height without keeping its aspect ratio, and saved as JPEG with
     * its EXIF orientation. The size rule matches getMarkerIcon, so that method's height check
     * passes after regeneration.
     */
    private static void generateMarkerThumbnail(String imageName) {
        int iconWidth=0;
        int iconHeight=0;
        Context context = ApplicationContextProvider.getContext();
        if (gMetricsDensity > 10){
            iconWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width)*2;
            iconHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height)*2;
        }
        else{
            iconWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_width);
            iconHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_height);
        }
        String origPhotoPath, destPhotoPath;
        origPhotoPath = MobileAppConstants.dirMarkersImages+"/"+ imageName;
        destPhotoPath = MobileAppConstants.dirMarkersImages+"/T_"+imageName;

        ExifInterface exif=null;
        // Orientation 1 is the EXIF value for an upright image; it stays in use when the EXIF data
        // cannot be read.
        int orient=1;
        try {
            exif = new ExifInterface(origPhotoPath);
            orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
        } catch (IOException e) {
            e.printStackTrace();

        }

        Bitmap scaledBitmap;
        Bitmap origBitmap = BitmapFactory.decodeFile(origPhotoPath);
        // Nothing is written when the original cannot be decoded.
        if (origBitmap == null) {
            Log.i("GCMarker generateMarkerThumbnail", "Could not decode the original photo");
            return;
        }
        scaledBitmap= Bitmap.createScaledBitmap(origBitmap, iconWidth, iconHeight, false);
        // The pixels are not rotated here; the EXIF orientation is passed on to writePhotoJpg
        // instead.
        PictureUtility.writePhotoJpg(scaledBitmap, destPhotoPath, orient);
    }


    public GCMarkerData getMarkerData() {
        return mMarkerData;
    }


    /**
     * Maps a color index to its icon name, the same names getIconResourceFromColor resolves.
     * Unlisted indexes such as MARKER_COLOR_GRAY become marker_magenta.
     */
    private static String getIconNameFromColor(int colorIndex) {
        String iconName = "magenta";
        Context context = ApplicationContextProvider.getContext();
        switch (colorIndex) {
            case GCMarkerData.MARKER_COLOR_RED: {
                iconName = "marker_red";
                break;
            }
            case GCMarkerData.MARKER_COLOR_YELLOW: {
                iconName = "marker_yellow";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREEN: {
                iconName = "marker_green";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUE: {
                iconName = "marker_blue";
                break;
            }
            case GCMarkerData.MARKER_COLOR_MAGENTA: {
                iconName  = "marker_magenta";
                break;
            }
            case GCMarkerData.MARKER_COLOR_WHITE: {
                iconName = "marker_white";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLACK: {
                iconName = "marker_black";
                break;
            }
            case GCMarkerData.MARKER_COLOR_REDSPECIAL: {
                iconName = "marker_red_special";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENSPECIAL: {
                iconName = "marker_green_special";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUELIGHT: {
                iconName = "marker_bluelight";
                break;
            }
            case GCMarkerData.MARKER_COLOR_CYAN: {
                iconName = "marker_cyan";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BROWN: {
                iconName = "marker_brown";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BURGUNDY: {
                iconName = "marker_burgundy";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENFLUO: {
                iconName = "marker_greenfluo";
                break;
            }
            case GCMarkerData.MARKER_COLOR_OCHRE: {
                iconName = "marker_ochre";
                break;
            }
            case GCMarkerData.MARKER_COLOR_ORANGE: {
                iconName = "marker_orange";
                break;
            }
            case GCMarkerData.MARKER_COLOR_PURPLE: {
                iconName = "marker_purple";
                break;
            }
            case GCMarkerData.MARKER_COLOR_VERDONE: {
                iconName = "marker_verdone";
                break;
            }
            default:
                iconName = "marker_magenta";
        }

        return iconName;
    }

    /**
     * Resolves the drawable id by name at run time with getIdentifier, which returns 0 when no
     * drawable has that name. MAGENTA and any unlisted index, GRAY included, fall to the default
     * marker_magenta.
     */
    public static int getIconResourceFromColor(int colorIndex) {
        String iconName = "marker_magenta";
        Context context = ApplicationContextProvider.getContext();
        switch (colorIndex) {
            case GCMarkerData.MARKER_COLOR_RED: {
                iconName = "marker_red";
                break;
            }
            case GCMarkerData.MARKER_COLOR_YELLOW: {
                iconName = "marker_yellow";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREEN: {
                iconName = "marker_green";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUE: {
                iconName = "marker_blue";
                break;
            }
            case GCMarkerData.MARKER_COLOR_WHITE: {
                iconName = "marker_white";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLACK: {
                iconName = "marker_black";
                break;
            }
            case GCMarkerData.MARKER_COLOR_REDSPECIAL: {
                iconName = "marker_red_special";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENSPECIAL: {
                iconName = "marker_green_special";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUELIGHT: {
                iconName = "marker_bluelight";
                break;
            }
            case GCMarkerData.MARKER_COLOR_CYAN: {
                iconName = "marker_cyan";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BROWN: {
                iconName = "marker_brown";
                break;
            }
            case GCMarkerData.MARKER_COLOR_BURGUNDY: {
                iconName = "marker_burgundy";
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENFLUO: {
                iconName = "marker_greenfluo";
                break;
            }
            case GCMarkerData.MARKER_COLOR_OCHRE: {
                iconName = "marker_ochre";
                break;
            }
            case GCMarkerData.MARKER_COLOR_ORANGE: {
                iconName = "marker_orange";
                break;
            }
            case GCMarkerData.MARKER_COLOR_PURPLE: {
                iconName = "marker_purple";
                break;
            }
            case GCMarkerData.MARKER_COLOR_VERDONE: {
                iconName = "marker_verdone";
                break;
            }
            default:
                iconName = "marker_magenta";
        }

        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Converts a color index to the ARGB int used for setColor and for tinting photo backgrounds.
     * The two SPECIAL indexes share plain red and green, the indexes from BLUELIGHT on come from
     * color resources, and unlisted indexes give magenta.
     */
    private static int getColorAndroid(int colorIndex) {
        int color = Color.MAGENTA;
        Context context = ApplicationContextProvider.getContext();
        switch (colorIndex) {
            case GCMarkerData.MARKER_COLOR_RED: {
                color = Color.RED;
                break;
            }
            case GCMarkerData.MARKER_COLOR_YELLOW: {
                color = Color.YELLOW;
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREEN: {
                color = Color.GREEN;
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUE : {
                color = Color.BLUE;
                break;
            }
            case GCMarkerData.MARKER_COLOR_MAGENTA: {
                color = Color.MAGENTA;
                break;
            }
            case GCMarkerData.MARKER_COLOR_WHITE: {
                color = Color.WHITE;
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLACK: {
                color = Color.BLACK;
                break;
            }
            case GCMarkerData.MARKER_COLOR_REDSPECIAL: {
                color = Color.RED;
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENSPECIAL: {
                color = Color.GREEN;
                break;
            }
            case GCMarkerData.MARKER_COLOR_BLUELIGHT: {
                color = context.getColor(R.color.blu_light);
                break;
            }
            case GCMarkerData.MARKER_COLOR_CYAN: {
                color = context.getColor(R.color.cyan);
                break;
            }
            case GCMarkerData.MARKER_COLOR_BROWN: {
                color = context.getColor(R.color.brown);
                break;
            }
            case GCMarkerData.MARKER_COLOR_BURGUNDY: {
                color = context.getColor(R.color.burgundy);
                break;
            }
            case GCMarkerData.MARKER_COLOR_GREENFLUO: {
                color = context.getColor(R.color.green_fluo);
                break;
            }
            case GCMarkerData.MARKER_COLOR_OCHRE: {
                color = context.getColor(R.color.ochre);
                break;
            }
            case GCMarkerData.MARKER_COLOR_ORANGE: {
                color = context.getColor(R.color.orange);
                break;
            }
            case GCMarkerData.MARKER_COLOR_PURPLE: {
                color = context.getColor(R.color.purple);
                break;
            }
            case GCMarkerData.MARKER_COLOR_VERDONE: {
                color = context.getColor(R.color.verdone);
                break;
            }
            default:
                color = Color.MAGENTA;
        }

        return color;
    }

    /**
     * Inserts a copy of the stored marker and returns the id that insertMarker reports. Before
     * insertion, the record from MarkerManager gets id -1, the value new GCMarkerData objects
     * start with. Its name is suffixed with an underscore and the route_copylabel string, and its
     * color is set to black.
     */
    public static long createDBCopy(long markerId, Context context) {

        GCMarkerData copyMarkerData = MarkerManager.get().getMarkerData(markerId);
        copyMarkerData.setId(-1);
        copyMarkerData.setName(copyMarkerData.getName().concat("_" + context.getResources().getString(R.string.route_copylabel)));
        copyMarkerData.setColor(GCMarkerData.MARKER_COLOR_BLACK);
        UserDatabaseHelper userDB = UserDatabaseHelper.get(context);
        long copyId = userDB.insertMarker(copyMarkerData);

        return(copyId);
    }

}
