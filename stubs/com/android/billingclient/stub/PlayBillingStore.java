// Stand-in for the Google Play Billing store (com.android.billingclient), which is not served here.
// It answers as a store where nothing was ever bought: it lists the products asked for, with a
// price, reports no purchase, and every purchase attempt ends as not bought. Answers arrive later
// on the main thread, as the store's do.
package com.android.billingclient.stub;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayBillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_BOUGHT = 1;

    public interface ConnectionListener { void onConnected(); }
    public interface ProductsListener { void onProducts(List<ProductDetails> products); }
    public interface PurchasesListener { void onPurchases(List<Purchase> purchases); }
    public interface PurchaseResultListener { void onPurchaseResult(int result, Purchase purchase); }

    public static class ProductDetails {
        public final String sku, title, description, price;

        ProductDetails(String sku, String title, String description, String price) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.price = price;
        }
    }

    public static class Purchase {
        public String sku, token;
        public long expiryTimeMillis;
        public boolean freeTrial;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;

    public void startConnection(final ConnectionListener listener) {
        mHandler.post(() -> {
            mConnected = true;
            listener.onConnected();
        });
    }

    public void endConnection() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Every sku asked for is listed; skus ending in "12" are yearly subscriptions. */
    public void queryProducts(List<String> skus, final ProductsListener listener) {
        final List<ProductDetails> products = new ArrayList<>();
        for (String sku : skus) {
            String id = sku.substring(sku.lastIndexOf('.') + 1);
            products.add(new ProductDetails(sku, id, "", sku.endsWith("12") ? "US$ 19.99" : "US$ 9.99"));
        }
        mHandler.post(() -> listener.onProducts(products));
    }

    public void queryPurchases(final PurchasesListener listener) {
        mHandler.post(() -> listener.onPurchases(Collections.<Purchase>emptyList()));
    }

    public void launchPurchase(String sku, String oldSku, final PurchaseResultListener listener) {
        mHandler.post(() -> listener.onPurchaseResult(RESULT_NOT_BOUGHT, null));
    }
}
