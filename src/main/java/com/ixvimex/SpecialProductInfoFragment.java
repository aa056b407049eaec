/*
 * Shows an info page for one special chart product and lets the user buy it through the shared
 * in-app billing singleton. onCreate reads the product key from the host activity's intent,
 * registers billing listeners and, if billing is ready, asks for a product list. onCreateView
 * resolves the layout and views by name and calls initUI, which fills the title, image and a local
 * HTML help page for the key. When the purchasable list arrives, updatePurchaseButton finds the
 * matching SKU and enables the button with its price. Each purchase result opens a dialog whose OK
 * finishes the activity and broadcasts the outcome locally.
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
import com.ixvimex.support.NetworkStatusReceiver;

import java.util.ArrayList;

public class SpecialProductInfoFragment extends Fragment {

	/**
	 * Intent extra key read in onCreate to choose which product page is shown; initUI draws a page
	 * only for the keys matched in its switch.
	 */
	public static final String EXTRA_CURRENTPRODUCT = "com.ixvimex.specialproductname";
	private final static String TAG = "SpecialProductInfoFragment";

	private ImageButton mBackButton;
	private SharedPreferences mPrefs;
	private InAppManager mInAppManager;

	private WebView mProductInfo_wv;
	private ImageButton mMasterPrevious_ib;
	private ImageButton mMasterNext_ib;

	private TextView mMainTitle_tv;
	private TextView mProductTile_tv;
	private ImageView mUsaceImage;
	private TextView mDurationDescription_tv;
	private TextView mProductDescription_tv;
	private TextView mProductFreeTrialDuration_tv;

	private Button mPurchase_btn;

	/**
	 * Ordered product keys walked by the previous and next buttons, which find the current
	 * position with indexOf on mCurrentProduct.
	 */
	private ArrayList<String> mProductList = new ArrayList<String>();

	private String mCurrentProduct;

	/**
	 * Billing entry chosen by updatePurchaseButton; while it is null the purchase button stays
	 * disabled and its click does nothing.
	 */
	private InAppManager.productInfo mProduct;

	/**
	 * Bound to the main looper so work posted from billing callbacks runs on the thread where
	 * views may be changed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private void runOnUiThread(Runnable action){
		handler.post(action);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs",
				0);
		mInAppManager = InAppManager.get();

		// Controllo che prodotto devo aprire
		Intent i = getActivity().getIntent();
		mCurrentProduct = i.getStringExtra(EXTRA_CURRENTPRODUCT);
		// A missing extra or a key of two characters or fewer falls back to "general"; for example
		// "sl" becomes "general", while "strikelines3d" is kept.
		if ((mCurrentProduct == null) || (mCurrentProduct.length() <= 2)) {
			mCurrentProduct = "general";
		}

		// Listener per informarmi quando i dati dei prodotti sono arrivati dal
		// market
		InAppManager.get().setPurchasableProductsListener(
				new InAppManager.PurchasableProductsListener() {

					@Override
					public void OnPurchasableProductListUpdated() {
						// Posted to the main thread because updatePurchaseButton changes the
						// button's text, state and alpha.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rileggo i dati dall'InAppManager della
								// lista dei prodotti acquistabili
								updatePurchaseButton();
							}
						});
					}
				});

		// Listener per informarmi quando l'acquisto č terminato
		InAppManager.get().setPurchasedProductListener(
				new InAppManager.PurchasedProductListener() {

					@Override
					public void OnPurchaseProductFailed() {
						// Visualizzo il messaggio e termino attività
						openPurchaseMessage("failure");
					}

					@Override
					public void OnPurchaseProductDone() {
						// Visualizzo il messaggio e chiudo l'attività
						openPurchaseMessage("success");
					}
				});

		// Only the 3D key asks for the "sl3d" list, and every other key, including the "general"
		// fallback, asks for "premiumversion". If the manager is not ready, no query is made here.
		if (mInAppManager.isInAppManagerReady()) {
			String productList = "premiumversion";
			if (mCurrentProduct.equalsIgnoreCase("strikelines3d"))
				productList = "sl3d";

			if (!productList.equals("")) {
				mInAppManager.tryPurchase(productList);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Resources r = getResources();
		String pckg = getActivity().getPackageName();

		// Layout and view ids are resolved by name at run time with getIdentifier, so these
		// strings must match the resource names exactly.
		View v = inflater.inflate(r.getIdentifier("master_product_info",
				"layout", pckg), container, false);

		mProductInfo_wv = (WebView) v.findViewById(r.getIdentifier(
				"wv_product_info", "id", pckg));
		mProductInfo_wv.getSettings().setAllowFileAccess(true);

		mUsaceImage = (ImageView) v.findViewById(r.getIdentifier(
				"iv_MasterFeature", "id", pckg));

		mMasterPrevious_ib = (ImageButton) v.findViewById(r.getIdentifier(
				"ib_MasterPrevious", "id", pckg));
		mMasterPrevious_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// indexOf gives -1 for a key not in the list, which fails the index > 0 test and
				// leaves the page as it is; from index 2 the page moves to entry 1 and initUI
				// redraws it.
				int index = mProductList.indexOf(mCurrentProduct);
				if (index > 0) {
					index--;
					mCurrentProduct = mProductList.get(index);

					initUI();

				}
			}

		});

		mMasterNext_ib = (ImageButton) v.findViewById(r.getIdentifier(
				"ib_MasterNext", "id", pckg));
		mMasterNext_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = mProductList.indexOf(mCurrentProduct);
				// With three keys the last index is 2, so from index 2 nothing happens; a key not
				// in the list gives -1, which passes the test and moves to entry 0.
				if (index < mProductList.size() - 1) {
					index++;
					mCurrentProduct = mProductList.get(index);

					initUI();
				}
			}
		});
		mMainTitle_tv = (TextView) v.findViewById(r.getIdentifier(
				"tv_usaceSettingsTitle", "id", pckg));
		mProductTile_tv = (TextView) v.findViewById(r.getIdentifier(
				"tv_ExtraPurchaseTitle", "id", pckg));
		mProductDescription_tv = (TextView) v.findViewById(r.getIdentifier(
				"tv_ExtraPurchaseDescription", "id", pckg));
		mProductFreeTrialDuration_tv = (TextView) v.findViewById(r
				.getIdentifier("tv_ProductPurchase_freetrial", "id", pckg));

		mProductDescription_tv.setVisibility(View.GONE);

		mProductFreeTrialDuration_tv.setVisibility(View.GONE);

		mDurationDescription_tv = (TextView) v.findViewById(r.getIdentifier(
				"tv_DurationDescription", "id", pckg));

		// BACK BUTTON
		mBackButton = (ImageButton) v.findViewById(r.getIdentifier(
				"ib_UsaceBack", "id", pckg));
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});

		mDurationDescription_tv
				.setText(R.string.inapp_duration_oneyeardescription);

		// PURCHASE BUTTON
		mPurchase_btn = (Button) v.findViewById(R.id.btn_ProductPurchase);
		mPurchase_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != mProduct) {
					mInAppManager.setProductToPurchase(mProduct);
					launchPurchaseFlow(mProduct);
				}

			}
		});

		// If a product was found before the view was built, the button shows its price here.
		// Otherwise it starts disabled at half opacity until updatePurchaseButton runs.
		if(null != mProduct){
			String buttonText = getString(R.string.in_app_no_purchase_buy_button) +" "+mProduct.getPrice();
			mPurchase_btn.setText(buttonText);
			mPurchase_btn.setEnabled(true);
			mPurchase_btn.setAlpha(1.0f);
		} else {
			mPurchase_btn.setEnabled(false);
			mPurchase_btn.setText("Not available");
			mPurchase_btn.setAlpha(0.5f);
		}

		initUI();
		return v;
	}

	private void initUI() {
		Resources r = getResources();
		String pckg = getActivity().getPackageName();
		switch (mCurrentProduct) {
		case "strikelineshb": {
			mDurationDescription_tv.setVisibility(View.GONE);
			mPurchase_btn.setVisibility(View.GONE);
			mMainTitle_tv.setText("");
			mMainTitle_tv.setVisibility(View.GONE);

			// INVISIBLE rather than GONE keeps the arrows' space in the layout.
			mMasterNext_ib.setVisibility(View.INVISIBLE);
			mMasterPrevious_ib.setVisibility(View.INVISIBLE);

			mProductTile_tv.setText(R.string.strikeline_productname);
			int id = r.getIdentifier("strikelines_hardbottom", "drawable", pckg);
			mUsaceImage.setImageDrawable(getResources().getDrawable(id, null));

			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"
					+ getString(R.string.languagedir)
					+ "/"+"StrikeLines_HardBottom"+".html");

			break;
		}
		case "strikelines3d": {
			mDurationDescription_tv.setVisibility(View.GONE);
			mPurchase_btn.setVisibility(View.GONE);
			mMainTitle_tv.setText("");
			mMainTitle_tv.setVisibility(View.GONE);

			mMasterNext_ib.setVisibility(View.INVISIBLE);
			mMasterPrevious_ib.setVisibility(View.INVISIBLE);

			mProductTile_tv.setText(R.string.strikeline3d_productname);
			int id = r.getIdentifier("strikelines_3dcharts", "drawable", pckg);
			mUsaceImage.setImageDrawable(getResources().getDrawable(id, null));

			mProductInfo_wv.loadUrl("file://" + MobileAppConstants.inAppHlpDir + "/"
					+ getString(R.string.languagedir)
					+ "/"+"StrikeLines_3DCharts"+".html");

			break;
		}

		}
	}

	private void updatePurchaseButton() {
		// The premium SKU is the default, and the 3D key replaces it with the 3D SKU. Both are
		// built from the lower-cased bundle id; for a bundle id "Demo" they are
		// "gec.demo.premiumversion12" and "gec.demo.sl3d".
		mProduct = InAppManager
				.get()
				.getProductBySku(
						"gec." + MobileAppConstants.bundleID.toLowerCase() + ".premiumversion12");

		if(mCurrentProduct.equalsIgnoreCase("strikelines3d")){
			mProduct = InAppManager
					.get()
					.getProductBySku(
							"gec." + MobileAppConstants.bundleID.toLowerCase() + ".sl3d");
		}

		if (mProduct != null) {
			Log.i(TAG, mProduct.getAbsoluteName());

			String purchaseText = getString(R.string.in_app_no_purchase_buy_button);
			// The button text is the localized buy label, a space, then the store's price string.
			String buttonText = purchaseText +" "+mProduct.getPrice();

			// Testo per il bottone
			mPurchase_btn.setText(buttonText);
			mPurchase_btn.setEnabled(true);
			mPurchase_btn.setAlpha(1.0f);

		} else {
			mPurchase_btn.setEnabled(false);
			mPurchase_btn.setText("Not available");
			mPurchase_btn.setAlpha(0.5f);

		}

	}

	/**
	 * Billing starts only when the network check passes; otherwise a dialog whose OK only
	 * dismisses it tells the user, who can tap the purchase button again.
	 */
	private void launchPurchaseFlow(InAppManager.productInfo product) {
		if (NetworkStatusReceiver.isNetworkAvailable()) {
			InAppManager.get().launchPurchaseFlow(product, getActivity());
		} else {
			// If network is not available, a popup is shown to inform the
			// user about the missing network

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.network_alert_message)
					.setTitle(R.string.network_alert_title)
					.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
						}
					});
			builder.create().show();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Tolgo i listener
		InAppManager.get().setPurchasableProductsListener(null);

	}

	/**
	 * The success branch reads mProduct's name, so mProduct must be set by then. A name containing
	 * a dot, such as "gec.demo.sl3d", swaps the message for the special-charts warning. On either
	 * result, OK finishes the host activity and then broadcasts the result.
	 */
	private void openPurchaseMessage(String result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (result.equals("success")) {
			String msg = getActivity()
					.getResources()
					.getString(R.string.in_app_purchased_success);

			String skuname = mProduct.getAbsoluteName();
			if(skuname.contains("."))
				msg = getActivity().getResources().getString(R.string.inapp_specialchartswarning);


			builder.setMessage(msg)
					.setTitle(R.string.in_app_purchased_success_title)
					.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							getActivity().finish();
							sendPurchaseEndMessage("success");
						}
					});

		} else {
			builder.setMessage(R.string.in_app_purchased_failure)
					.setTitle(R.string.in_app_purchased_failure_title)
					.setIcon(R.drawable.icon);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							getActivity().finish();
							sendPurchaseEndMessage("failure");
						}
					});
		}
		builder.create().show();
	}

	/**
	 * The local broadcast has action "Gec_Event_PurchaseEnd" and a "message" extra naming success
	 * or failure; only receivers registered with LocalBroadcastManager in this app get it.
	 */
	private void sendPurchaseEndMessage(String result) {
		Log.d(TAG, "Broadcasting message purhcase end");
		Intent intent = new Intent("Gec_Event_PurchaseEnd");

		if (result.equals("success")) {
			intent.putExtra("message", "Gec_Message_PurchaseSuccess");

		} else {
			intent.putExtra("message", "Gec_Message_PurchaseFailed");
		}
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

	}

	/**
	 * Removes this fragment, then either finishes the activity or pops the back stack; both back
	 * paths in this class pass false, so the back stack is popped.
	 */
	private void closeMyFragment(boolean closeParentFragment) {
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this).commit();

		if (closeParentFragment)
			getActivity().finish();
		else
			getActivity().getSupportFragmentManager().popBackStack();

	}

	/**
	 * Fragment has no such callback, so this runs only when other code, such as the host activity,
	 * calls it.
	 */
	public void onBackPressed() {
		closeMyFragment(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
