/*
 * Shows the in-app store screen in one of two modes: a filtered list of purchasable products named
 * in the fragment arguments or intent extras, or, when opened from settings under one app name, a
 * browser that goes from continents to states to products. Product data comes from the
 * InAppManager singleton. It calls back through a purchasable-products listener, whose work is
 * reposted to the main thread, and a restore listener; both are set on creation and cleared in
 * onDestroy. CustomAdapter draws each product with its purchase state and sends taps to
 * MasterInfoFragment for premium or expert SKUs, or to InAppPurchaseProductActivity for the rest.
 * The browser's position is held in mContinent and mProductShowed, which onBackPressed reads to
 * step back one level, while local broadcasts end the screen when a purchase finishes and announce
 * closing or restored purchases.
 */
package com.ixvimex.iabilling;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.MasterInfoFragment;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppSelectProductFragment extends Fragment {
    private static final String TAG = "InAppSelectProductF";
    private ImageButton mBack;
    private TextView textViewRestorePurchases;
    private TextView textViewMissingAreaMsg;
    private TextView mTitlePage;
    ImageButton buttonGotToPurchase;

    /**
     * Backing list shared with the adapter. cleanProductList and refreshProductsFromList refill it
     * in place, so an adapter built on this same instance shows the new contents after
     * notifyDataSetChanged.
     */
    private LinkedList<InAppManager.productInfo> mListOfProducts;

    /**
     * Stays null until onCreateView builds the filtered layout or printProduct opens a product
     * list.
     */
    private CustomAdapter adapter = null;
    private ListView listview;
    public static final String EXTRA_INAPP_PRODUCTSLIST = "com.ixvimex.iabbilling.products_list_string";
    public static final String EXTRA_INAPP_SUBSCRIPTION_ONLY = "com.ixvimex.iabbilling.subscriptiononly_flag";
    /**
     * Product filter taken from the arguments. The exact value "arriveFromSettings" marks entry
     * from settings, and text naming premium or expert hides the missing-area message.
     */
    private String mProductsList = "";
    /**
     * Index 0 to 4 of the continent last opened in the browser, or -1 while the continent list is
     * showing; onBackPressed finishes the activity when it reads -1.
     */
    private int mContinent = -1;
    /**
     * Set by printProduct so that Back returns to the state list of mContinent instead of the
     * continent list.
     */
    private boolean mProductShowed = false;
    private LinearLayout chartStoreFiltered;
    private LinearLayout chartStoreAll;
    private TableLayout mTableAllChart;
    private String listAll;
    private String mLastMenuString = null;

    /**
     * When true, cleanProductList drops products whose SKU lacks "12", unless they are bought or
     * enabled by login.
     */
    private boolean mSubscriptionOnly = false;


    /**
     * Holds only the no-area dialog, so updateProductList can dismiss it once products arrive.
     */
    AlertDialog mDialog;

    /**
     * Bound to the main looper, so runnables posted from manager callbacks run on the UI thread
     * where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posts to this fragment's own main-thread handler instead of the activity's method, so the
     * runnable is always queued and runs later, even when the caller is already on the main
     * thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment arguments take precedence; the host activity's intent extras are the fallback
        // when the fragment was created without arguments.
        Bundle args = getArguments();
        if (args == null)
            args = getActivity().getIntent().getExtras();

        if (args != null) {
            mProductsList = args.getString(EXTRA_INAPP_PRODUCTSLIST);
        }

        if (args != null) {
            mSubscriptionOnly = args.getBoolean(EXTRA_INAPP_SUBSCRIPTION_ONLY);
        }
        Log.d(TAG, "Test subscription only " + mSubscriptionOnly );

        // Both actions reach the same receiver, but it acts only on the purchase-end action; the
        // menu-closed action matches no case and does nothing.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_PurchaseEnd"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_InAppPurchasemenuclosed"));

        // Cleared again in onDestroy. The message it opens is built on whatever thread the
        // callback uses and shown on the UI thread.
        InAppManager.get().setRestorePurchasesListener(new InAppManager.RestorePurchasesListener() {
            @Override
            public void OnPurchasesRestored(boolean changes) {
                openRestoreMessage(changes);
            }
        });

    }

    /**
     * Sends the same close action as sendNotificationMenuClosed, but through the activity instead
     * of the application context provider.
     */
    private void sendEventInAppSelectClose() {
        Intent ii = new Intent("Gec_Event_Inappselectmenuclosed");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(ii);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {

        // A new list each time the view is created; the adapter built below and the refill methods
        // all work on this instance.
        mListOfProducts = new LinkedList<>();
        listAll = InAppManager.get().getAllProduct();

        // The callback posts updateProductList to the main thread because that method changes
        // views and the adapter.
        InAppManager.get().setPurchasableProductsListener(new InAppManager.PurchasableProductsListener() {
            @Override
            public void OnPurchasableProductListUpdated() {
                Log.d(TAG, "InAppManager called the Purchasable product listener");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProductList();
                    }
                });
            }
        });

        View v = inflater.inflate(R.layout.gc_iab_titleslist, parent, false);
        textViewMissingAreaMsg = (TextView) v.findViewById(R.id.TextViewAreaPurchase);
        textViewMissingAreaMsg.setText(getResources().getString(R.string.inapp_missingarea_msg));
        // The match ignores case here, so any filter naming premium or expert clears the
        // missing-area message.
        if (mProductsList.toLowerCase().contains("premium") || mProductsList.toLowerCase().contains("expert")){
            textViewMissingAreaMsg.setText("");
        }

        mTitlePage = (TextView) v.findViewById(R.id.tv_titlePage);
        if (mProductsList.toLowerCase().contains("premium") || mProductsList.toLowerCase().contains("expert")){
            mTitlePage.setText(R.string.extra_feature_label);
        }

        mBack = (ImageButton)v.findViewById(R.id.ib_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the browser table is showing, the arrow closes the fragment. While the
                // product list is showing, it goes back to the continent list, not the state list,
                // unless the filter names expert or premium, which closes it. This check is
                // case-sensitive.
                if (chartStoreFiltered.getVisibility() == View.GONE || mProductsList.contains("expert") || mProductsList.contains("premium"))
                    closeMyFragment();
                else
                    printContinent();
            }
        });

        textViewRestorePurchases = (TextView)v.findViewById(R.id.TextViewRestorePurchases);
        textViewRestorePurchases.setText(getResources().getString(R.string.inapp_restore_purchase));
        textViewRestorePurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });

        // Fills mListOfProducts from what the manager already holds before the adapter is built,
        // so the first draw has data. If the manager holds nothing, the list stays empty until the
        // listener fires.
        cleanProductList(InAppManager.get().getPurchasableProduct());
        listAll = InAppManager.get().getAllProduct();



        chartStoreFiltered = (LinearLayout) v.findViewById(R.id.inApp_layout);
        chartStoreAll = (LinearLayout) v.findViewById(R.id.all_charts_layout);
        mTableAllChart = (TableLayout) v.findViewById(R.id.all_charts_table);
        listview = (ListView) v.findViewById(R.id.listviewIabTitles);

        // Looks up the app_name string by name at runtime, so the comparison below uses whatever
        // the host package defines.
        String name = getResources().getString(getResources().getIdentifier("app_name", "string", getActivity().getPackageName()));

        // Only a settings entry in that one app opens the continent browser. Every other entry
        // attaches the adapter at once and shows the filtered list.
        if (mProductsList.equals("arriveFromSettings") && name.equals("Aqua Map Marine")) {
            textViewMissingAreaMsg.setText(getResources().getString(R.string.charts_store_msg));
            if (mProductsList.toLowerCase().contains("premium") || mProductsList.toLowerCase().contains("expert")){
                textViewMissingAreaMsg.setText("");
            }
            chartStoreFiltered.setVisibility(View.GONE);
            chartStoreAll.setVisibility(View.VISIBLE);
            chartStoreManager();
        } else {
            chartStoreAll.setVisibility(View.GONE);
            chartStoreFiltered.setVisibility(View.VISIBLE);

            Log.d(TAG, "InAppManager -- Creating adapter");
            adapter = new CustomAdapter(getActivity(), R.layout.gc_iab_list_element, mListOfProducts);
            Log.d(TAG, "InAppManager -- Setting Adapter adapter with mListproducts: " + mListOfProducts.size());
            listview.setAdapter(adapter);
        }

        return v;
    }

    /**
     * Entry point of the browser, which always starts at the continent level.
     */
    private void chartStoreManager() {
        printContinent();
    }

    /**
     * Rebuilds the table with five rows, index 0 to 4 for Europe, America, Africa, Asia and
     * Oceania, the same order jsonStringForContinent uses. Tapping a row's text or its info button
     * records the index in mContinent and opens that continent's states.
     */
    private void printContinent() {
        mLastMenuString ="Continent";
        // Every browser level reuses the same table. Without clearing it, the rows of the previous
        // level would stay under the new ones.
        mTableAllChart.removeAllViews();
        chartStoreFiltered.setVisibility(View.GONE);
        chartStoreAll.setVisibility(View.VISIBLE);
        for (int i=0; i<5; i++) {
            // Inflated with a null parent, so the row root's layout attributes are ignored and the
            // table gives it default layout params when it is added.
            View viewElement = LayoutInflater.from(getContext()).inflate(R.layout.cella_charts, null, false);
            TextView mText = (TextView) viewElement.findViewById(R.id.textElement);
            ImageButton mButton = (ImageButton) viewElement.findViewById(R.id.ib_info);
            if (i == 0)
                mText.setText(getContext().getString(R.string.Europe_charts));
            else if (i == 1)
                mText.setText(getContext().getString(R.string.America_charts));
            else if (i == 2)
                mText.setText(getContext().getString(R.string.Africa_charts));
            else if (i == 3)
                mText.setText(getContext().getString(R.string.Asia_charts));
            else if (i == 4)
                mText.setText(getContext().getString(R.string.Oceania_charts));

            // Copy of the loop index that the anonymous click listeners can capture, since they
            // may use only final locals.
            final int id = i;
            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContinent = id;
                    printState(id);
                }
            });
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContinent = id;
                    printState(id);
                }
            });
            mTableAllChart.addView(viewElement);
        }
    }

    /**
     * Reads the continent's JSON string and expects keys "state0", "state1" and so on, up to one
     * less than the object's key count. Each key holds a "name" object keyed by language and an
     * "SKU" object with "skuCode". A continent object with three keys must use state0 to state2;
     * if it has state0 and state2 instead, the lookup of "state1" throws and only the rows added
     * before that stay.
     */
    private void printState(final int continent) {
        mTableAllChart.removeAllViews();
        chartStoreFiltered.setVisibility(View.GONE);
        chartStoreAll.setVisibility(View.VISIBLE);
        JSONObject stateObject = null;
        // Falls back to English unless the device language is one of the six listed codes, so a
        // device set to Japanese reads the "en" name.
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("en") && !language.equals("it") && !language.equals("pt") && !language.equals("fr") && !language.equals("es") && !language.equals("de"))
            language = "en";
        String jsonId = jsonStringForContinent(continent);
        try {
            JSONObject mOfferJson = new JSONObject (jsonId);
            for (int i = 0; i < mOfferJson.length(); i++) {
                stateObject = mOfferJson.getJSONObject("state" + String.valueOf(i));
                if (stateObject != null) {
                    View viewElement = LayoutInflater.from(getContext()).inflate(R.layout.cella_charts, null, false);
                    TextView mText = (TextView) viewElement.findViewById(R.id.textElement);
                    ImageButton mButton = (ImageButton) viewElement.findViewById(R.id.ib_info);
                    // Names store spaces as the token "SPACE": "NewSPACEYork" is shown as "New
                    // York".
                    mText.setText(stateObject.getJSONObject("name").getString(language).replace("SPACE", " "));
                    // Captured per row, so each row opens the product list for its own SKU.
                    final String skuString = stateObject.getJSONObject("SKU").getString("skuCode");
                    mText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            printProduct(skuString);
                        }
                    });
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            printProduct(skuString);
                        }
                    });
                    mTableAllChart.addView(viewElement);
                }
            }
        } catch (JSONException e) {
            // A parse or missing-key error ends the loop; rows already added stay in the table.
            e.printStackTrace();
        }
    }

    /**
     * Switches from the browser to the filtered list and calls tryPurchase for the chosen SKU. It
     * then copies the manager's current purchasable list and attaches a fresh adapter. onResume
     * checks isTryingPurchase and skips the no-area dialog while it is true.
     */
    private void printProduct(String skuName) {
        mTableAllChart.removeAllViews();
        chartStoreAll.setVisibility(View.GONE);
        chartStoreFiltered.setVisibility(View.VISIBLE);
        mProductShowed = true;

        InAppManager.get().tryPurchase(skuName);
        refreshProductsFromList(InAppManager.get().getPurchasableProduct());
        adapter = new CustomAdapter(getActivity(), R.layout.gc_iab_list_element, mListOfProducts);
        listview.setAdapter(adapter);
    }

    /**
     * Unlike cleanProductList, it copies every product without filtering. An empty source leaves
     * the previous contents in place.
     */
    private void refreshProductsFromList(LinkedList<InAppManager.productInfo> productsOffQList) {
        if (productsOffQList.size() > 0) {
            mListOfProducts.clear();
            for (InAppManager.productInfo pr : productsOffQList) {
                mListOfProducts.add(pr);
            }
        }
    }


    /**
     * Any index outside 0 to 3, including -1, maps to the Oceania resource.
     */
    private String jsonStringForContinent(int continent) {
        String jsonId;
        if (continent == 0)
            jsonId = getContext().getString(R.string.json_charts_store_europe);
        else if (continent == 1)
            jsonId = getContext().getString(R.string.json_charts_store_america);
        else if (continent == 2)
            jsonId = getContext().getString(R.string.json_charts_store_africa);
        else if (continent == 3)
            jsonId = getContext().getString(R.string.json_charts_store_asia);
        else
            jsonId = getContext().getString(R.string.json_charts_store_oceania);

        return jsonId;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Shows the no-area dialog only when no purchase attempt is running, the manager has no
        // purchasable products and the screen was not opened from settings.
        if (!InAppManager.get().isTryingPurchase() && InAppManager.get().getPurchasableProduct().isEmpty()
                && !mProductsList.equals("arriveFromSettings")) {
            openNoAreaDialog();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the browser position, then detaches both manager listeners and the receiver
        // registered in onCreate, pairing each registration made there.
        mContinent = -1;
        mProductShowed = false;
        InAppManager.get().setPurchasableProductsListener(null);
        InAppManager.get().setRestorePurchasesListener(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Back steps through the settings store in this order: product list to states, states to
     * continents, continents to finishing the activity. Any other entry finishes at once. Inside
     * the settings screen the host's system Back does not come here: it clicks the back arrow, as
     * it does for the settings screens (FragmentHostActivity).
     */
    public void onBackPressed() {
        if (mProductsList.equals("arriveFromSettings")) {
            if (mProductShowed) {
                mProductShowed = false;
                printState(mContinent);
                return;
            } if (mContinent == -1) {
                getActivity().finish();
                return;
            } else {
                mContinent = -1;
                printContinent();
                return;
            }
        } else {
            getActivity().finish();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Close the screen once the purchase process has ended
            String action = intent.getAction();
            switch(action) {
                case "Gec_Event_PurchaseEnd":
                    // Finishes the whole host activity, not just this fragment.
                    getActivity().finish();
            }
        }
    };


    /**
     * Finds a product the user already owns that a purchase would start from;
     * launchPurchaseProduct passes it on as the from-product extra. A premium SKU looks up a fixed
     * purchased expert SKU, and an expert SKU the fixed premium one. Two fixed SKUs ask the
     * manager for a small US purchase and two others for a small Italy purchase. Any other SKU
     * returns null, meaning there is no starting product.
     */
    private InAppManager.productInfo getStartProduct(InAppManager.productInfo pInfo) {


        if (pInfo.getSku().toLowerCase().contains( "premiumversion")) {
            return InAppManager.get().getPurchasedProductBySku("gec.worldviewerlite.expertversion12");
        } else if (pInfo.getSku().toLowerCase().contains( "expertversion")) {
            return InAppManager.get().getPurchasedProductBySku("gec.worldviewerlite.premiumversion12");
        } else if (pInfo.getSku().equalsIgnoreCase("gec.worldviewerlite.worldviewer12") || pInfo.getSku().equalsIgnoreCase("gec.worldviewerlite.us_canada12")) {
            return InAppManager.get().thereIsASmallUSPurchased();
        } else if (pInfo.getSku().equalsIgnoreCase("gec.worldviewerlite.italy12") || pInfo.getSku().equalsIgnoreCase("gec.worldviewerlite.pi.pescaitalyall12")) {
            return InAppManager.get().thereIsASmallItalyPurchased();
        }

        return null;
    }

    /**
     * Draws rows for mListOfProducts; getItem reads the list passed to the constructor.
     */
    private class CustomAdapter extends ArrayAdapter<InAppManager.productInfo> {

        public CustomAdapter(Context context, int textViewResourceId, LinkedList<InAppManager.productInfo> prodList) {
            super(context, textViewResourceId, prodList);
        }




        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is ignored, so no listener,
            // alpha or color from an earlier row carries over.
            View view = ((LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gc_iab_list_element, parent, false);

            final InAppManager.productInfo pinfo = getItem(position);

            final LinearLayout line = (LinearLayout) view.findViewById(R.id.layoutIabElemLine);
            TextView title = (TextView) view.findViewById(R.id.textViewIabElTitle);
            TextView price = (TextView) view.findViewById(R.id.textViewIabElPrice);
            ImageButton purchase = (ImageButton) view.findViewById(R.id.imageButtonIabElPurchase);
            ImageView productImage = (ImageView) view.findViewById(R.id.product_image_mini);
            String titleS = pinfo.getTitle();

            // Cuts the title at the first of three bracketed markers, checked in this order; "Name
            // (Aqx)" becomes "Name " with its trailing space kept.
            if (titleS.contains("(Aq"))
                titleS = titleS.substring(0,titleS.indexOf("(Aq"));
            if (titleS.contains("(La"))
                titleS = titleS.substring(0,titleS.indexOf("(La"));
            if (titleS.contains("(Te"))
                titleS = titleS.substring(0,titleS.indexOf("(Te"));

            Resources res = getResources();
            // Derives the drawable name from the absolute name by removing every "12" and turning
            // dots into underscores, so "gec.sample12" gives "gec_sample". getIdentifier returns 0
            // when no such drawable exists.
            int resId = res.getIdentifier(pinfo.getAbsoluteName().replace("12", "").replace('.','_'), "drawable", getActivity().getPackageName());
            productImage.setImageResource(resId);

            title.setText(titleS);

            // Four states are checked in order. The first is bought or on trial, shown green and
            // checked; for SKUs containing "12" with a purchase record it also shows the expiry
            // days and the active price. The others are bought forever, enabled through the
            // account (active, or a login prompt when logged out), and buyable. Only the buyable
            // branch connects purchase taps.
            if (InAppManager.get().isOnePurchaseOf(pinfo.getAbsoluteName()) || InAppManager.get().isTrial(pinfo)){
                title.setTextColor(getActivity().getResources().getColor(R.color.green));
                if (pinfo.getSku().contains("12")) {
                    InAppManager.productInfo purchased = InAppManager.get().getPurchasedProductBySku(pinfo.getSku());
                    if (purchased != null) {
                        title.setText(titleS + " - " + String.format(getActivity().getResources().getString(R.string.in_app_restore_subs_expiresin), purchased.getExpirationDays()));
                        price.setText(getString(R.string.master_active) + " " + pinfo.getPrice());
                        price.setTextColor(getActivity().getResources().getColor(R.color.green));
                    }
                }
                purchase.setImageResource(R.drawable.checkbox_48);
            } else if (InAppManager.get().theForeverWasPurchaseOf(pinfo.getAbsoluteName())) {
                title.setTextColor(getActivity().getResources().getColor(R.color.green));
                purchase.setImageResource(R.drawable.checkbox_48);
            } else if (GECServer.get().listOfInAppsByLoginContains(pinfo.getAbsoluteName())) {
                if (GECServer.get().isUserLoggedIn()) {
                    title.setTextColor(getActivity().getResources().getColor(R.color.green));
                    purchase.setImageResource(R.drawable.checkbox_48);
                    price.setText(getString(R.string.master_active) + " " + pinfo.getPrice());
                    price.setTextColor(getActivity().getResources().getColor(R.color.green));
                } else {
                    title.setTextColor(getActivity().getResources().getColor(R.color.green));
                    price.setText(R.string.gec_account_login);
                    // While logged out, tapping the row or the check button sends the user to
                    // login instead of to a purchase.
                    line.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchLogin();
                        }
                    });
                    purchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchLogin();
                        }
                    });
                }
            } else {
                // When the user owns a starting product, hasUpgrade selects the downgrade_to label
                // and hasDowngrade the upgrade_to label. If neither holds, only the plain price is
                // shown.
                if (getStartProduct(pinfo) != null) {
                    if (InAppManager.get().hasUpgrade(pinfo))
                        price.setText(getResources().getString(R.string.downgrade_to) + " " + pinfo.getPrice());
                    else if (InAppManager.get().hasDowngrade(pinfo))
                        price.setText(getResources().getString(R.string.upgrade_to) + " " + pinfo.getPrice());
                    else
                        price.setText(pinfo.getPrice());
                } else if (InAppManager.get().hasRelativesEnabledByAccount(pinfo)) {
                    // Products with relatives enabled by the account get a label by SKU, downgrade
                    // for expert and upgrade for the rest, and the price is drawn at half opacity.
                    if (pinfo.getSku().contains("expert"))
                        price.setText(getResources().getString(R.string.downgrade_to) + " " + pinfo.getPrice());
                    else
                        price.setText(getResources().getString(R.string.upgrade_to) + " " + pinfo.getPrice());
                    price.setAlpha(0.5f);
                } else {
                    price.setText(pinfo.getPrice());
                }

                // Title, price, row and button all start the same purchase. getStartProduct runs
                // again at tap time, so it reflects purchases made after the row was drawn.
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InAppManager.productInfo finalPinfo;
                        finalPinfo = pinfo;
                        launchPurchaseProduct(finalPinfo, getStartProduct(finalPinfo));
                    }
                });
                price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InAppManager.productInfo finalPinfo;
                        finalPinfo = pinfo;
                        launchPurchaseProduct(finalPinfo, getStartProduct(finalPinfo));
                    }
                });
                line.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         final InAppManager.productInfo finalPinfo;
                         finalPinfo = pinfo;
                         launchPurchaseProduct(finalPinfo, getStartProduct(finalPinfo));
                     }
                 });

                purchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InAppManager.productInfo finalPinfo;
                        finalPinfo = pinfo;
                        launchPurchaseProduct(finalPinfo, getStartProduct(finalPinfo));
                    }
                });
            }

            // Checks the manager's live list, not the adapter's copy, so the no-area dialog can
            // open even while rows are being drawn.
            if (InAppManager.get().getPurchasableProduct().isEmpty() && !mProductsList.equals("arriveFromSettings")) {
                openNoAreaDialog();
            }
            return view;
        }
    }

    /**
     * Asks the host, through the tile-selection broadcast, to open the login tile, then announces
     * that the main menu closed.
     */
    private void launchLogin() {
        Intent mIntent = new Intent( "Gec_Event_SelectTile");
        mIntent.putExtra("Gec_Message_TileTapped", "Gec_Message_TileLogin");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntent);

        sendMainMenuClosedAction();
    }

    private void sendMainMenuClosedAction() {
        Intent ii = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(ii);
    }

    /**
     * Runs on the main thread from the manager's listener. It refilters the manager's products
     * into mListOfProducts, lets the manager add trial entries, and redraws. It dismisses a
     * showing no-area dialog, then opens a new one if the list is still empty outside the settings
     * entry.
     */
    public void updateProductList() {
        Log.d(TAG, "Test subscription called update list");
        chartStoreFiltered.setVisibility(View.VISIBLE);
        cleanProductList(InAppManager.get().getPurchasableProduct());
        InAppManager.get().addTrialPurchase(mListOfProducts);
        adapter.notifyDataSetChanged();
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        if (mListOfProducts.isEmpty() && !mProductsList.equals("arriveFromSettings")) {
            openNoAreaDialog();
        }
    }

    private void cleanProductList(LinkedList<InAppManager.productInfo> productsOffQList) {
        // Locks on the fragment, so two refills cannot interleave their clear and add steps on the
        // shared list.
        synchronized (this) {
            if (productsOffQList.size() > 0) {
                mListOfProducts.clear();
                LinkedList<InAppManager.productInfo> removeFromPurchased = new LinkedList<>();

                for (int i = 0; i < productsOffQList.size(); i++) {
                    InAppManager.productInfo pr = productsOffQList.get(i);
                    // A product is dropped only when it is neither bought nor enabled by login,
                    // and is either inactive or, in subscription-only mode, has an SKU without
                    // "12". With mSubscriptionOnly true, an unbought non-"12" SKU is dropped,
                    // while the same SKU once bought stays.
                    if (!InAppManager.get().isOnePurchaseOf(pr.getAbsoluteName()) && !GECServer.get().listOfInAppsByLoginContains(pr.getAbsoluteName()) && (InAppManager.get().isInactive(pr) || (mSubscriptionOnly && !pr.getSku().contains("12")))) {
                        removeFromPurchased.add(pr);
                    } else {
                        mListOfProducts.add(pr);
                    }
                }
                removeFromPurchased.clear();
            }
        }
    }

    /**
     * Without a network connection, it shows a plain alert and nothing else. Premium and expert
     * SKUs open MasterInfoFragment in the same activity; every other SKU starts
     * InAppPurchaseProductActivity with the SKU and the optional starting SKU as extras.
     */
    public void launchPurchaseProduct(InAppManager.productInfo pInfo, InAppManager.productInfo startProduct) {
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            pInfo.getTitle();
            String sku = pInfo.getSku();
            if (sku.contains("premium") || sku.contains("expert")) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The extras go onto the host activity's intent because the new MasterInfoFragment
                // is created without arguments.
                getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "general");
                getActivity().getIntent().putExtra("com.ixvimex.iabbilling.product_info_string", sku);
                // Removing the extra when there is no starting product keeps a value left on the
                // shared intent by an earlier tap from applying to this one.
                if (startProduct != null)
                    getActivity().getIntent().putExtra("com.ixvimex.iabbilling.from_product_info_string", startProduct.getSku());
                else
                    getActivity().getIntent().removeExtra("com.ixvimex.iabbilling.from_product_info_string");
                MasterInfoFragment masterInfo = new MasterInfoFragment();
                // Added over this fragment with a back stack entry, so popping it returns to this
                // list.
                fm.beginTransaction().add(R.id.fragmentContainer, masterInfo).addToBackStack("MasterInfo").commit();
                return;
            } else {
                Intent iProd = new Intent(getActivity(), InAppPurchaseProductActivity.class);
                iProd.putExtra("com.ixvimex.iabbilling.product_info_string", pInfo.getSku());
                if (startProduct != null)
                    iProd.putExtra("com.ixvimex.iabbilling.from_product_info_string", startProduct.getSku());
                else
                    iProd.removeExtra("com.ixvimex.iabbilling.from_product_info_string");
                startActivityForResult(iProd, 0);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message).setTitle(R.string.network_alert_title).setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void restorePurchases() {
        if (NetworkStatusReceiver.isNetworkAvailable()) {
            // The result comes back through the restore listener set in onCreate, which calls
            // openRestoreMessage.
            InAppManager.get().restorePurchases();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message).setTitle(R.string.network_alert_title).setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Pressing OK finishes the host activity. The dialog replaces any earlier reference in
     * mDialog, so updateProductList can dismiss only the latest one.
     */
    public void openNoAreaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.in_app_no_purchasable_area).setTitle(R.string.in_app_no_purchasable_area_title).setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
         mDialog = builder.create();
        mDialog.show();
    }

    private void openRestoreMessage(final boolean changes) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (changes) {
            builder.setMessage(R.string.in_app_restore_purchases_changed).setTitle(R.string.in_app_restore_purchases_title).setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both OK paths close the fragment, but only the changed path also broadcasts
                    // the restore result.
                    closeMyFragment();
                    sendRestorePurchaseMessage(changes);
                }
            });
        } else {
            builder.setMessage(R.string.in_app_restore_purchases_unchanged).setTitle(R.string.in_app_restore_purchases_title).setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeMyFragment();
                }
            });
        }

        // Shows the dialog on the activity's UI thread, and only while the fragment is attached
        // and the activity is not finishing, so a callback that arrives after the screen closed
        // shows nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getActivity() != null && !getActivity().isFinishing())
                   builder.create().show();
            }
        });
    }

    /**
     * Removes this fragment, pops the top back stack entry and announces the closing through the
     * application context provider. Both fragment operations are queued rather than run at once.
     */
    private void closeMyFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        getActivity().getSupportFragmentManager().popBackStack();
        sendNotificationMenuClosed();
    }

    private void sendRestorePurchaseMessage(boolean changes) {
        Intent mIntent = new Intent( "Gec_Event_RestorePurchases");
        // The extra's value marks whether the restore changed any products, so receivers can tell
        // the two outcomes apart.
        if (changes)
            mIntent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreChandedProducts");
        else
            mIntent.putExtra("Gec_Message_PurchasesRestored", "Gec_Message_RestoreUnchandedProducts");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntent);
    }

    private void sendNotificationMenuClosed() {
        Intent ii = new Intent("Gec_Event_Inappselectmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(ii);
    }

}
