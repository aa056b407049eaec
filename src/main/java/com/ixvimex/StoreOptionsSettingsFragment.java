/*
 * Shows the store options screen, with buttons for the chart store, advanced-tools purchases,
 * restoring purchases and going back. Pickers open by adding an InAppSelectProductFragment to
 * fragmentContainer with a product list string as its argument, usually after asking the billing
 * singleton to query those SKUs. From onCreate to onDestroy the fragment listens for the local
 * "Gec_Event_ExtraChanged" broadcast. Each such broadcast reruns refreshUI, which enables or
 * disables the advanced-tools button depending on whether the server reports active in-app
 * products.
 */
package com.ixvimex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.tileprovider.TilesDatabaseHelper;

public class StoreOptionsSettingsFragment extends Fragment {

	private final static String TAG = "StoreOptionsSettingsFragment";
	private ImageButton mChartsStore_ib, mAdvTools_ib;
	private ImageButton mBackButton;
	private TextView mRestorePurchases_tv;
	private TextView mAdvTools_tv;
	private TextView mAdvTools_hlp_tv;
	private SharedPreferences mPrefs;

	private int mColorButtonsResID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = getActivity().getResources();
		mColorButtonsResID = r.getIdentifier("blu_bottoni", "color",
				getActivity().getPackageName());
		mPrefs = getActivity().getSharedPreferences(
				"com.ixvimex.mobileApp.prefs", 0);

		// Subscribe for "extra status changed" message
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, (new IntentFilter("Gec_Event_ExtraChanged")));

	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy, while getActivity is still attached, pairs with
		// the registration in onCreate so the receiver does not outlive the fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_storeoptions, container,
				false);

		mChartsStore_ib = (ImageButton) v
				.findViewById(R.id.ib_storeopt_charts);
		mAdvTools_ib = (ImageButton) v.findViewById(R.id.ib_storeopt_adv);

		mChartsStore_ib
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {

						startChartStore();

					}
				});

		mAdvTools_ib.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startMasterPurchase(getActivity(), false);

			}
		});

		mBackButton = (ImageButton) v.findViewById(R.id.ib_storeopt_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});

		mRestorePurchases_tv = (TextView) v.findViewById(R.id.tv_storeopt_restorepurchase);
		mRestorePurchases_tv.setOnClickListener( new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				restorePurchases();
			}
		});

		mAdvTools_tv = (TextView)v.findViewById(R.id.tv_storeopt_adv);
		mAdvTools_hlp_tv = (TextView)v.findViewById(R.id.tv_storeopt_adv_hlp);

		refreshUI();

		return v;
	}


	/**
	 * Sends the same action this fragment listens for, so a call here would also rerun refreshUI
	 * in this fragment.
	 */
	private void sendFishingSettingChanged() {

		Intent intent = new Intent("Gec_Event_ExtraChanged");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * The button is disabled only when the server singleton exists and reports no active in-app
	 * products, and the early return skips the enable path. A null singleton leads to the enabled
	 * state.
	 */
	private void refreshUI(){
		if(GECServer.get()!=null) {
			boolean listOfActiveProductsIsEmpty = GECServer.get()
					.listOfActiveInAppsIsEmpty();
			if (listOfActiveProductsIsEmpty) {
				// Disable button
				mAdvTools_ib.setEnabled(false);

				// Only the label is dimmed; the image button is just disabled.
				mAdvTools_tv.setAlpha(0.5f);
				mAdvTools_hlp_tv.setText(R.string.chartformaster_alert_message);

				return;
			}
		}
		mAdvTools_tv.setAlpha(1.0f);
		mAdvTools_ib.setEnabled(true);

		mAdvTools_hlp_tv.setText(R.string.storeoptadv_hlp);

	}

	/**
	 * Removes this fragment, then finishes the activity or pops the back stack; the back paths
	 * here pass false, so the back stack is popped.
	 */
	private void closeMyFragment(boolean closeParentFragment) {
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this).commit();

		if (closeParentFragment)
			getActivity().finish();
		else
			getActivity().getSupportFragmentManager().popBackStack();

	}

	public void onBackPressed() {
		closeMyFragment(false);
	}

	/**
	 * Offline, only the network dialog appears. Online, if app_name equals one fixed name, the
	 * picker opens with the marker "arriveFromSettings" instead of a SKU list. Otherwise it needs
	 * a ready billing manager and a non-empty list of all in-apps from the tiles database. It
	 * queries that list and opens the picker with it, and shows nothing when either check fails.
	 */
	public void startChartStore() {

		if (NetworkStatusReceiver.isNetworkAvailable()) {

			String appName = getResources().getString(
					getResources().getIdentifier("app_name", "string",
							getActivity().getPackageName()));
			if (appName.equals("Aqua Map Marine")) {
				Bundle args = new Bundle();
				args.putString("com.ixvimex.iabbilling.products_list_string","arriveFromSettings");

				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment newFragment = new InAppSelectProductFragment();
				newFragment.setArguments(args);

				// Adding to the back stack lets popBackStack, or a host that pops the stack on
				// back, remove the picker and return to this screen.
				fm.beginTransaction().add(R.id.fragmentContainer, newFragment)
						.addToBackStack("InAppSelectProduct").commit();


			} else {

				if (InAppManager.get().isInAppManagerReady()) {

					String productList = TilesDatabaseHelper.getDatabase()
							.listOfAllInApps();

					if (!productList.equals("")) {
						InAppManager.get().tryPurchase(productList);

						Bundle args = new Bundle();
						args.putString("com.ixvimex.iabbilling.products_list_string",productList);

						FragmentManager fm = getActivity().getSupportFragmentManager();
						Fragment newFragment = new InAppSelectProductFragment();
						newFragment.setArguments(args);

						fm.beginTransaction().add(R.id.fragmentContainer, newFragment)
								.addToBackStack("InAppSelectProduct").commit();

					}
				}
			}
		}
		else{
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


	/**
	 * Takes the activity as a parameter, so it reads no fragment fields. The flag switches from
	 * the advanced-tools SKU list to the LocalDats list, but this class only passes false.
	 */
	private static void startMasterPurchase(FragmentActivity activity,
			boolean isForLocalDatsChart) {
		if (InAppManager.get().isInAppManagerReady()) {
			String productList = InAppManager.get().listOfAvailableAdvancedToolsSkus();

			if (isForLocalDatsChart)
				productList = InAppManager.get()
						.listOfAvailableLocalDatsSkus();

			// An empty list string means nothing is offered, so no query is made and no picker
			// opens.
			if (!productList.equals("")) {
				InAppManager.get().tryPurchase(productList);

				Bundle args = new Bundle();
				args.putString(
						"com.ixvimex.iabbilling.products_list_string",
						productList);

				FragmentManager fm = activity.getSupportFragmentManager();
				Fragment newFragment = new InAppSelectProductFragment();
				newFragment.setArguments(args);

				fm.beginTransaction()
						.add(R.id.fragmentContainer, newFragment)
						.addToBackStack("InAppSelectProduct").commit();
			}
		}
	}

	/**
	 * The restore listener is installed before restorePurchases is called, so a result reported
	 * during the call reaches it. It clears itself after showing the dialog, so a later restore
	 * does not call back into this fragment.
	 */
	public void restorePurchases() {

		if (NetworkStatusReceiver.isNetworkAvailable()) {
			if (null != InAppManager.get()) {

				InAppManager.get().setRestorePurchasesListener(
						new InAppManager.RestorePurchasesListener() {

							@Override
							public void OnPurchasesRestored(boolean changed) {
								openRestoreMessage(changed);
								InAppManager.get()
										.setRestorePurchasesListener(null);
							}
						});
			}

			InAppManager.get().restorePurchases();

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

	/**
	 * The dialog is built here but shown through the activity's runOnUiThread, so it is shown on
	 * the main thread whichever thread the restore callback uses. Only the changed case broadcasts
	 * when OK is pressed.
	 */
	private void openRestoreMessage(boolean changed) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		if (changed) {
			builder.setMessage(R.string.in_app_restore_purchases_changed)
					.setTitle(R.string.in_app_restore_purchases_title)
					.setIcon(R.drawable.icon);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
							sendRestorePurchaseMessage(changed);
						}
					});

		} else {
			builder.setMessage(R.string.in_app_restore_purchases_unchanged)
					.setTitle(R.string.in_app_restore_purchases_title)
					.setIcon(R.drawable.icon);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
						}
					});
		}

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				builder.create().show();
			}
		});

	}

	/**
	 * The broadcast "Gec_Event_RestorePurchases" has a "Gec_Message_PurchasesRestored" extra
	 * naming whether products changed. Since openRestoreMessage calls this only in its changed
	 * branch, only the changed value is sent.
	 */
	private void sendRestorePurchaseMessage(boolean changed) {

		Intent intent = new Intent("Gec_Event_RestorePurchases");

		if (changed) {
			intent.putExtra("Gec_Message_PurchasesRestored",
					"Gec_Message_RestoreChandedProducts");

		} else {
			intent.putExtra("Gec_Message_PurchasesRestored",
					"Gec_Message_RestoreUnchandedProducts");
		}
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

	}

	/**
	 * Tries the store's subscriptions link for this package, pinned to the store app, and falls
	 * back to a web address built from the package name if no activity handles it. NEW_TASK is
	 * added because the given context need not be an activity.
	 */
	public void openSubscriptionsSettings(Context context) {
		String appPackageName = context.getPackageName();
		String url = "https://google.com/" + appPackageName;
		String marketUrl = "market://subscriptions?package=" + appPackageName;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		intent.setPackage("com.android.vending");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Listens only for "Gec_Event_ExtraChanged", the one action in its filter, and refreshes the
	 * advanced-tools state when an extra's status changes.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			switch (action) {

				case "Gec_Event_ExtraChanged":

					refreshUI();

					break;
			}
		}
	};
}
