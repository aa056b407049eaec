package com.ixvimex;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductActivity;
import com.ixvimex.support.GECCompassOrientationProvider;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.TileToDownload;
import java.util.LinkedList;

/**
 * Map screen fragment: it reacts to zoom changes, drives the GPS tracking button and rotation
 * selector, shows the download badge on the grid button, starts in-app purchase flows and asks for
 * GPS, notification and camera permissions. Most methods need the fragment attached, because they
 * call getActivity() or getResources().
 */
public class MapFragment extends Fragment implements MobileAppConstants,
														myIOrientationConsumer, ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener{

	/**
	 * Never assigned here, so it keeps the int default of 0 and GPS permission results come back
	 * with request code 0.
	 */
	public static int REQUEST_GPS;
	public static int REQUEST_CAMERA = 1;
	public static int REQUEST_SERVICE = 3;

	/**
	 * Static, so the value is shared by every instance of this fragment.
	 */
	private static int mNumberOfSelectedTiles;
	private GECCompassOrientationProvider mOrientationProvider;
	private InAppManager mInAppManager;

	private myMapView mMapView;
	private LinearLayout mLayoutGPSInfo;
	private TextView mGPSInfoText;
	private ImageView mImageGPSInfo;
	private ProgressBar mProgressBar;

	private ImageButton mCenterGPSButton;
	private ImageButton mButtonGrid; //OVERLAY DATA LOADER
	private RouteManager mRouteManager;

	private int mColorButtonsResID;
	private SharedPreferences mPrefs;
	private int lastZoomLevel;
	/**
	 * Holds which side of the route redraw zoom threshold was seen last. onZoomChanged redraws
	 * routes only when this flips.
	 */
	private boolean isCurrentlyAboveThreshold;

	private int mNumOfTilesToUpdate;

	private int mGPSStatus;
	LinearLayout m_ll_rotdir;
	private TextView m_tv_rotcompass;
	private TextView m_tv_rotgps;

	/**
	 * 0 selects compass heading, and only then is the compass enabled. Any other value uses the
	 * second tracking image. refreshGPSStatus forces it to 1 when heading is not available.
	 */
	int mRotationMode;

	/**
	 * Redraws non-navigating routes only when the zoom crosses between 11 or less and above 11.
	 * For example, 11 to 12 redraws and 12 to 13 does not.
	 */
	public void onZoomChanged() {
		// Calcola il livello di zoom attuale sulla mappa
		int nowZoomLevel = mMapView.getMapZoomLevel();

		// Misura il tempo iniziale 
		long startTime = System.nanoTime();
		int substitutionLevelThreshold = mPrefs.getInt("zoomLevel", 3);

		// calcola quale sia il bounding box della mappa
		mMapView.getBoundingBox();
		//calcola se questo zoom dove fa partire i layer
		boolean isNowAboveThreshold = false;
		// The threshold is the fixed 11. The preference value read above does not take part in
		// this test.
		if (nowZoomLevel > 11) {
			isNowAboveThreshold = true; 
		}

		// Update the flag before the loop so the next call compares against the new side.
		if (isCurrentlyAboveThreshold != isNowAboveThreshold) {
			Log.d("MapFragmentClass", "isCurrentlyAboveThreshold: " + isCurrentlyAboveThreshold + " isNowAboveThreshold: " + isNowAboveThreshold + " disegno livello zoom: " + nowZoomLevel);
			isCurrentlyAboveThreshold = isNowAboveThreshold;
			// Routes being navigated are skipped and keep their current drawing.
			for (GCRoute route : mRouteManager.getLoadedRoutes()) {
				// Controlla se la rotta non è in navigazione
				if (!route.isNavigating()) {
					// Disegna la rotta
					route.draw();
				}
			}
		}
		else
			Log.d("MapFragmentClass", "isCurrentlyAboveThreshold: " + isCurrentlyAboveThreshold + " isNowAboveThreshold: " + isNowAboveThreshold + " non disegno  livello zoom: " + nowZoomLevel);

		lastZoomLevel = nowZoomLevel;
		// Misura il tempo finale
		long endTime = System.nanoTime();
		// Nanoseconds to whole milliseconds, truncated. For example, 2,500,000 ns logs as 2 ms.
		long duration = (endTime - startTime) / 1000000;

		// Log del tempo impiegato
		Log.d("MapFragmentClass", "Total time to draw all routes: " + duration + " ms");
	}
	
	/**
	 * Handles every tile that is both selected and blocked for in-app purchase. Such a tile is
	 * deselected only after a purchase is started. If the manager is not ready, the tile stays
	 * selected and nothing is shown. Without network, one alert is shown for each such tile.
	 */
	private void tryInAppPurchase (){
		Log.i("MapFragmentClass", "Now I should start the purchase");			

		for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {

			if(gecTile.isSelected() && gecTile.isBlockedForInApp()){

				if(NetworkStatusReceiver.isNetworkAvailable()){ 
					// Check if initialization was successful
					if(mInAppManager.isInAppManagerReady()) {
						//inviare una richiesta di acquisto O lista di acquisto poi fare tutto
						mInAppManager.tryPurchase(gecTile.getInApps());
						// update selected state  
						gecTile.setSelected(false);

						// The extra carries the tile's comma-separated in-app list so the product
						// screen can show the matching offers.
						Intent offerActivity = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
						offerActivity.putExtra("com.ixvimex.iabbilling.products_list_string", gecTile.getInApps());
						mMapView.getContext().startActivity(offerActivity);

					}
				}
				else {

					AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
					builder1.setMessage(R.string.network_alert_message)
					.setTitle(R.string.network_alert_title)
					.setIcon(R.drawable.icon);
					builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							return;
						}
					});

					//Create and display the warning dialog
					AlertDialog dialog1 = builder1.create();
					dialog1.show();
				}
			}
		}
	}  
		
/**
 * Gathers the in-app ids of all grid tiles, selected or not, into one comma-separated list with
 * repeats dropped. For example, "a,b" and "b,c" give "a,b,c". The first non-null list is copied as
 * it stands.
 */
private void tryInAppPurchaseInView (){
	
	Log.i("MapFragmentClass", "Now I should start the purchase");			

	//crea una stringa per salvare gli inapp
	String inapps="";
	//ogni volta che c'è un inapp e nn è presente nella stringa aggiunge .. la prima volta la mette...
	for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {

		if(gecTile.getInApps()!=null) {
			if(inapps.equals("")){
				inapps= gecTile.getInApps();
				continue;
			}
			String[] appstocheck=gecTile.getInApps().split(",");
			//se già nella stringa nn aggiunge nulla
			for(int k=0; k < appstocheck.length; k++){
				if (!inapps.contains(appstocheck[k]))
				   inapps=inapps+","+appstocheck[k];

			}
		}
	}
			// Network is checked once, after the whole list is built, so only one alert can appear
			// here.
			if(NetworkStatusReceiver.isNetworkAvailable()){ 
				// Check if initialization was successful
				if(mInAppManager.isInAppManagerReady()) {
					//inviare una richiesta di acquisto O lista di acquisto poi fare tutto
					mInAppManager.tryPurchase(inapps);
					Intent offerActivity = new Intent(mMapView.getContext(), InAppSelectProductActivity.class);
					offerActivity.putExtra("com.ixvimex.iabbilling.products_list_string", inapps);
					mMapView.getContext().startActivity(offerActivity);

				}
			}
			else {

				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
				builder1.setMessage(R.string.network_alert_message)
				.setTitle(R.string.network_alert_title)
				.setIcon(R.drawable.icon);
				builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						return;
					}
				});

				//Create and display the warning dialog
				AlertDialog dialog1 = builder1.create();
				dialog1.show();
			}

}

	/**
	 * Does nothing when the in-app manager is not ready. The pro offer screen opens only from the
	 * listener, after the product list has been updated. The network check happens at that point,
	 * not before the purchase request.
	 */
	private void tryProPurchase (){
		Log.i("MapFragmentClass", "DBGSAT Now I should start the purchase of pro");			

		// Check if initialization was successful
		if(mInAppManager.isInAppManagerReady()) {
			//inviare una richiesta di acquisto / O lista di acquisto poi fare tutto
			mInAppManager.tryPurchase("ProVersion");  

			// This replaces whatever listener the shared InAppManager held before.
			InAppManager.get().setPurchasableProductsListener(new InAppManager.PurchasableProductsListener() {
				public void OnPurchasableProductListUpdated() {
					LinkedList purchasableProducts = InAppManager.get().getPurchasableProduct();  
					Log.i("Test inapp pro", " Found: " + purchasableProducts.size() + " title to purchase");

					// An empty product list shows an alert and never opens the offer screen.
					if(purchasableProducts.size() <= 0) {
						//ALERT NON TROVA PRODOTTI ATTESI
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setMessage("Not found pro version available for purchase")
						.setTitle(R.string.network_alert_title)
						.setIcon(R.drawable.icon);
						builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								return;
							}
						});

						//Create and display the warning dialog
						AlertDialog dialog1 = builder1.create();
						dialog1.show();
					} else {
						if(NetworkStatusReceiver.isNetworkAvailable()){
							Intent offerActivity = new Intent(getActivity(), com.ixvimex.GCOfferProActivity.class);
							startActivity(offerActivity);
						}
						else {
							AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
							builder1.setMessage(R.string.network_alert_message)
							.setTitle(R.string.network_alert_title)
							.setIcon(R.drawable.icon);
							builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User clicked OK button
									return;
								}
							});

							//Create and display the warning dialog
							AlertDialog dialog1 = builder1.create();
							dialog1.show();
						}
					}
				}
			});
		}		
	}  

	/**
	 * useScreen must not be null, because equals is called on it. Only the exact value
	 * "Gec_Message_exceededTilenumber" gets the tile-data text and the purchase and cancel
	 * buttons. Any other value gets the user-data text and a plain OK button.
	 */
	private void tryLitePurchase(String useScreen){

		AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());
		warningDialog.setIcon(R.drawable.icon);
		String message =""; 
		if (useScreen.equals("Gec_Message_exceededTilenumber")) 
			message = getActivity().getResources().getString(R.string.liteversion_limitation_tiledata);
		else
			message = getActivity().getResources().getString(R.string.liteversion_limitation_userdata);

		message += " \n\n " + getActivity().getResources().getString(R.string.liteversion_description);
		message += " \n\n\n";
		warningDialog.setMessage(message).setTitle(R.string.liteversion_title);

		if (useScreen.equals("Gec_Message_exceededTilenumber")) {
		warningDialog.setPositiveButton(R.string.liteversion_warning_gotolist, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				MapFragment.this.tryInAppPurchase();
			}
		});

		// Cancel clears only tiles that are selected and blocked for in-app. Other selections stay
		// as they are.
		warningDialog.setNegativeButton(R.string.liteversion_warning_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked CANCEL button
				//DESELEZIONA LE MAPPE
				for (GECTile gecTile : GECTileManager.get(mMapView).getAllGridTiles()) {
					if(gecTile.isSelected() && gecTile.isBlockedForInApp()){
						gecTile.setSelected(false);
					}
				}
			}
		});
		} else {
			warningDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		AlertDialog warningDialog2 = warningDialog.create();
		warningDialog2.show();
	}

	public static int getNumberOfSelectedTiles() {
		return mNumberOfSelectedTiles;
	}

	/**
	 * Decoded resource bitmaps can't be drawn on, so a mutable ARGB_8888 copy is made for the
	 * Canvas.
	 */
	public BitmapDrawable writeUpdatesOnDrawable(int drawableId, String text){

		Bitmap bm = BitmapFactory.decodeResource(ApplicationContextProvider.getContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// 11 scaled pixels, so the badge text follows the user's font size setting.
		paint.setTextSize(11 * ApplicationContextProvider.getContext().getResources().getDisplayMetrics().scaledDensity);
		paint.setFakeBoldText(true);

		Canvas canvas = new Canvas(bm);
		// the text is placed in the upper right area of the bitmap
		canvas.drawText(text, (float) ((bm.getWidth())/1.4), (float) ((bm.getHeight())/3.5), paint); 
		return new BitmapDrawable(ApplicationContextProvider.getContext().getResources(), bm);
	}

	// if already downloaded tiles exist it shows down load icon and number
	private void setButtonGrid() {
		// Set drawable for the Grid button and text for GridButton
		// first check number of tiles updated
		mNumOfTilesToUpdate = GECTileManager.getNumberOfTilesToUpdate();
		// Pending tile updates take priority over background downloads. Only when neither exists
		// is the plain icon shown.
		if(mNumOfTilesToUpdate > 0){
			int idDrawable = (int)getResources().getIdentifier("download2", "drawable", getActivity().getPackageName());
			BitmapDrawable image;
			// The badge holds at most two characters, so counts above 9 show as "9+".
			if(mNumOfTilesToUpdate > 9)
				image = writeUpdatesOnDrawable(idDrawable, "9+");
			else
				image = writeUpdatesOnDrawable(idDrawable, String.valueOf( mNumOfTilesToUpdate));
			// Badge images fill the button with no padding. The plain icon below gets 5dp on each
			// side.
			mButtonGrid.setPadding(0, 0, 0,0);
			mButtonGrid.setImageDrawable(image);
		} else{
			if(TileToDownload.numberOfTilesDownloadedInBackground() > 0){
				int idDrawable = (int)getResources().getIdentifier("download3", "drawable", getActivity().getPackageName());
				BitmapDrawable image;
				if(TileToDownload.numberOfTilesDownloadedInBackground() > 9)
					image = writeUpdatesOnDrawable(idDrawable, "9+");
				else
					image = writeUpdatesOnDrawable(idDrawable, String.valueOf(TileToDownload.numberOfTilesDownloadedInBackground()));
				mButtonGrid.setPadding(0, 0, 0,0);
				mButtonGrid.setImageDrawable(image);
			} else {// otherwise sets the default download icon
				mButtonGrid.setImageResource(getResources().getIdentifier("icon_download_maps", "drawable", getActivity().getPackageName()));	
				int padding = PictureUtility.dp2px(getContext(), 5);
				mButtonGrid.setPadding(padding, padding, padding, padding);
			}			
		}

		// Start animation if progress is > 0 and tiles are in download
		// START THE ANIMATION
		if ( mProgressBar.getProgress() > 0 && TileToDownload.listOfTilesInDownload().size() > 0 && mButtonGrid.getAnimation() == null) {
			// The animation repeats in restart mode, so each 1000 ms cycle jumps back to fully
			// visible.
			Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
			animation.setRepeatCount(Animation.INFINITE); // repeat animation (zero means once)
			animation.setDuration(1000); // duration of animation in ms
			mButtonGrid.startAnimation(animation);
			Log.d("TILE2.0", "mButtonGrid START Download");

		} else {
			// STOP THE ANIMATION
			if (TileToDownload.listOfTilesInDownload().size() == 0 && mButtonGrid.getAnimation() != null)
				mButtonGrid.clearAnimation();
			Log.d("TILE2.0", "mButtonGrid STOP Download");
		}
	}

	/**
	 * mGPSStatus 0 means off, 1 means tracking with the rotation selector hidden, and 2 means
	 * tracking with rotation. Nothing runs while the fragment is detached, so no preferences are
	 * saved and the map view is not updated.
	 */
	private void refreshGPSStatus() {

		if (getActivity() != null) {
			if (mGPSStatus == 1) {
				mCenterGPSButton.setImageResource(R.drawable.gps_freccia);
				mCenterGPSButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
				mCenterGPSButton.setBackgroundResource((int) getActivity().getResources().getIdentifier("icon_bg_shadow_active", "drawable", getActivity().getPackageName()));
				// check if textview to show speed and status is visible
				if (mGPSInfoText.getVisibility() != View.VISIBLE) {
					mGPSInfoText.setVisibility(View.VISIBLE);
					mLayoutGPSInfo.setVisibility(View.VISIBLE);
					mImageGPSInfo.setVisibility(View.VISIBLE);
				}
				// the rotation selector is hidden in this mode
				m_ll_rotdir.setVisibility(View.INVISIBLE);
				showGPSStatusInfo();
			} else if(mGPSStatus == 2) {
				mCenterGPSButton.setBackgroundResource(R.drawable.icon_bg_shadow_active);
				mCenterGPSButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

				LinearLayout ll_rotdir=  m_ll_rotdir;

				// Without a heading source, the compass mode can't be used, so rotation is forced
				// to mode 1 and the selector is hidden.
				if (mOrientationProvider.isHeadingPossible()==false) {
					ll_rotdir.setVisibility(View.INVISIBLE);

					mRotationMode=1;
				}
				else{
					// The selector follows the center button, so it stays hidden whenever that
					// button is hidden.
					ll_rotdir.setVisibility(mCenterGPSButton.getVisibility());
				}
				if (mRotationMode==0) {
					m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview) );
					m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected) );
					m_tv_rotgps.setTextColor(this.getResources().getColor(R.color.background_help));
					m_tv_rotcompass.setTextColor(this.getResources().getColor(R.color.white));
					mCenterGPSButton.setImageResource(R.drawable.trackingheading );
				}
				else {
					m_tv_rotgps.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_selected_textview) );
					m_tv_rotcompass.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_bg_unselected) );
					m_tv_rotcompass.setTextColor(this.getResources().getColor(R.color.background_help));
					m_tv_rotgps.setTextColor(this.getResources().getColor(R.color.white));
					mCenterGPSButton.setImageResource(R.drawable.trackingheading2 );
				}

				// check if textview to show speed and status is visible
				if (mGPSInfoText.getVisibility() != View.VISIBLE) {
					mGPSInfoText.setVisibility(View.VISIBLE);
					mLayoutGPSInfo.setVisibility(View.VISIBLE);
					mImageGPSInfo.setVisibility(View.VISIBLE);
				}
				showGPSStatusInfo();
			} else if (mGPSStatus == 0) {

				String PACKAGE_NAME = getActivity().getPackageName();

				int idDrawable = getResources().getIdentifier("tracking_a", "drawable", PACKAGE_NAME);

				if (mCenterGPSButton != null) {
					mCenterGPSButton.setImageResource(R.drawable.icon_gps_off_new); 
					mCenterGPSButton.setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
					mCenterGPSButton.setBackgroundResource((int) R.drawable.icon_bg_shadow);
					m_ll_rotdir.setVisibility(View.INVISIBLE);
				}
			}
			// The compass runs only in rotating tracking with compass heading. Every other state
			// turns it off.
			if (mGPSStatus == 2 && mRotationMode == 0) {
				enableCompass(true);
			}
			else
				enableCompass(false);
			
			// Saved before the map view is told, so the stored state matches what the map is set
			// to.
			mPrefs.edit().putInt("RotationMode",  mRotationMode).apply();
			mPrefs.edit().putInt("gpsStatus", mGPSStatus).apply();

			mMapView.setUserTrackingMode(mGPSStatus,mRotationMode);
		}
	}


	/**
	 * Manages requesting of the GPS permission through the permission
	 * request dialog.
	 */
	private void requestGPSPermission() {

		// The rationale dialog appears only when the system says it should. Deny leaves GPS off,
		// and the result of either request comes back under REQUEST_GPS.
		Log.i("MapFragmentClass", "GPS permission has NOT been granted. Requesting permission.");

		// BEGIN_INCLUDE(gps_permission_request)
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION)) {							
			Log.i("MapFragmentClass", "Displaying gps permission rationale to provide additional context.");			
			// Display a dialog with rationale.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(R.string.permissions_gps_rationale)
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					//SE IL DEVICE è T71 LANCIA LA RICHIESTA DEI PERMESSI DI BACKGROUND E FOREGROUND
					if (Build.MODEL.equalsIgnoreCase("T71")) {
						String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_BACKGROUND_LOCATION };
						requestPermissions(permissions, REQUEST_GPS);
						Log.d("MapFragmentClass", "T71 : Request permission");
					}
					else
						if(android.os.Build.VERSION.SDK_INT != 29 ){
							requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },  REQUEST_GPS);
						}
						else
							requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },REQUEST_GPS);
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					// Not initialize the gps 
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
			// END_INCLUDE(gps_permission_request)
		} else {
			// GPS permission has not been granted yet. Request it directly.
			//SE IL DEVICE è T71 LANCIA LA RICHIESTA DEI PERMESSI DI BACKGROUND E FOREGROUND
			if (Build.MODEL.equalsIgnoreCase("T71")) {
				String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_BACKGROUND_LOCATION };
				requestPermissions(permissions, REQUEST_GPS);
				Log.d("MapFragmentClass", "T71 : Request permission");
			}
			else
				if(android.os.Build.VERSION.SDK_INT != 29 ){
					requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_GPS);
				}
				else
					requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION },REQUEST_GPS);
		}
	}

	/**
	 * Manages requesting of the notification permission through the permission
	 * request dialog.
	 */
	private void requestServicePermission() {

		Log.i("MapFragmentClass", "Service permission has NOT been granted. Requesting permission.");

		// The rationale branch has no API level check. A direct request happens only on API 33 and
		// up, where POST_NOTIFICATIONS is a runtime permission. Below that, this branch asks for
		// nothing.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.POST_NOTIFICATIONS)) {			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage("Permissions of using the notification is required for the correct use of the app")
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS };

					requestPermissions(permissions, REQUEST_SERVICE);
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
		} else {
			//SE IL SISTEMA OPERATIVO LO RICHIEDE LANCIA LA RICHIESTA DEI PERMESSI
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
				String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS };
				requestPermissions(permissions, REQUEST_SERVICE);
			}
		}
	}

	/**
	 * Manages requesting of the camera permissions through the permission
	 * request dialog.
	 */
	private void requestCameraPermission() {

		Log.i("MapFragmentClass", "CAMERA permission has NOT been granted. Requesting permission.");

		// BEGIN_INCLUDE(camera_permission_request)
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.CAMERA)  || (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)&&android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) ) {			
			Log.i("MapFragmentClass", "Displaying camera permission rationale to provide additional context.");			
			// Display a dialog with rationale.
			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(R.string.permissions_camera_rationale)
			.setTitle(R.string.app_permissions)
			.setIcon(R.drawable.icon);

			builder1.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked ALLOW button					
					//SE DEVICE è E SISTEMA OPERATIVO LANCIA LA RICHIESTA DEI PERMESSI
					if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q ) {
						String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
						requestPermissions(permissions, REQUEST_CAMERA);
					}				
					else{           
						String[] permissions = new String[] {Manifest.permission.CAMERA };
						requestPermissions(permissions, REQUEST_CAMERA);
					}
				}
			});
			builder1.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked DENY button
					return;
				}
			});

			//Create and display the dialog
			AlertDialog dialog1 = builder1.create();
			dialog1.show();
			// END_INCLUDE(camera_permission_request)
		} else {
			// Camera permission has not been granted yet. Request it directly.
			//SE DEVICE è E SISTEMA OPERATIVO LANCIA LA RICHIESTA DEI PERMESSI
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q ) {
				String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
				requestPermissions(permissions, REQUEST_CAMERA);
			}
			else{
				String[] permissions = new String[] {Manifest.permission.CAMERA };
				requestPermissions(permissions, REQUEST_CAMERA);
			}
		}
	}



}
