/*
 * Builds the map marker for one tide or current station, and the bitmap used as its icon. The
 * constructor places the marker, picks an icon for the current time and map zoom, and fades
 * current icons by depth. It also attaches a popup that every marker shares through static fields.
 * Below the detailed zoom level the icon is a small image, rotated for currents. At or above that
 * level, or when high resolution is asked for, the predicted value is drawn onto the image, and
 * current icons are rotated inside a square with a circle behind the text. A user icon size
 * setting rescales the result.
 */
package com.ixvimex.tide;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import andxtidelib.StationType;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.MapObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

public class TCStationMarker extends myMarker {

    /**
     * Application context, used to look up drawable resources by name.
     */
    static Context gContext = ApplicationContextProvider.getContext();
    static float gMetricsDensity;
    /**
     * Shared by every marker; it is rebuilt when a marker is created for a different map view, and
     * otherwise its map view is refreshed.
     */
    static TCStationInfoWindow gTCStationInfoWindow = null;
    static myMapView gMapView = null;
    /**
     * Starts false and is changed only through setIsOnScreen.
     */
    private boolean mIsVisible = false;

    TCStationData mStationData;

    public TCStationMarker(myMapView mapView, TCStationData stationData) {
        super(String.valueOf(stationData.getStation().getId()), MapObject.MapObjectType.TCObject);
        // Compared by reference: a new map view drops the old shared popup, so the popup is
        // recreated for that view further down.
        if (gMapView != mapView) {
            gTCStationInfoWindow = null;
            gMapView = mapView;
        }

        this.mStationData = stationData;
        myGeoPoint geoPoint = new myGeoPoint(stationData.getDisplayLat(), stationData.getDisplayLon());
        setPosition(geoPoint);

        Drawable drawable = getTCMarkerIcon(stationData, false);
        if (drawable != null) {
            setIcon(drawable, getTCIconName());
            // Current stations with a positive depth are drawn more transparent the deeper they
            // are. For example, 15 ft gives 0.4 + 0.4 * 0.5 = 0.6 and alpha 153, while anything
            // deeper than 30 ft stays at 0.4 and alpha 102.
            if ((stationData.getType() == StationType.STATION_TYPE_CURRENT) &&
                    (stationData.getDepthInFt() > 0)) {
                float ratio;
                if (stationData.getDepthInFt() > 30)
                    ratio = 0.4f;
                else
                    ratio = (float) (0.4 + 0.4 * (1.0 - stationData.getDepthInFt() / 30.0));
                setAlpha((int) Math.floor(ratio * 255.0f));
            }
        }

        setTitle(stationData.getName());
        // The info window writes this same text again each time it opens.
        setDescription(TCManager.get().getTideString(stationData.getStationData().prediction));

        if (gTCStationInfoWindow == null) {
            gTCStationInfoWindow = new TCStationInfoWindow(R.layout.quick_info_tide, gMapView);
        } else {
            gTCStationInfoWindow.setMapView(gMapView);
        }

        setInfoWindow(gTCStationInfoWindow);
        setInfoWindowAnchor(0.5f, 0.0f);
    }

    /**
     * Recomputes the icon for the present time and zoom, and repeats the constructor's depth fade.
     */
    public void resetTCMarkerIcon() {
        Drawable drawable = getTCMarkerIcon(mStationData, false);
        if (drawable != null) {
            resetIcon(drawable);
            if ((mStationData.getType() == StationType.STATION_TYPE_CURRENT) &&
                    (mStationData.getDepthInFt() > 0)) {
                float ratio;
                if (mStationData.getDepthInFt() > 30)
                    ratio = 0.4f;
                else
                    ratio = (float) (0.4 + 0.4 * (1.0 - mStationData.getDepthInFt() / 30.0));
                setAlpha((int) Math.floor(ratio * 255.0f));
            }
        }
    }

    private String getTCIconName() {
        return "TC_" + getGECId();
    }

    public static Drawable getTCMarkerIcon(TCStationData station_copy, boolean high_resolution) {
        // The name the station gives for the current time must contain a dot; the part before the
        // first dot is the drawable resource name.
        String img_fname = station_copy.iconName(new Timestamp(new Date().getTime())).toLowerCase(Locale.US);
        int i = img_fname.indexOf(".");

        String finalName = img_fname.substring(0, i);
        String valueTemp = "";
        String valueTempDec = "";
        double tempVal;

        SharedPreferences sharedPref = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        // Without a map view the zoom defaults to 10, and that value decides between the small
        // icon and the detailed one.
        int actualZoom = 10;
        if (gMapView != null) {
        	actualZoom = gMapView.getMapZoomLevel();
        }
        
        // For small icons, "small_" is inserted after the first underscore, so "a_b" becomes
        // "a_small_b"; the name needs an underscore.
        if (actualZoom < MobileAppConstants.ZOOMFORTCDETAILED && !high_resolution) {
            int c = finalName.indexOf("_");
            finalName = finalName.substring(0, c) + "small_" + finalName.substring(c + 1, finalName.length());
        } else {
            // Tide values keep their sign. Current values are made positive and rounded up to one
            // decimal, so -1.23 gives ceil(12.3) / 10 = 1.3.
            if (station_copy.getType() == StationType.STATION_TYPE_TIDE) {
                tempVal = station_copy.getPredValue();
            } else {
                tempVal = (float) ((int) Math.ceil(Math.abs(station_copy.getPredValue()) * 10) / 10.0);
            }

            // The value is split into a whole part and a decimal part. 3.47 gives "3" and ".5",
            // and -12.3 gives "-12" and ".3". The value is written in Locale.US, with a dot.
            if (tempVal < 10) {
                valueTemp = String.format(Locale.US, "%.1f", tempVal);
                int b = valueTemp.indexOf(".");
                valueTempDec = valueTemp.substring(b + 1, valueTemp.length());
                valueTemp = valueTemp.substring(0, b);
                if (!valueTempDec.equals(""))
                    valueTempDec = "." + valueTempDec;
            } else {
                // Values of 10 or more get no decimal part, and this format uses the default
                // locale instead of Locale.US.
                valueTemp = String.format("%.0f", tempVal);
            }
        }

        // getIdentifier returns 0 when no drawable has that name; this method then returns null,
        // and the constructor and resetTCMarkerIcon leave the icon unchanged.
        int iid = gContext.getResources().getIdentifier(finalName, "drawable", gContext.getPackageName());
        // The circle drawn behind the value on detailed current icons.
        int ciid = gContext.getResources().getIdentifier("cerchio", "drawable", gContext.getPackageName());

        Drawable drawable;
        if (iid > 0)
            drawable = gContext.getResources().getDrawable(iid);
        else {
            Log.i("ACMarker Init", String.format("Cannot fide symbol for: %s", finalName));
            return null;
        }

        if (actualZoom < MobileAppConstants.ZOOMFORTCDETAILED && !high_resolution) {
            if (station_copy.getType() == StationType.STATION_TYPE_CURRENT)
                drawable = rotateTCCurrentDrawable(iid, station_copy.getAngle());
        } else {
            drawable = writeTCTextOnDrawable(iid, ciid, valueTemp, valueTempDec, station_copy.isRising(), station_copy.getType(), station_copy.getAngle());
        }

        // Rescales only when the user size differs from the default, using a scale of (size + 70)
        // / 100, so a size of 50 enlarges the icon by 1.2. The drawable must be a BitmapDrawable
        // at this point.
        if (sharedPref.getInt("tcIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) != MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) {
            Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();
            float height = (float) bitmapOrg.getHeight();
            float width = (float) bitmapOrg.getWidth();
            float scale = (float) ((float) (sharedPref.getInt("tcIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT) + 70.0) / 100.0);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, (int) (width * scale), (int) (height * scale), true);
            drawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), resizedBitmap);
        }

        return drawable;
    }

    /**
     * Returns a new drawable; the resource bitmap is copied as mutable ARGB_8888 so that text can
     * be drawn onto it.
     */
    public static Drawable writeTCTextOnDrawable(int iid, int ciid, String valueTemp, String valueTempDec, boolean high, StationType type, float rotationAngle) {
        Drawable drawable;
        float tempH, tempW;
        float textShift;
        Matrix matrix;

        Bitmap rectBitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), iid).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // A minus sign is removed and the number is drawn in red instead. From getTCMarkerIcon
        // only tide values can be negative, because current values were made positive.
        if (valueTemp.contains("-")) {
            valueTemp = valueTemp.substring(valueTemp.indexOf("-") + 1);
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.BLACK);
        }

        if (type == StationType.STATION_TYPE_TIDE) {
            // Text x uses integer division: for a 60 pixel wide icon, a high tide starts at 6 - 3
            // = 3 and a low tide at 30 - 2 = 28, with the baseline one third of the way down.
            if (high) {
                tempW = ((rectBitmap.getWidth() / 10) - 3);
                tempH = (rectBitmap.getHeight() / 3);
            } else {
                tempW = ((rectBitmap.getWidth() / 2) - 2);
                tempH = (rectBitmap.getHeight() / 3);
            }
            textShift = 17.0f;
            paint.setTextSize((16.0f * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity));
            paint.setFakeBoldText(true);

            Canvas canvas = new Canvas(rectBitmap);

            canvas.drawText(valueTemp, tempW, tempH, paint);

            paint.setTextSize((16.0f * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity) - 4.0f);
            paint.setFakeBoldText(false);
            // The decimal part is drawn 17 pixels to the right and 4 pixels lower, in a font 4
            // pixels smaller than the whole part.
            canvas.drawText(valueTempDec, tempW + textShift, tempH + 4.0f, paint);

            drawable  = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), rectBitmap);
        } else {
            // square large enough to hold the icon at any rotation
            int sideLenght = (rectBitmap.getHeight() * rectBitmap.getHeight()) + (rectBitmap.getWidth() * rectBitmap.getWidth());
            // Example: an icon 40 wide and 30 high gives a 50 pixel square, and the icon is placed
            // at (5, 10) before rotating.
            sideLenght = (int) Math.round(Math.sqrt(sideLenght));

            Bitmap backgroundBitmap = Bitmap.createBitmap(sideLenght, sideLenght, Bitmap.Config.ARGB_8888);
            Bitmap circleBitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), ciid).copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(backgroundBitmap);

            // This centers the icon in the square.
            float x = (sideLenght - rectBitmap.getWidth()) / 2.0f;
            float y = (sideLenght - rectBitmap.getHeight()) / 2.0f;

            matrix = new Matrix();
            matrix.setTranslate(x, y);

            int cX = sideLenght / 2;
            int cY = sideLenght / 2;

            // Rotates in degrees about the square's center, so the icon turns in place.
            matrix.postRotate(rotationAngle, cX, cY);

            canvas.drawBitmap(rectBitmap, matrix, null);

            x = (sideLenght - circleBitmap.getWidth()) / 2.0f;
            y = (sideLenght - circleBitmap.getHeight()) / 2.0f;

            // The circle is drawn unrotated on top of the rotated icon and centered in the square,
            // so the value text stays upright.
            matrix.reset();
            matrix.setTranslate(x, y);

            canvas.drawBitmap(circleBitmap, matrix, null);

            // Text starts a third of the circle's width left of center and a quarter of its height
            // below center.
            tempW = (backgroundBitmap.getWidth() / 2) - (circleBitmap.getWidth() / 3) - 1;
            tempH = (backgroundBitmap.getHeight() / 2) + (circleBitmap.getHeight() / 4);
            textShift = 17.0f;
            paint.setTextSize((16.0f * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity));
            paint.setFakeBoldText(true);
            
            canvas.drawText(valueTemp, tempW, tempH, paint);

            paint.setTextSize((16.0f * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity) - 4.0f);
            paint.setFakeBoldText(false);
            // The decimal part sits 2 pixels lower here, against 4 for tides.
            canvas.drawText(valueTempDec, tempW + textShift, tempH + 2.0f, paint);

            drawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), backgroundBitmap);
        }

        return drawable;
    }

    /**
     * Performs the same rotation as the current branch of writeTCTextOnDrawable, with no circle or
     * text; getTCMarkerIcon uses it for small current icons.
     */
    public static Drawable rotateTCCurrentDrawable(int iid, float rotationValue) {
        Drawable drawable;
        float rotationAngle;
        Bitmap rectBitmap = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), iid).copy(Bitmap.Config.ARGB_8888, true);

        rotationAngle = rotationValue;

        // square large enough to hold the icon at any rotation
        int sideLenght = (rectBitmap.getHeight() * rectBitmap.getHeight()) + (rectBitmap.getWidth() * rectBitmap.getWidth());
        sideLenght = (int) Math.round(Math.sqrt(sideLenght));

        Bitmap backgroundBitmap = Bitmap.createBitmap(sideLenght, sideLenght, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);

        float x = (sideLenght - rectBitmap.getWidth()) / 2.0f;
        float y = (sideLenght - rectBitmap.getHeight()) / 2.0f;

        Matrix matrix = new Matrix();
        matrix.setTranslate(x, y);

        int cX = sideLenght / 2;
        int cY = sideLenght / 2;

        matrix.postRotate(rotationAngle, cX, cY);

        canvas.drawBitmap(rectBitmap, matrix, null);
        drawable = new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), backgroundBitmap);

        return drawable;
    }

    public TCStationData getTCStationData() {
        return this.mStationData;
    }

    /**
     * Only stores the flag that isOnScreen returns.
     */
    @Override
    public void setIsOnScreen(boolean b) {
        mIsVisible = b;
    }

    @Override
    public boolean isOnScreen() {
        return mIsVisible;
    }
}
