/*
 * Keeps the app's view of store products in one shared instance. tryPurchase fills the purchasable
 * list, and launch buys a product or upgrades from one to another. queryPurchases loads what the
 * store reports, either merging it into the stored names or replacing them. Bought products live
 * both in mPurchasedProducts and as lowercase absolute names in the pref; addPurchased,
 * cancelInAppFromPurchased and restores keep the two in step. StartBillingClient must connect
 * before queries or purchases can run, since they check mReady.
 */
package com.ixvimex.iabilling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.stub.PlayBillingStore;
import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Talks to the store: lists the products asked for, keeps what the store reports as bought and
 * writes those product names (lowercase, comma separated) to the pref "in_app_purchased" that
 * GECServer reads. Product skus are "gec." + bundle id + "." + name; the name part is the
 * absolute name, a trailing "12" marks the yearly subscription. Store answers arrive on the main
 * thread.
 */
public class InAppManager {
    private static final String TAG = "InAppManager";
    private static final String PREF_PURCHASED = "in_app_purchased";

    // Smaller US areas that WorldViewer and US_Canada include.
    private static final List<String> SMALL_US = Arrays.asList(("Florida,California,Alaska,ALtoTX,Hawaii,MAtoVA,ORtoWA,VAtoFL,MEtoCT," +
            "Minnesota,Connecticut,Iowa,Maine,Michigan,NewHampshire,NorthDakota,Oklahoma,Texas,Washington," +
            "Indiana,Montana,Wisconsin,NewYork,FloridaL,Vermont,Massachusetts,Kansas,Missouri,Ohio," +
            "Oregon,Nebraska,SouthDakota,Delaware,Illinois,Mississippi,NewJersey,Pennsylvania,RhodeIsland,AllLakes").toLowerCase().split(","));

    /**
     * The single shared instance returned by get(); all the state below belongs to it.
     */
    private static final InAppManager sInAppManager = new InAppManager();

    public interface PurchasableProductsListener {
        void OnPurchasableProductListUpdated();
    }

    public interface PurchasedProductListener {
        void OnPurchaseProductDone();
        void OnPurchaseProductFailed();
    }

    public interface RestorePurchasesListener {
        void OnPurchasesRestored(boolean changed);
    }

    public static class productInfo {
        private final String mSku, mTitle, mDescription, mPrice, mToken;
        private final long mExpirationTime;       // seconds since 1970, 0 when it does not expire
        private final boolean mTrial;

        productInfo(String sku, String title, String description, String price, String token, long expirationTime, boolean trial) {
            mSku = sku;
            mTitle = title;
            mDescription = description;
            mPrice = price;
            mToken = token;
            mExpirationTime = expirationTime;
            mTrial = trial;
        }

        public String getSku() { return mSku; }
        public String getTitle() { return mTitle; }
        public String getDescription() { return mDescription; }
        public String getPrice() { return mPrice; }
        public String getToken() { return mToken; }
        public long getExpirationTime() { return mExpirationTime; }

        /** The sku without "gec.<bundle id>.", e.g. "pi.pescaitalyall12". */
        public String getAbsoluteName() {
            // Skips the first two dot-separated parts: in "gec.worldviewerlite.pi.pescaitalyall12"
            // the dots at 3 and 19 leave "pi.pescaitalyall12". A sku with fewer than two dots is
            // returned whole.
            int first = mSku.indexOf('.');
            int second = first < 0 ? -1 : mSku.indexOf('.', first + 1);
            return second < 0 ? mSku : mSku.substring(second + 1);
        }

        public String getAbsoluteNameNo12() {
            // Removes every "12", so "italy12" becomes "italy"; isStandardProduct and the
            // related-product checks compare against this form.
            return getAbsoluteName().replace("12", "");
        }

        /** The store title without the app name in brackets. */
        public String getCommercialName() {
            int bracket = mTitle.indexOf(" (");
            // Requiring bracket > 0 keeps the whole title when it has no " (" or starts with one;
            // "Italy (App)" becomes "Italy".
            return bracket > 0 ? mTitle.substring(0, bracket) : mTitle;
        }

        public int getExpirationDays() {
            // A product that never expires (0) gives 0 days, as does one already past its expiry.
            if (mExpirationTime <= 0)
                return 0;
            long left = mExpirationTime - System.currentTimeMillis() / 1000;
            // Adding 86399 rounds up to whole days: 90000 seconds left gives (90000 + 86399) /
            // 86400 = 2.
            return left <= 0 ? 0 : (int) ((left + 86399) / 86400);
        }

        public boolean isBahamasProduct() {
            return getAbsoluteName().contains("bahamas");
        }

        public boolean isFishingProduct() {
            return getAbsoluteName().startsWith("pi.") || getAbsoluteName().contains("pesca");
        }

        public boolean isMexicoProduct() {
            return getAbsoluteName().contains("mexico");
        }

        /** A chart area: no extra layer, feature or special chart set. */
        public boolean isStandardProduct() {
            String name = getAbsoluteNameNo12();
            // Names with a dot (such as "type.area" extras or "pi." fishing sets) are excluded,
            // and so are the named feature products.
            return !isBahamasProduct() && !isFishingProduct() && !isMexicoProduct() && !name.contains(".")
                    && !name.equals("proversion") && !name.equals("premiumversion") && !name.equals("expertversion")
                    && !name.equals("sl3d") && !name.equals("slhb");
        }
    }

    private PlayBillingStore mStore;
    /**
     * Set only in the connection callback and cleared by dismissIab; tryPurchase, launch and
     * restorePurchases all check it before using the store.
     */
    private boolean mReady = false;
    /**
     * True from a product query until its answer arrives; callers read it through
     * isTryingPurchase.
     */
    private boolean mTryingPurchase = false;
    private String mAllProducts = "";
    private final LinkedList<productInfo> mPurchasableProducts = new LinkedList<>();
    private final LinkedList<productInfo> mPurchasedProducts = new LinkedList<>();
    private productInfo mProductToPurchase;
    /**
     * Replaced whole by keepExtraEnabledDownload.
     */
    private ArrayList<String> mExtraEnabledDownload = new ArrayList<>();
    private PurchasableProductsListener mPurchasableProductsListener;
    private PurchasedProductListener mPurchasedProductListener;
    private RestorePurchasesListener mRestorePurchasesListener;

    public static InAppManager get() {
        return sInAppManager;
    }

    private static String skuOf(String name) {
        // The bundle id and the name are lowercased and the name is trimmed, so " Florida" becomes
        // "gec.worldviewerlite.florida".
        return "gec." + MobileAppConstants.bundleID.toLowerCase() + "." + name.trim().toLowerCase();
    }

    //------------------------------------------------------------------
    // Store connection
    //------------------------------------------------------------------
    public void StartBillingClient() {
        // A second call while connected does nothing; dismissIab clears mStore so that a later
        // call reconnects.
        if (mStore != null)
            return;
        mStore = new PlayBillingStore();
        mStore.startConnection(() -> {
            mReady = true;
            // The first purchase query after connecting merges into the stored names; it never
            // replaces them.
            queryPurchases(false);
        });
    }

    public void dismissIab() {
        if (mStore != null)
            mStore.endConnection();
        mStore = null;
        mReady = false;
    }

    public boolean isInAppManagerReady() {
        return mReady;
    }

    //------------------------------------------------------------------
    // Products on sale
    //------------------------------------------------------------------

    /**
     * Asks the store for the named products, both the forever and the yearly sku unless the name
     * already ends in "12". The list is answered through the PurchasableProductsListener.
     */
    public void tryPurchase(String commaList) {
        // Without a connection or a list the request is dropped, and no listener is called.
        if (!mReady || commaList == null)
            return;
        mAllProducts = commaList;
        List<String> skus = new ArrayList<>();
        for (String name : commaList.split(",")) {
            if (name.trim().isEmpty())
                continue;
            String sku = skuOf(name);
            skus.add(sku);
            // Each name asks for two skus: "Italy" gives ...italy and ...italy12, while "Italy12"
            // gives only ...italy12.
            if (!sku.endsWith("12"))
                skus.add(sku + "12");
        }
        mTryingPurchase = true;
        mStore.queryProducts(skus, products -> {
            // Each answer replaces the whole list; these entries carry no token, no expiry and no
            // trial flag.
            mPurchasableProducts.clear();
            for (PlayBillingStore.ProductDetails d : products)
                mPurchasableProducts.add(new productInfo(d.sku, d.title, d.description, d.price, "", 0, false));
            // Cleared before the listener runs, so the listener already sees isTryingPurchase as
            // false.
            mTryingPurchase = false;
            Log.d(TAG, "Purchasable products: " + mPurchasableProducts.size());
            if (mPurchasableProductsListener != null)
                mPurchasableProductsListener.OnPurchasableProductListUpdated();
        });
    }

    public boolean isTryingPurchase() {
        return mTryingPurchase;
    }

    public LinkedList<productInfo> getPurchasableProduct() {
        return mPurchasableProducts;
    }

    /** The product list of the last request. */
    public String getAllProduct() {
        return mAllProducts;
    }

    public productInfo getProductBySku(String fullSku) {
        if (fullSku == null)
            return null;
        for (productInfo p : mPurchasableProducts)
            if (p.getSku().equalsIgnoreCase(fullSku))
                return p;
        // Falls back to the purchased list, so a product that was bought but is not on offer is
        // still found.
        return getPurchasedProductBySku(fullSku);
    }

    public productInfo getPurchasedProductBySku(String fullSku) {
        if (fullSku == null)
            return null;
        for (productInfo p : mPurchasedProducts)
            if (p.getSku().equalsIgnoreCase(fullSku))
                return p;
        return null;
    }

    public boolean isInactive(productInfo product) {
        // Products built from purchases that were never listed get an empty price, so they count
        // as inactive.
        return product.getPrice() == null || product.getPrice().isEmpty();
    }

    //------------------------------------------------------------------
    // Buying
    //------------------------------------------------------------------
    public void setProductToPurchase(productInfo product) {
        mProductToPurchase = product;
    }

    public void launchPurchaseFlow(productInfo product, Activity activity) {
        launch(product, null);
    }

    public void launchUpgradeFlow(productInfo fromProduct, productInfo toProduct, Activity activity) {
        // Both flows go through launch; the upgrade passes the old product's sku as the second
        // argument, and the purchase flow passes null.
        launch(toProduct, fromProduct);
    }

    private void launch(productInfo product, productInfo fromProduct) {
        // A missing product or a missing store connection fails at once through the listener
        // instead of reaching the store.
        if (product == null || !mReady) {
            if (mPurchasedProductListener != null)
                mPurchasedProductListener.OnPurchaseProductFailed();
            return;
        }
        // Kept so fromPurchase can recover the title and price when the bought sku is not in the
        // purchasable list.
        mProductToPurchase = product;
        mStore.launchPurchase(product.getSku(), fromProduct == null ? null : fromProduct.getSku(), (result, purchase) -> {
            if (result == PlayBillingStore.RESULT_OK && purchase != null) {
                productInfo bought = fromPurchase(purchase);
                addPurchased(bought);
                // The purchase is recorded locally first, then reported to GECServer with its
                // absolute name, its expiry in seconds and its token.
                GECServer.get().addActiveInApp(bought.getAbsoluteName(), bought.getExpirationTime(), bought.getToken());
                if (mPurchasedProductListener != null)
                    mPurchasedProductListener.OnPurchaseProductDone();
            } else {
                Log.d(TAG, "Not bought: " + product.getSku());
                if (mPurchasedProductListener != null)
                    mPurchasedProductListener.OnPurchaseProductFailed();
            }
        });
    }

    private productInfo fromPurchase(PlayBillingStore.Purchase purchase) {
        productInfo listed = getProductBySku(purchase.sku);
        if (listed == null && mProductToPurchase != null && mProductToPurchase.getSku().equalsIgnoreCase(purchase.sku))
            listed = mProductToPurchase;
        // The fallback title is the text after the last dot: "...pi.pescaitalyall12" gives
        // "pescaitalyall12".
        String id = purchase.sku.substring(purchase.sku.lastIndexOf('.') + 1);
        // expiryTimeMillis is divided by 1000 to match the seconds kept in mExpirationTime.
        return new productInfo(purchase.sku, listed != null ? listed.getTitle() : id, listed != null ? listed.getDescription() : "",
                listed != null ? listed.getPrice() : "", purchase.token, purchase.expiryTimeMillis / 1000, purchase.freeTrial);
    }

    private void addPurchased(productInfo product) {
        // A sku that is already held returns early, so a duplicate is neither listed twice nor
        // written to the pref again.
        for (productInfo p : mPurchasedProducts)
            if (p.getSku().equalsIgnoreCase(product.getSku()))
                return;
        mPurchasedProducts.add(product);
        // Adds to the names already in the pref instead of rebuilding them from the list, so names
        // stored earlier are kept.
        Set<String> names = purchasedNames();
        names.add(product.getAbsoluteName().toLowerCase());
        writePurchasedNames(names);
    }

    //------------------------------------------------------------------
    // Purchases reported by the store
    //------------------------------------------------------------------

    /**
     * On start the reported purchases are added to the stored list (GECServer cancels the ones the
     * store stops reporting); a restore replaces the stored list with the store's answer.
     */
    private void queryPurchases(final boolean restore) {
        mStore.queryPurchases(purchases -> {
            // The names from before the query are kept so that a restore can report whether
            // anything changed.
            Set<String> before = purchasedNames();
            // Clearing first lets every reported purchase pass addPurchased's duplicate check
            // again.
            if (restore)
                mPurchasedProducts.clear();
            for (PlayBillingStore.Purchase purchase : purchases)
                addPurchased(fromPurchase(purchase));
            if (restore) {
                // A restore rebuilds the pref only from what the store reported, dropping names it
                // no longer lists. Set.equals ignores order, so only a different set of names
                // counts as changed.
                Set<String> names = new LinkedHashSet<>();
                for (productInfo p : mPurchasedProducts)
                    names.add(p.getAbsoluteName().toLowerCase());
                writePurchasedNames(names);
                if (mRestorePurchasesListener != null)
                    mRestorePurchasesListener.OnPurchasesRestored(!names.equals(before));
            }
        });
    }

    public void restorePurchases() {
        // Without a connection the listener still gets an answer, with changed set to false.
        if (!mReady) {
            if (mRestorePurchasesListener != null)
                mRestorePurchasesListener.OnPurchasesRestored(false);
            return;
        }
        queryPurchases(true);
    }

    public void cancelInAppFromPurchased(String name) {
        Set<String> names = purchasedNames();
        names.remove(name.toLowerCase());
        writePurchasedNames(names);
        // Walks backwards so that removing by index does not skip the next element.
        for (int i = mPurchasedProducts.size() - 1; i >= 0; i--)
            if (mPurchasedProducts.get(i).getAbsoluteName().equalsIgnoreCase(name))
                mPurchasedProducts.remove(i);
    }

    private SharedPreferences prefs() {
        return ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    private Set<String> purchasedNames() {
        Set<String> names = new LinkedHashSet<>();
        // Splits the pref on commas, drops blanks and lowercases each name, so an empty pref
        // yields an empty set.
        for (String name : prefs().getString(PREF_PURCHASED, "").split(","))
            if (!name.trim().isEmpty())
                names.add(name.trim().toLowerCase());
        return names;
    }

    private void writePurchasedNames(Set<String> names) {
        prefs().edit().putString(PREF_PURCHASED, String.join(",", names)).apply();
    }

    public boolean isOnePurchaseOf(String absName) {
        return purchasedNames().contains(absName.toLowerCase());
    }

    /** Whether the forever version of a (yearly) product was bought. */
    public boolean theForeverWasPurchaseOf(String absName) {
        // Every "12" is removed, so "italy12" checks for "italy".
        return isOnePurchaseOf(absName.replace("12", ""));
    }

    public boolean isTrial(productInfo product) {
        productInfo purchased = getPurchasedProductBySku(product.getSku());
        // Only purchase records carry the trial flag; entries from tryPurchase always have it
        // false.
        return purchased != null && purchased.mTrial;
    }

    /** Adds the products in their free trial that the list lacks. */
    public void addTrialPurchase(LinkedList<productInfo> list) {
        for (productInfo purchased : mPurchasedProducts) {
            if (!purchased.mTrial)
                continue;
            boolean listed = false;
            // Checks every entry without stopping early, matching skus case-insensitively.
            for (productInfo p : list)
                listed |= p.getSku().equalsIgnoreCase(purchased.getSku());
            if (!listed)
                list.add(purchased);
        }
    }

    public productInfo thereIsASmallUSPurchased() {
        for (productInfo p : mPurchasedProducts)
            if (SMALL_US.contains(p.getAbsoluteNameNo12()))
                return p;
        return null;
    }

    public productInfo thereIsASmallItalyPurchased() {
        for (productInfo p : mPurchasedProducts)
            if (isSmallItaly(p.getAbsoluteNameNo12()))
                return p;
        return null;
    }

    private static boolean isSmallItaly(String name) {
        // Any name containing "italy" counts as a smaller Italy area, except the full Italy set
        // and the full Italian fishing set.
        return name.contains("italy") && !name.equals("italy") && !name.equals("pi.pescaitalyall");
    }

    //------------------------------------------------------------------
    // Related products: a lower one has an upgrade, a higher one a downgrade
    //------------------------------------------------------------------
    public boolean hasUpgrade(productInfo product) {
        String name = product.getAbsoluteNameNo12();
        // Compares on the name without "12", so the forever and the yearly version of a product
        // give the same answer.
        return name.equals("expertversion") || SMALL_US.contains(name) || isSmallItaly(name);
    }

    public boolean hasDowngrade(productInfo product) {
        String name = product.getAbsoluteNameNo12();
        return name.equals("premiumversion") || name.equals("worldviewer") || name.equals("us_canada")
                || name.equals("italy") || name.equals("pi.pescaitalyall");
    }

    /** Whether the signed-in account already enables a product related to this one. */
    public boolean hasRelativesEnabledByAccount(productInfo product) {
        String name = product.getAbsoluteNameNo12();
        String relatives = "";
        // Each product maps to a comma list of its related names; any other name keeps the empty
        // list and returns false without asking GECServer.
        if (name.equals("premiumversion"))
            relatives = "expert";
        else if (name.equals("expertversion"))
            relatives = "premium";
        else if (name.equals("worldviewer"))
            relatives = "US_Canada," + String.join(",", SMALL_US);
        else if (name.equals("us_canada"))
            relatives = "WorldViewer," + String.join(",", SMALL_US);
        else if (name.equals("italy"))
            relatives = "PI.Pescaitalyall";
        else if (name.equals("pi.pescaitalyall"))
            relatives = "Italy";
        return !relatives.equals("") && GECServer.get().listOfEnableInAppsContains(relatives);
    }

    //------------------------------------------------------------------
    // Product lists
    //------------------------------------------------------------------
    public String listOfAvailableAdvancedToolsSkus() {
        return "premiumversion,expertversion";
    }

    public String listOfAvailableLocalDatsSkus() {
        return "premiumversion";
    }

    public String listOfItalianFishingSkus() {
        return "PI.Pescaitalyall";
    }

    public static String listOfInAppForFrance() {
        return "FranceAll";
    }

    public static String listOfInAppForDenMark() {
        return "Denmark,Greenland";
    }

    public static String listOfInAppForCarribean() {
        return "Caraibi";
    }

    public static String listOfInAppForAustralia() {
        return "Australia";
    }

    /**
     * The extra layer types ("type.area" entries, the part before the last dot) among the listed
     * in-apps that were bought.
     */
    public ArrayList<String> listOfPurchasedExtraTypes(String extrasInApps) {
        ArrayList<String> types = new ArrayList<>();
        for (String extra : extrasInApps.split(",")) {
            // Only entries with a dot count as extra layers; GECServer answers whether each one
            // was bought.
            if (extra.contains(".") && GECServer.get().listOfActivePurchasedInAppsContains(extra)) {
                // The type is everything before the last dot: "a.b.c" gives "a.b".
                String type = extra.substring(0, extra.lastIndexOf('.'));
                // Each type is listed once, in the order it was first seen.
                if (!types.contains(type))
                    types.add(type);
            }
        }
        return types;
    }

    /** Remembers the extra types whose download goes ahead. */
    public void keepExtraEnabledDownload(ArrayList<String> extraTypes) {
        // Keeps the given list itself, not a copy.
        mExtraEnabledDownload = extraTypes;
    }

    //------------------------------------------------------------------
    // Listeners (null clears)
    //------------------------------------------------------------------
    public void setPurchasableProductsListener(PurchasableProductsListener listener) {
        mPurchasableProductsListener = listener;
    }

    public void setPurchasedProductListener(PurchasedProductListener listener) {
        mPurchasedProductListener = listener;
    }

    public void setRestorePurchasesListener(RestorePurchasesListener listener) {
        mRestorePurchasesListener = listener;
    }
}
