/*
 * Shows one in-app product's purchase screen and reports the result of buying it. onCreate reads
 * two SKUs from the hosting activity's intent and looks up, through the InAppManager singleton,
 * the product to buy and an optional already-purchased product it replaces. It then hands the
 * manager the product and a listener. onCreateView fills the title, description, an HTML help
 * page, an image, the price button and the duration text from that product. The button starts a
 * plain purchase or an upgrade flow. The listener callbacks show a result dialog whose OK finishes
 * the activity and broadcasts the outcome locally.
 */
package com.ixvimex.iabilling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;

import java.io.IOException;

public class InAppPurchaseProductFragment extends Fragment {
    public final static String EXTRA_INAPP_PRODUCTINFO	= "com.ixvimex.iabbilling.product_info_string";
    /**
     * Extra key for the SKU of an already purchased product; when it resolves to a product, the
     * button starts an upgrade flow from it and the price label wording changes.
     */
    public final static String EXTRA_FROMINAPP_PRODUCTINFO	= "com.ixvimex.iabbilling.from_product_info_string";

    private static final String TAG = "InAppPurchaseProductFmt";
    /**
     * mProduct is the product shown and bought; mStartProduct is the purchased product being
     * replaced, and when it is null the plain purchase path is used.
     */
    private InAppManager.productInfo mProduct, mStartProduct;
    Button buttonProductPurchase;
    private TextView textViewProductPurchaseTitle, textViewProductPurchaseDescription,
            textViewProductPurchaseDesc1, textViewProductPurchaseDesc2, tvDurationDescription, mTrialPeriodDuration_tv;
    private WebView mProductInfo_wv;
    private ImageView imageViewProductPurchase;
    private ImageButton mBack;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // getStringExtra returns null when the activity was started without the extra, so both
        // lookups depend on the caller supplying these keys.
        mProduct = InAppManager.get().getProductBySku(getActivity().getIntent().getStringExtra(EXTRA_INAPP_PRODUCTINFO));
        mStartProduct = InAppManager.get().getPurchasedProductBySku(getActivity().getIntent().getStringExtra(EXTRA_FROMINAPP_PRODUCTINFO));

        // The manager keeps the product and listener; its callbacks reach this fragment through
        // openPurchaseMessage until onDestroy clears the listener.
        InAppManager.get().setProductToPurchase(mProduct);
        InAppManager.get().setPurchasedProductListener(new InAppManager.PurchasedProductListener() {
            @Override
            public void OnPurchaseProductDone() {
                openPurchaseMessage("success");
            }

            @Override
            public void OnPurchaseProductFailed(){
                openPurchaseMessage("failure");
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the listener stops later purchase callbacks from building dialogs on a
        // destroyed fragment.
        InAppManager.get().setPurchasedProductListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.gc_iab_purchase_product, parent, false);

        mBack = root.findViewById(R.id.ib_back);

       // Back finishes the whole hosting activity rather than popping to an earlier fragment.
       mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(true);
            }
        });

       /************************************************
         * retrieve widgets
        *************************************************/

        textViewProductPurchaseTitle = (TextView)root.findViewById(R.id.textViewProductPurchaseTitle);
        // Each fill is guarded by mProduct != null because the SKU lookup may find nothing; the
        // layout's own defaults then remain.
        if(mProduct != null)
            textViewProductPurchaseTitle.setText(mProduct.getTitle());

        mProductInfo_wv = (WebView)root.findViewById(R.id.wv_purchaseproduct_info);
        WebSettings webSettings = mProductInfo_wv.getSettings();
        webSettings.setAllowFileAccess(true);

        String htmlfilename = "";
        if(mProduct != null)
        {
            // Later category checks overwrite earlier ones, so a product matching several
            // categories gets the last match, with Mexico checked last.
            htmlfilename = mProduct.isStandardProduct() ? "Standard_charts.html" : "";

            if(mProduct.isBahamasProduct())
                htmlfilename = "Bahamas_charts.html";

            if(mProduct.isFishingProduct())
                htmlfilename = "Pesca_charts.html";

            if(mProduct.isMexicoProduct())
            {
                // Mexico SKUs are matched by substring in this order; for example, a SKU
                // containing "cortez" gets the Cortez page, and a Mexico SKU matching none of the
                // three gets the standard page.
                if(mProduct.getSku().contains("pacific"))
                    htmlfilename = "Marine_Mexico_Pacific.html";
                else if(mProduct.getSku().contains("cortez"))
                    htmlfilename = "Marine_Mexico_Cortez.html";
                else if(mProduct.getSku().contains("mexicoall"))
                    htmlfilename = "Marine_Mexico_West.html";
                else
                    htmlfilename = "Standard_charts.html";
            }

            // A length over 2 only separates a chosen filename from the empty string; with no page
            // chosen the WebView is hidden.
            if (htmlfilename.length() > 2) {
                try {

                    // The language folder comes from a localized string resource, but Mexico pages
                    // are always read from EN, giving paths like
                    // inAppHlpDir/EN/Marine_Mexico_West.html.
                    String lan = getString(R.string.languagedir);
                    if (mProduct.isMexicoProduct())
                        lan = "EN";
                    String filename = MobileAppConstants.inAppHlpDir + "/" + lan + "/" + htmlfilename;
                    String text = Utility.createStringFromFile(filename);
                    int bgColor = ContextCompat.getColor(getContext(), R.color.background_help);
                    // getColor returns an ARGB int; for an opaque colour such as 0xFF336699,
                    // toHexString gives "ff336699" and substring(2) drops the alpha pair, leaving
                    // "336699" to replace the COLOR_CODE placeholder in the HTML.
                    String hexcolor = Integer.toHexString(bgColor).substring(2);
                    text = text.replace("COLOR_CODE", hexcolor);
                    String siteurl = "file:///android_asset/MyAssets/";
                    mProductInfo_wv.loadDataWithBaseURL(siteurl, text, "text/html", null, null);

                } catch (IOException e) {
                    // A missing or unreadable help file hides the WebView instead of showing an
                    // empty page.
                    Log.d(TAG, "Error reading description html file");
                    mProductInfo_wv.setVisibility(View.GONE);
                }
            } else {
                mProductInfo_wv.setVisibility(View.GONE);
            }
        } else
            mProductInfo_wv.setVisibility(View.GONE);

        textViewProductPurchaseDescription = (TextView)root.findViewById(R.id.textViewProductPurchaseDescription);
        mTrialPeriodDuration_tv = (TextView)root.findViewById(R.id.tv_ProductPurchase_freetrial);
        if(mProduct != null)
            textViewProductPurchaseDescription.setText(mProduct.getDescription());

        imageViewProductPurchase = (ImageView)root.findViewById(R.id.imageViewProductPurchase);
        String packageName = getActivity().getPackageName();
        Resources resources = getResources();
        if(mProduct != null) {
            String sku = mProduct.getAbsoluteName();
            // remove the duration to create a unique filename
            sku = sku.replace("12", "").replace(".", "_");
            // The drawable is found by name; for example, an absolute name "abc12.def" becomes
            // "abc_def", and every "12" is removed, not just one.
            @SuppressLint("DiscouragedApi") int resourceId = resources.getIdentifier(sku, "drawable", packageName);
            imageViewProductPurchase.setImageResource(resourceId);
        }

        buttonProductPurchase = (Button)root.findViewById(R.id.buttonProductPurchase);
        buttonProductPurchase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click passes the fields as they are when the button is pressed, including a
                // null mStartProduct for a plain purchase.
                launchPurchaseFlow(mProduct, mStartProduct);
            }
        });

        if(mProduct != null){
            String sPrice = getPriceString(mProduct);
            buttonProductPurchase.setText(sPrice);
        }

        tvDurationDescription = (TextView)root.findViewById(R.id.tvDurationDescription);
        if(mProduct != null){

            // A SKU containing "12" is shown as a yearly subscription with the trial text visible.
            // Sweden SKUs get the three-day trial string; other yearly SKUs keep the layout's
            // text. Any other SKU is described as permanent, and its trial text is hidden.
            if (mProduct.getSku().contains("12")) {
                tvDurationDescription.setText(R.string.inapp_duration_oneyeardescription);
                mTrialPeriodDuration_tv.setVisibility(View.VISIBLE);
                if (mProduct.getSku().toLowerCase().contains("sweden"))
                    mTrialPeriodDuration_tv.setText(R.string.inapp_subscription_freetrial3days);

            } else {
                tvDurationDescription.setText(R.string.inapp_duration_foreverdescription);
                mTrialPeriodDuration_tv.setVisibility(View.GONE);
            }
        }

        return root;
    }

    /**
     * Builds the button label as a localized prefix, a space and the store price. With a start
     * product, hasUpgrade selects the downgrade_to prefix and hasDowngrade the upgrade_to prefix.
     * Without one, a product whose relatives the account enables gets downgrade_to when its SKU
     * contains "expert" and upgrade_to otherwise. Every remaining case gets the plain buy prefix.
     */
    private String getPriceString(InAppManager.productInfo product){
        String sPrice = product.getPrice();
        if(mStartProduct != null){
            if(InAppManager.get().hasUpgrade(product))
                sPrice = getResources().getString(R.string.downgrade_to) + " " +product.getPrice();
            else if(InAppManager.get().hasDowngrade(product))
                sPrice = getResources().getString(R.string.upgrade_to) + " " +product.getPrice();
            else
                sPrice = getString(R.string.in_app_no_purchase_buy_button) + " " + product.getPrice();
        }else{
            if(InAppManager.get().hasRelativesEnabledByAccount(product)) {
                if(product.getSku().contains("expert"))
                    sPrice = getResources().getString(R.string.downgrade_to) + " " +product.getPrice();
                else
                    sPrice = getResources().getString(R.string.upgrade_to) + " " +product.getPrice();
            }else {
                sPrice = getString(R.string.in_app_no_purchase_buy_button) + " " + product.getPrice();
            }
        }
        return sPrice;
    }

    private void launchPurchaseFlow(InAppManager.productInfo product, InAppManager.productInfo fromProduct){

        // The network check comes first, so no flow is started offline; the user is told instead
        // and can press the button again.
        if(NetworkStatusReceiver.isNetworkAvailable()){
            if(fromProduct != null)
                InAppManager.get().launchUpgradeFlow(fromProduct, product, getActivity());
            else
                InAppManager.get().launchPurchaseFlow(product, getActivity());
        }else {
            // The dialog's OK handler is empty: it only dismisses the alert and leaves the screen
            // open.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.network_alert_message)
                    .setTitle(R.string.network_alert_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Create the AlertDialog object and show it
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Runs from the manager's listener callbacks with "success" or "failure". On success, a
     * product whose absolute name contains a dot gets the special-charts warning instead of the
     * normal success text, which needs mProduct to be non-null. Both OK handlers finish the
     * activity and then broadcast the outcome.
     */
    private void openPurchaseMessage(String msgType){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(msgType.equals("success")) {

            String message = getActivity().getResources().getString(R.string.in_app_purchased_success);
            if(mProduct.getAbsoluteName().contains("."))
                message = getActivity().getResources().getString(R.string.inapp_specialchartswarning);

            builder.setMessage(message)
                    .setTitle(R.string.in_app_purchased_success_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish only schedules the activity's end, so getActivity still returns it
                    // for the broadcast that follows.
                    getActivity().finish();
                    sendPurchaseEndMessage("success");
                }
            });

        }else {
            builder.setMessage(R.string.in_app_purchased_failure)
                    .setTitle(R.string.in_app_purchased_failure_title)
                    .setIcon(R.drawable.icon);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                    getActivity().finish();
                    sendPurchaseEndMessage("failure");
                }
            });
        }

        builder.create().show();
    }


    /**
     * Sent through the application context, so it does not depend on this fragment still being
     * attached.
     */
    private void sendNotificationMenuClosed(){
        Intent intent = new Intent("Gec_Event_Inappselectmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Removes this fragment first. With true it then finishes the activity; with false it pops the
     * back stack and broadcasts that the selection menu closed.
     */
    private void closeMyFragment(boolean backToPrev){

        // close the fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        // go back to the calling screen
        if(backToPrev == true){
            getActivity().finish();
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
            sendNotificationMenuClosed();
        }
    }

    private void sendPurchaseEndMessage(String msg){
        // broadcast that the purchase has ended

        Log.d(TAG, "Broadcasting message purhcase end");
        // Receivers registered for this action tell the outcome apart by the "message" extra; any
        // msg other than "success" is reported as a failure.
        Intent intent = new Intent("Gec_Event_PurchaseEnd");
        if(msg.equals("success"))
            intent.putExtra("message", "Gec_Message_PurchaseSuccess");
        else
            intent.putExtra("message", "Gec_Message_PurchaseFailed");

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
