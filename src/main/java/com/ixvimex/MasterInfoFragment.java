/*
 * Shows a purchase detail screen for one in-app product, with pages that describe its features.
 * onCreate reads the product SKUs from the host activity's intent, registers listeners with the
 * InAppManager singleton and builds the ordered list of feature pages. onCreateView inflates the
 * layout and wires the buttons, then initUI shows the image and local HTML page for
 * mCurrentProduct. The previous and next arrows move mCurrentProduct through mProductList and run
 * initUI again. The purchase button goes through launchPurchaseFlow, and results come back through
 * the purchase listener, which shows a dialog, finishes the activity and broadcasts the outcome
 * locally. mProduct must be non-null in onCreate and initUI, because both call getSku on it
 * without a check.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;

import java.util.ArrayList;

public class MasterInfoFragment extends Fragment{
	/**
	 * Intent extra key naming the feature page to show first. A missing value, or one of two
	 * characters or fewer, falls back to "general" in onCreate.
	 */
	public static final String EXTRA_CURRENTMASTERFEATURE = "com.ixvimex.MasterInfo.feature";

	private static final String TAG="MasterInfoFragment";
	
	private SharedPreferences mPrefs;

	//in app billing stuff
	private InAppManager mInAppManager;										//class for in-app maintenance
	/**
	 * Product being shown and sold, looked up by the SKU in the intent. mStartProduct is an
	 * already purchased product being moved from, or null for a plain purchase; its nullness picks
	 * the labels in getPriceString and the branch in launchPurchaseFlow.
	 */
	private InAppManager.productInfo mProduct; 
	private Button mPurchase_btn;
	private InAppManager.productInfo mStartProduct;

	/**
	 * Ordered page keys; a key's position decides which arrows initUI shows and where
	 * previous/next move.
	 */
	private ArrayList<String> mProductList;
	/**
	 * Key of the page on screen; it must match a case in initUI's switch, or the view stays as it
	 * is.
	 */
	private String mCurrentProduct;
	private ImageView mUsaceImage;
	private ImageButton mMasterPrevious_ib,mMasterNext_ib;
	private TextView mProductTile_tv;
	private TextView mProductDescription_tv;
	private TextView mDurationDescription_tv;
	private ImageButton mBackButton;
	private WebView mProductInfo_wv;
	
	/**
	 * Main-looper handler; runOnUiThread posts through it so InAppManager callbacks touch views on
	 * the main thread, since Fragment has no runOnUiThread of its own.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final void runOnUiThread(Runnable r) {
	    handler.post(r);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Mode 0 is Context.MODE_PRIVATE.
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", 0);
		
		//in app billing
		mInAppManager = InAppManager.get();
		String product_infosku=getActivity().getIntent().getStringExtra("com.ixvimex.iabbilling.product_info_string");
		mProduct = InAppManager.get().getProductBySku(product_infosku);
		mStartProduct = InAppManager.get().getPurchasedProductBySku(
				getActivity().getIntent().getStringExtra(
						"com.ixvimex.iabbilling.from_product_info_string"));
		
		// Registers the product with InAppManager before any view exists; the purchase button
		// registers it again on each tap.
		InAppManager.get().setProductToPurchase(mProduct);
		

		mProductList=new ArrayList<String>();
		mProductList.add("general");
		mProductList.add("weather");
		// "usace" is a page only when the SKU contains "premium". Any other SKU gets four pages:
		// general, weather, nmea, routeexplorer.
		if(mProduct.getSku().contains("premium")) mProductList.add("usace");
		mProductList.add("nmea");
		mProductList.add("routeexplorer");

		mCurrentProduct=getActivity().getIntent().getStringExtra(EXTRA_CURRENTMASTERFEATURE);
		// A key not in the list, such as "usace" for a non-premium SKU, makes indexOf return -1.
		// Next then moves to "general" and previous does nothing.
		if(mCurrentProduct==null || mCurrentProduct.length()<=2) mCurrentProduct="general";


		// When InAppManager reports a new purchasable list, the price label is rebuilt on the main
		// thread.
		InAppManager.get().setPurchasableProductsListener(
				new InAppManager.PurchasableProductsListener() {
					public void OnPurchasableProductListUpdated() {
	                    runOnUiThread(new Runnable(){public void run(){
						updatePurchaseButton(); 
	                    }});
					}
				});
		// Purchase results open the result dialog directly, without posting through the handler.
		InAppManager.get().setPurchasedProductListener(
				new InAppManager.PurchasedProductListener() {
					public void OnPurchaseProductDone() {
						openPurchaseMessage("success");
					}
					public void OnPurchaseProductFailed() {
						openPurchaseMessage("failure");
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {

		Resources resources = getResources();
		String packname = getActivity().getPackageName();
		// Layout and view ids are looked up by name at runtime; getIdentifier returns 0 for a name
		// that does not exist.
		int layoutId =  resources.getIdentifier("master_product_info", "layout",  packname);
		View v = inflater.inflate(layoutId, container, false);

		//initiate web view
		mProductInfo_wv=(WebView)v.findViewById(resources.getIdentifier("wv_product_info", "id", packname));
		mProductInfo_wv.getSettings().setAllowFileAccess(true);


		//screenshot demo, selector
		mUsaceImage=(ImageView) v.findViewById(resources.getIdentifier("iv_MasterFeature", "id", packname));

		mMasterPrevious_ib=(ImageButton)v.findViewById(resources.getIdentifier("ib_MasterPrevious", "id", packname));
		mMasterPrevious_ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves back one page. On the first page (index 0), or when the key is missing
				// (-1), nothing happens.
				int index=mProductList.indexOf(mCurrentProduct);
				if(index>0){
					mCurrentProduct=mProductList.get(--index);
					initUI();
				}
			}
		});
		
		mMasterNext_ib=(ImageButton)v.findViewById(resources.getIdentifier("ib_MasterNext", "id", packname));
		mMasterNext_ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int index=mProductList.indexOf(mCurrentProduct);
				// Moves forward one page. With five pages the last index is 4, so "routeexplorer"
				// stays put; a missing key (-1) goes to index 0.
				if(index<mProductList.size()-1){
					mCurrentProduct=mProductList.get(++index);
					initUI();
				}
			}
		});


		//product initialization
		mProductTile_tv = (TextView) v.findViewById(resources.getIdentifier("tv_ExtraPurchaseTitle", "id", packname));
		mProductDescription_tv = (TextView) v.findViewById(resources.getIdentifier("tv_ExtraPurchaseDescription", "id", packname));
		if(mProduct!=null){
			mProductTile_tv.setText(mProduct.getTitle());
			mProductDescription_tv.setText(mProduct.getDescription());
		}
		
        mDurationDescription_tv= (TextView) v.findViewById(resources.getIdentifier("tv_DurationDescription", "id", packname));

        mBackButton=(ImageButton)v.findViewById(resources.getIdentifier("ib_UsaceBack", "id", packname));
        // Removes this fragment and pops the back stack without finishing the activity.
        mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});


		//set duration description
		mDurationDescription_tv.setText(R.string.inapp_duration_oneyeardescription);

		
		//set purchase button
		mPurchase_btn=(Button)v.findViewById(R.id.btn_ProductPurchase);
		mPurchase_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mProduct!=null){
					mInAppManager.setProductToPurchase(mProduct);
					launchPurchaseFlow(mProduct,mStartProduct);
				}
			}
		});

		// The same state that updatePurchaseButton sets later. The button is dimmed to 0.5 when
		// there is no start product and the account already has a related product, but it stays
		// enabled, so a tap shows the explanation dialog in launchPurchaseFlow.
		if(mProduct!=null){
			String buttontext=getPriceString(mProduct);
			mPurchase_btn.setText(buttontext);
			mPurchase_btn.setEnabled(true);
			mPurchase_btn.setAlpha(1.0f);
			//set purchase button to 0.5 if other relative chart set is already purchesed
			if(mStartProduct==null && InAppManager.get().hasRelativesEnabledByAccount(mProduct)){
				mPurchase_btn.setAlpha(0.5f);
			}
		}else{
			mPurchase_btn.setEnabled(false);
			mPurchase_btn.setText("Not available");
			mPurchase_btn.setAlpha(0.5f);
		}


		initUI();


		return v;
	}

	/**
	 * Builds the label plus a space plus the price. With a start product, hasUpgrade picks
	 * downgrade_to, hasDowngrade picks upgrade_to, and anything else gets the buy text. Without
	 * one, an enabled relative gives downgrade_to for SKUs containing "expert" and upgrade_to
	 * otherwise. Example: no start product, a relative owned, an "expert" SKU and price "9,99"
	 * give downgrade_to + " 9,99".
	 */
	private String getPriceString(InAppManager.productInfo product){
		String retValue ="";
		String productranking=product.getPrice();
		if(mStartProduct!=null){
			if(InAppManager.get().hasUpgrade(product)){
				retValue=getResources().getString(R.string.downgrade_to);
			}
			else if(InAppManager.get().hasDowngrade(product)){
				retValue=getResources().getString(R.string.upgrade_to);
			}else{
				retValue=getString(R.string.in_app_no_purchase_buy_button);
			}
		}else{
			if(InAppManager.get().hasRelativesEnabledByAccount(product)){
				if(product.getSku().contains("expert")){
					retValue=getResources().getString(R.string.downgrade_to);
				}
				else{
					retValue=getResources().getString(R.string.upgrade_to);
				}
			}else{
				retValue=getString(R.string.in_app_no_purchase_buy_button);
			}
		}

		retValue +=" "+productranking;

		return retValue;
	}
	/**
	 * Shows the current page. The first page hides the previous arrow, "routeexplorer" hides the
	 * next arrow, and the pages between show both. Each case loads a drawable by name and an HTML
	 * file from inAppHlpDir under the languagedir string.
	 */
	private void initUI(){
		Resources resources = getResources();
		final String packname = getActivity().getPackageName();
		int imageId;
		
		switch(mCurrentProduct){
		case "general":
			mMasterPrevious_ib.setVisibility(View.INVISIBLE);
			mMasterNext_ib.setVisibility(View.VISIBLE);
			// Only the general page depends on the product: "premium" SKUs get master_general and
			// Master_General.html, all others expert_general and Expert_General.html.
			String htmlfile="/Master_General.html";
			// check purchase expert?
			if(mProduct.getSku().contains("premium"))imageId =  resources.getIdentifier("master_general", "drawable", packname);
			else{
				 imageId =  resources.getIdentifier("expert_general", "drawable", packname);
				htmlfile="/Expert_General.html";
			}
			mUsaceImage.setImageDrawable(getResources().getDrawable(imageId, null));
			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"+getString(R.string.languagedir)+htmlfile);
			break;
		case "weather":
			mMasterPrevious_ib.setVisibility(View.VISIBLE);
			mMasterNext_ib.setVisibility(View.VISIBLE);
			imageId =  resources.getIdentifier("master_weather", "drawable", packname);
			mUsaceImage.setImageDrawable(getResources().getDrawable(imageId, null));
			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"+getString(R.string.languagedir)+"/Master_Weather.html");
			break;
		case "usace":
			mMasterPrevious_ib.setVisibility(View.VISIBLE);
			mMasterNext_ib.setVisibility(View.VISIBLE);
			imageId =  resources.getIdentifier("master_usace", "drawable", packname);
			mUsaceImage.setImageDrawable(getResources().getDrawable(imageId, null));
			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"+getString(R.string.languagedir)+"/Master_USACE.html");
			break;	
		case "nmea":
			mMasterPrevious_ib.setVisibility(View.VISIBLE);
			mMasterNext_ib.setVisibility(View.VISIBLE);
			imageId =  resources.getIdentifier("master_nmea", "drawable", packname);
			mUsaceImage.setImageDrawable(getResources().getDrawable(imageId, null));
			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"+getString(R.string.languagedir)+"/Master_NMEA.html");
			break;
		case "routeexplorer":
			mMasterPrevious_ib.setVisibility(View.VISIBLE);
			mMasterNext_ib.setVisibility(View.INVISIBLE);
			imageId =  resources.getIdentifier("master_smartroute", "drawable", packname);
			mUsaceImage.setImageDrawable(getResources().getDrawable(imageId, null));
			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"+getString(R.string.languagedir)+"/Master_SmartRoute.html");
			break;
		}
	}
	/**
    * updates the purchase button depending on loaded products 
	 */
	private void updatePurchaseButton()
	{
		// Called from the purchasable-list listener; it repeats the initial button logic of
		// onCreateView so the price label reflects the freshly loaded product data.
		if(mProduct!=null){
			Log.i("MasterInfoFragment", mProduct.getAbsoluteName());

			String buttontext=getPriceString(mProduct);
			mPurchase_btn.setText(buttontext);
			mPurchase_btn.setEnabled(true);
			mPurchase_btn.setAlpha(1.0f);
			//set purchase button to 0.5 if other relative chart set is already purchesed
			if(mStartProduct==null && InAppManager.get().hasRelativesEnabledByAccount(mProduct)){
				mPurchase_btn.setAlpha(0.5f);
			}
		}else{
			mPurchase_btn.setEnabled(false);
			mPurchase_btn.setText("Not available");
			mPurchase_btn.setAlpha(0.5f);
		}
	}

	
	/**
	 * Checks run in a fixed order. No network shows the network alert, and an empty active in-app
	 * list on GECServer shows the chartformaster alert. With a start product it runs the upgrade
	 * flow from fromProduct to product. Otherwise an account with a related product only gets an
	 * information dialog, and any other case starts the normal purchase flow. Each dialog's OK
	 * button only dismisses it.
	 */
	private void launchPurchaseFlow(final InAppManager.productInfo product, final InAppManager.productInfo fromProduct){
		
		// if network is not available --> network alert
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			if(!GECServer.get().listOfActiveInAppsIsEmpty()){
				if(fromProduct!=null){
					InAppManager.get().launchUpgradeFlow(fromProduct,product,getActivity());
				}
				else  { 
					if(InAppManager.get().hasRelativesEnabledByAccount(product)){
						//other master or USACE chart or nmea?
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
						builder.setMessage(R.string.other_purchase_alert_msg)
						.setTitle(R.string.other_purchase_alert_title)
						.setIcon(R.drawable.icon);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) 
							{
							} 
						});
						builder.create().show();
					}else{
						InAppManager.get().launchPurchaseFlow(product,getActivity());
					}
				}
			}else {
				// is empty
				// open alert for chartformaster
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
				builder.setMessage(R.string.chartformaster_alert_message)
				.setTitle(R.string.chartformaster_title)
				.setIcon(R.drawable.icon);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();

			}
		}else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
			builder.setMessage(R.string.network_alert_message)
			.setTitle(R.string.network_alert_title)
			.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clears the purchasable-list listener so later list updates no longer reach this
		// fragment's views.
		InAppManager.get().setPurchasableProductsListener(null);
	}
    /**
     * Result dialog. On success a product whose absolute name contains "." gets the special charts
     * warning instead of the plain success text. Either OK button finishes the activity and then
     * broadcasts the result.
     */
    private void openPurchaseMessage(String _message)
    {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		  if(_message.equals("success"))
		  {
                Resources res = getActivity().getResources();
                String message =  res.getString(R.string.in_app_purchased_success);
                // products with a dot in their name get the special charts warning
                if(mProduct.getAbsoluteName().contains(".")){
        			message =  res.getString(R.string.inapp_specialchartswarning);//chartwarning!!
                }	
                builder.setMessage(message)
                .setTitle(R.string.in_app_purchased_success_title)
                .setIcon(R.drawable.icon);
			    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
						 getActivity().finish();
						 sendPurchaseEndMessage("success");
			    	}
			    });
		  }else
		  {
			  builder.setMessage(R.string.in_app_purchased_failure)
			  .setTitle(R.string.in_app_purchased_failure_title)
			  .setIcon(R.drawable.icon);
			  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
						sendPurchaseEndMessage("failure");
				  }
			});
		  }
        builder.create().show();  
    }
    private void sendPurchaseEndMessage(String _message)
    {
    	Log.d("MasterInfoFragment", "Broadcasting message purhcase end");
  	  // Local broadcast "Gec_Event_PurchaseEnd" with a "message" extra; any argument other than
  	  // "success" is sent as the failed message.
  	  Intent intent = new Intent("Gec_Event_PurchaseEnd");
  	  if(_message.equals("success")){
  		  intent.putExtra("message", "Gec_Message_PurchaseSuccess");
  	  }else{
  	    intent.putExtra("message", "Gec_Message_PurchaseFailed");
  	  }
  	  LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    private void sendEventInAppSelectClose(){
	  	  // Local broadcast with no extras.
	  	  Intent intent = new Intent("Gec_Event_Inappselectmenuclosed");
	  	  LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    private void closeMyFragment(boolean mainactivityisbeingclosed){
		// Removes this fragment first. When the flag is true it finishes the activity and returns
		// without popping; otherwise it pops the back stack.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		if(mainactivityisbeingclosed){
			getActivity().finish();
			return;
		}
		getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Not a Fragment override, so it runs only when the host activity forwards its back press.
     */
    public void onBackPressed(){
    	closeMyFragment(false);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	}
}
