/*
 * Models one map tile as a selectable polygon whose fill colour and optional marker show the
 * tile's download state from the tiles database. Status starts as IS_NOT_DEFINED, and most getters
 * call initialize(false) lazily. That call reads status and in-app data from TilesDatabaseHelper,
 * keeps tiles queued in TileToDownload selected, and computes the outline from the tile bounds
 * once. It then restyles through setForStatus unless the tutorial preference reports a running
 * tutorial. Taps go through onSingleTapConfirmed, which applies the Lite/Pro tile count limits,
 * toggles selection or cancel state, re-initializes and reports the outcome as local broadcasts.
 */
package com.ixvimex.tileprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCInterface.myMarker;
import com.ixvimex.GCInterface.myPolygon;
import com.ixvimex.GCInterface.myPolyline;
import com.ixvimex.MapFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.PictureUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GECTile extends myPolygon {

    protected static final Logger logger = LoggerFactory.getLogger (GECTile.class);

    /**
     * Download state read from the tiles database; IS_NOT_DEFINED is the initial value, and the
     * getters use it to decide whether to run initialize(false) first.
     */
    public enum Status {
        CAN_BE_DOWNLOADED,
        IS_ALREADY_DOWNLOADED,
        IS_ALREADY_DOWNLOADED_FORPRO,
        SHALL_BE_UPDATED,
        IS_BLOCKED_FOR_INAPP,
        IS_BLOCKED_FOR_LOGIN,
        IS_BLOCKED_FOR_PRO,
        IS_NOT_PRESENT,
        IS_NOT_DEFINED;
    }


    /**
     * Icon overlay at the tile position; setForStatus creates or reuses it for the cancel, update
     * and blocked states and sets it back to null for the others.
     */
    private myMarker mMarker = null;

    /**
     * Becomes true once initialize has computed the polygon points from the tile bounds; getMarker
     * and canBeDrawn report nothing drawable before that.
     */
    private boolean mGeoInitialized =false;
    private MapTileGEC mTile;

    private Status mStatus = Status.IS_NOT_DEFINED;
    private String mInApps;
    private boolean mSelected =false;
    /**
     * Set when a tap on a selected tile that is downloaded or due for update marks it for removal;
     * a second tap clears it and deselects the tile.
     */
    private boolean mTobeCanceled = false;
    /**
     * Initial fill with alpha 5 of 255, so the tile is nearly invisible until setForStatus
     * restyles it.
     */
    private static final int transparent = Color.argb(5, 0, 0, 127);

    private myBoundingBox mBoundingBox;

    private SharedPreferences mPrefs;

    public GECTile(MapTileGEC tile) {
        super(tile.toString(), MapObject.MapObjectType.TileObject, transparent, Color.BLACK, 255);
        mTile = tile;
        // Captured once here because initialize reads the tutorial flags from these preferences on
        // every call.
        mPrefs  = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until geometry exists, and may still return null afterwards when the current
     * status needs no icon.
     */
    public myMarker getMarker() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);   // Update StatusForTiles (Downloaded, locked..)
        if(mGeoInitialized)
            return mMarker;
        else
            return null;
    }

    /**
     * Builds a new black polyline from the polygon's current points on every call, so it reflects
     * whatever geometry initialize last set.
     */
    public myPolyline getBorder() {
        myPolyline border = new myPolyline(getGECId(), MapObject.MapObjectType.TileObject, Color.BLACK, 255, 2, false);
        border.setPoints(getPoints());
        return border;
    }

    public boolean canBeDrawn() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);  // Update StatusForTiles (Downloaded, locked..)
        return mGeoInitialized;
    }

    public boolean isSelected() {return mSelected; }

    public boolean isBlockedForInApp() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
        // Counts both in-app and pro blocks; a login-blocked tile returns false here.
        return mStatus==Status.IS_BLOCKED_FOR_INAPP || mStatus ==Status.IS_BLOCKED_FOR_PRO;
    }

    public String getInApps() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
        return mInApps;
    }

    /**
     * Unlike the other getters this does not run initialize, so it can still return
     * IS_NOT_DEFINED.
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Only stores the flag; colours and marker change on the next initialize.
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isTobeCanceled() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
        return mTobeCanceled;
    }

    public boolean isToBeUpdated() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
        return mStatus==Status.SHALL_BE_UPDATED;
    }

    public void setToBeCanceled(boolean tobeCanceled) {
        mTobeCanceled = tobeCanceled;
    }

    public boolean isDownloaded() {
        if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
        // Only the two downloaded states count; SHALL_BE_UPDATED returns false.
        return mStatus == Status.IS_ALREADY_DOWNLOADED ||mStatus == Status.IS_ALREADY_DOWNLOADED_FORPRO;
    }

    public MapTileGEC getMapTile() { return mTile; }

    public boolean equals (Object o)
    {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof GECTile)) return false;
        GECTile p = (GECTile)o;
        // Identity is decided by MapTileGEC.equals, which also compares the tile type; selection,
        // status and cancel flags play no part.
        return mTile.equals(p.mTile);
    }

    /**
     * Delegates to the tile so it stays consistent with equals; -1 covers a null tile.
     */
    public int hashCode() {if (mTile != null) return mTile.hashCode();else return -1;}


    /**
     * Always returns true, consuming the tap, and reads mStatus directly without lazy
     * initialization. A tile blocked for in-app or login becomes selected and is broadcast with a
     * purchase or login message. Other states outside isSelectable are ignored.
     */
    public boolean onSingleTapConfirmed(myMapView mapView) {
        if(mStatus==Status.IS_BLOCKED_FOR_INAPP || mStatus==Status.IS_BLOCKED_FOR_LOGIN)
        {
            mSelected=true;
            sendTileSelectedMessage(mapView.getContext());
        }
        else if(isSelectable())
        {
            if(!mSelected) {
                // pro adds the selected tiles to all downloaded tiles, and proPre adds them to the
                // pro-downloaded count. For example, if the limit were 5, 3 selected plus 2
                // downloaded gives pro = 5, so a further tile that is not downloaded is refused.
                int pro=MapFragment.getNumberOfSelectedTiles()+ GECTileManager.getNumberOfDownloadedTiles();
                int proPre=MapFragment.getNumberOfSelectedTiles()+GECTileManager.getNumberOfDownloadedTilesForPro();

                // Non-pro users cannot add a new tile once the count reaches the Lite limit;
                // already downloaded tiles are exempt. The early return leaves selection unchanged
                // and sends no selection message.
                if (!GECServer.get().isProVersion() && (pro >= MobileAppConstants.LITE_NUMBEROFTILES) && (!isDownloaded()))
                {
                        Log.i("PRO VERSION", "EXCEEDED MAX SELECTED TILES");
                        sendProLimitsExceeded(mapView.getContext());
                        return true;

                }
                // In the Lite build a pro-blocked tile over the limit is marked selected, but it
                // sends the Lite limit broadcast instead of the selection message. The return
                // skips initialize, so styling is not refreshed.
                if( (MobileAppConstants.IS_LITE_APP.equals("True"))&&(mStatus == Status.IS_BLOCKED_FOR_PRO)) {
                    if (proPre >= MobileAppConstants.LITE_NUMBEROFTILES) {
                        Log.i("PRO VERSION", "EXCEEDED MAX SELECTED TILES");
                        mSelected = true;
                        sendLiteLimitsExceeded(mapView.getContext());
                        return true;
                    }
                }
                mSelected = !mSelected;
            }
            else {
                // Deselecting a downloaded or updatable tile takes two taps: the first only flags
                // it for cancel, and the second clears the flag and deselects.
                if ((mStatus == Status.IS_ALREADY_DOWNLOADED || mStatus == Status.IS_ALREADY_DOWNLOADED_FORPRO ||
                        (mStatus == Status.SHALL_BE_UPDATED))) {
                    if (!isTobeCanceled()) {
                        setToBeCanceled(true);
                    } else {
                        setToBeCanceled(false);
                        mSelected = !mSelected;
                    }
                } else {
                    mSelected = !mSelected;
                }
            }

            // Re-reads status and restyles with the new selection; initialize forces selection
            // back on while the tile is still queued in TileToDownload.
            initialize(mSelected);
            // While the tile is flagged for cancel, no selection message is sent.
            if(!isTobeCanceled())
                sendTileSelectedMessage(mapView.getContext());
        }
        return true;
    }

// DOWNLOAD DATABASE INFO ABOUT STATUS OF TILES
    public boolean initialize(boolean selected)
    {
        // A missing key counts as a running tutorial, which skips setForStatus at the end.
        boolean tutorialRunning = mPrefs.getBoolean("Tutorial_running", true);
        boolean postponeTutorialLater= mPrefs.getBoolean("Postopone_tutorial_later", false);
        if ( (mTile == null) || (TilesDatabaseHelper.getDatabase()== null)) return false;

        mStatus = TilesDatabaseHelper.getDatabase().tileStatus(mTile);
        // In-app names load only when either in-app build flag is "True"; otherwise mInApps keeps
        // its earlier value, which starts as null.
        if((MobileAppConstants.ISINAPP.equals("True")) || (MobileAppConstants.INAPP_PRO.equals("True")))
            mInApps = TilesDatabaseHelper.getDatabase().tileInApps(mTile);

        // A tile already queued for download stays selected whatever the argument is.
        boolean isToBeDownloaded = TileToDownload.containsTileCell(mTile) != null;
        if (isToBeDownloaded) // Tile to be downloaded anyway
            mSelected = true;
        else
            if ((mStatus == Status.CAN_BE_DOWNLOADED) || (mStatus == Status.IS_ALREADY_DOWNLOADED||(mStatus == Status.IS_ALREADY_DOWNLOADED_FORPRO))|| (mStatus == Status.IS_BLOCKED_FOR_PRO)|| (mStatus == Status.SHALL_BE_UPDATED)) {
                mSelected =selected;
            }
            else {
                mSelected =false;
            }
        // Geometry is computed only on the first successful call; later calls keep the existing
        // points and bounding box.
        if( !mGeoInitialized)
        {
            mBoundingBox = mTile.tileToLatLongBounds();
            setPoints(pointsAsRect(mBoundingBox));
            mGeoInitialized=true;
        }
        // Update StatusForTiles (Downloaded, locked..)
        if(!tutorialRunning)
            setForStatus(ApplicationContextProvider.getContext());
        return true;
    }

    public void setStatus (Status status) {mStatus = status;}

    /**
     * Draws the text in 42-pixel bold red on a translucent white bitmap padded by 30 pixels per
     * side. For example, text bounds of 100 by 30 give a 160 by 90 bitmap with the baseline at 45
     * + 15 - 8 = 52.
     */
    private Drawable createTextDrawable(Context context, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(42);
        paint.setColor(Color.RED);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        int width = textBounds.width() + 60;
        int height = textBounds.height() + 60;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(200, 255, 255, 255)); // white rectangle
        canvas.drawText(text, 30, height / 2f + textBounds.height() / 2f - 8, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Picks the fill colour and marker in priority order: cancel flag first, then selection, then
     * status. The marker is repositioned at the end so that a reused marker follows the polygon.
     */
    private void setForStatus (Context context) {
        //  Updates which tiles are downloadable (CAN_BE_DOWNLOADED) or attended (IS_ALREADY_DOWNLOADED, Marker)
            if (mStatus == Status.IS_NOT_DEFINED) initialize(false);
            // The cancel flag wins over selection, so a tile marked for removal shows green with
            // the delete icon even while selected.
            if (isTobeCanceled()) {
                setFillColor(Color.argb(153, 0, 255, 0));
                if (mMarker == null)
                    mMarker = new myMarker(getGECId(), getGECType());
                mMarker.setIcon(context.getResources().getDrawable(R.drawable.deletetile), "R.drawable.deletetile");;
            }
            else
                if (mSelected) {
                    setFillColor(Color.parseColor("#661586F3"));
                    mMarker = null;
                } else
                    switch (mStatus) {
                        case IS_ALREADY_DOWNLOADED:
                        case IS_ALREADY_DOWNLOADED_FORPRO:
                            setFillColor(Color.parseColor("#8029EF6D"));
                            mMarker = null;
                            break;
                        // Updatable tiles get a generated red text label rather than a drawable
                        // resource.
                        case SHALL_BE_UPDATED:
                            setFillColor(Color.argb(153, 0, 255, 0));
                            if (mMarker == null)
                                mMarker = new myMarker(getGECId(), getGECType());
                            Drawable updateIcon = PictureUtility.createTextDrawable(context, context.getString(R.string.to_be_update), Color.RED, 42);
                            mMarker.setIcon(updateIcon, "R.drawable.update");
                            break;
                        // Each blocked state keeps the near-transparent fill and differs only in
                        // its icon: lock, transparent lock or login.
                        case IS_BLOCKED_FOR_INAPP: // inapp
                            setFillColor(Color.argb(5, 0, 0, 127));
                            if (mMarker == null)
                                mMarker = new myMarker(getGECId(), getGECType());
                            mMarker.setIcon(context.getResources().getDrawable(R.drawable.lock),"R.drawable.lock");
                            break;
                        case IS_BLOCKED_FOR_PRO:
                            setFillColor(Color.argb(5, 0, 0, 127));
                            if (mMarker == null)
                                mMarker = new myMarker(getGECId(), getGECType());
                            mMarker.setIcon(context.getResources().getDrawable(R.drawable.lock_transparent),"R.drawable.lock_transparent");
                            break;
                        case IS_BLOCKED_FOR_LOGIN:
                            setFillColor(Color.argb(5, 0, 0, 127));
                            if (mMarker == null)
                                mMarker = new myMarker(getGECId(), getGECType());
                            mMarker.setIcon(context.getResources().getDrawable(R.drawable.login), "R.drawable.login");
                            break;
                        case CAN_BE_DOWNLOADED:
                            setFillColor(Color.argb(5, 0, 0, 127));
                            mMarker = null;
                            break;
                        // Reached for IS_NOT_PRESENT and IS_NOT_DEFINED, which get an opaque grey
                        // fill and no marker.
                        default:
                            setFillColor(Color.argb(178, 76, 76, 76));
                            mMarker = null;
                            break;

                    }
            if (mMarker != null) mMarker.setPosition(getPosition());
    }

    /**
     * The same set of states that initialize uses to honour a requested selection.
     */
    private boolean isSelectable()
        {return (mStatus == Status.CAN_BE_DOWNLOADED) ||(mStatus==Status.IS_ALREADY_DOWNLOADED) ||(mStatus == Status.IS_ALREADY_DOWNLOADED_FORPRO) || (mStatus == Status.IS_BLOCKED_FOR_PRO)||(mStatus == Status.SHALL_BE_UPDATED);
        }

    /**
     * The extra is unselected or selected by default. When the tile is selected, an in-app block
     * turns it into the purchase message and a login block into the login message.
     */
    private void sendTileSelectedMessage (Context context) { // get a handle to the LocalBroadcastManager
       Log.d("GECTile", "Broadcasting tile selected message");

        // send a custom broadcast with a message in it
        Intent intent = new Intent("Gec_Event_SelectTile");
        String messageTap="Gec_Message_TileUnselected";
        if(mSelected)
            messageTap="Gec_Message_TileSelected";
        if((mSelected)&&(mStatus == Status.IS_BLOCKED_FOR_INAPP))
         messageTap="Gec_Message_TilePurchase";

            if((mSelected)&&(mStatus == Status.IS_BLOCKED_FOR_LOGIN))
                messageTap="Gec_Message_TileLogin";
            intent.putExtra("Gec_Message_TileTapped", messageTap);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
     }

     private void sendProLimitsExceeded (Context context) { // get a handle to the LocalBroadcastManager
       Log.d("sender", "Broadcasting message");

        // send a custom broadcast with a message in it
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same action as sendProLimitsExceeded; only the extra set here tells the two limit
     * broadcasts apart.
     */
    private void sendLiteLimitsExceeded (Context context) { // get a handle to the LocalBroadcastManager
        Log.d("sender", "Broadcasting message");

        // send a custom broadcast with a message in it
        Intent intent = new Intent("Gec_Event_ProlimitsExceeded");
        intent.putExtra("Gec_Message_proLimitExceeded", "Gec_Message_exceededTilenumber");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



}
