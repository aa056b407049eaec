/*
 * Drives the purchase screens the way the app reaches them and checks what each ends in: the
 * Pro-limit broadcast leading to the offer and then the product page, a product-page purchase that
 * fails, the chart store built from the tile database and its back navigation, the store with no
 * tiles list, and the master and strike-lines product pages. Each test starts from
 * SettingsJobsTest.freshState, and results are read from started intents, the last alert dialog,
 * the in_app_purchased preference and GECServer's purchase flags.
 */
package com.ixvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.iabilling.InAppManager;
import com.ixvimex.iabilling.InAppPurchaseProductActivity;
import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.support.GECServer;
import com.ixvimex.tileprovider.TilesDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** Store, offer and product pages, reached the way the app reaches them; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class PurchaseJobsTest {

    @Before
    public void fresh() {
        SettingsJobsTest.freshState();
    }

    /**
     * Removes the purchase key after every test, so a test that recorded a purchase cannot leave
     * the next one paid; commit writes at once, before the next test's setup reads the
     * preferences.
     */
    @After
    public void unpaid() {
        SettingsJobsTest.prefs().edit().remove("in_app_purchased").commit();
    }

    private static android.content.SharedPreferences prefs() {
        return SettingsJobsTest.prefs();
    }

    /**
     * Reads the message of the last AlertDialog shown, so callers idle the main looper after the
     * click that opens it.
     */
    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void proLimitOpensTheOfferAndItsSubscribeButtonTheProductPage() throws Exception {
        MapActivity map = TestApp.startMap();
        // startMap has already connected billing, so the broadcast below is handled with the
        // manager ready.
        assertTrue("billing connected at start", InAppManager.get().isInAppManagerReady());
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("Gec_Event_ProlimitsExceeded"));
        // Idling runs the receiver; the shadow only records the activity start, which is why the
        // offer screen is then built from the recorded intent by hand.
        ShadowLooper.idleMainLooper();
        Intent offer = shadowOf(map).getNextStartedActivity();
        assertEquals(GCOfferProActivity.class.getName(), offer.getComponent().getClassName());

        GCOfferProActivity offerActivity = Robolectric.buildActivity(GCOfferProActivity.class, offer).setup().get();
        offerActivity.findViewById(R.id.iv_ProSubscribe).performClick();
        Intent page = shadowOf(offerActivity).getNextStartedActivity();
        assertEquals(InAppPurchaseProductActivity.class.getName(), page.getComponent().getClassName());
        // The subscribe button names the product through this extra, which the product page reads.
        assertEquals("gec.worldviewerlite.proversion12", page.getStringExtra(GCOfferProFragment.EXTRA_INAPP_PRODUCTINFO));
    }

    @Test
    public void productPagePurchaseIsNotBoughtAndGrantsNothing() throws Exception {
        // No map is started here, so billing is connected directly and the looper idled to let
        // that complete.
        InAppManager.get().StartBillingClient();
        ShadowLooper.idleMainLooper();
        // Collects each Gec_Event_PurchaseEnd broadcast, read once the failure dialog has been
        // answered.
        List<Intent> ended = SettingsJobsTest.listen("Gec_Event_PurchaseEnd");
        InAppManager.get().tryPurchase("ProVersion");
        ShadowLooper.idleMainLooper();
        Intent page = new Intent(RuntimeEnvironment.getApplication(), InAppPurchaseProductActivity.class)
                .putExtra("com.ixvimex.iabbilling.product_info_string", "gec.worldviewerlite.proversion");
        InAppPurchaseProductActivity activity = Robolectric.buildActivity(InAppPurchaseProductActivity.class, page).setup().get();
        activity.findViewById(R.id.buttonProductPurchase).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.in_app_purchased_failure), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Gec_Message_PurchaseFailed", ended.get(0).getStringExtra("message"));
        // An empty string, the default, shows that no purchase was recorded.
        assertEquals("", SettingsJobsTest.prefs().getString("in_app_purchased", ""));
        assertFalse(GECServer.get().isProVersion());
    }

    @Test
    public void chartStoreListsTheChartsOfTheTileDatabase() throws Exception {
        File file = new File(MobileAppConstants.mobileAssetDir + TilesDatabaseHelper.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // IF NOT EXISTS keeps an existing database and its rows; only the one row below is added.
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles(name TEXT, inapp TEXT, version INTEGER, additional TEXT, usacever INTEGER,"
                + " raster INTEGER, vector INTEGER, mandatory INTEGER, sl3d INTEGER, sl3dver INTEGER)");
        db.execSQL("INSERT INTO tiles (name, additional) VALUES ('Gstore', 'GFrance')");   // extra in-apps in "additional"
        db.close();
        // The finally block deletes the added row even when an assertion fails, so later tests see
        // the database without it.
        try {
            GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
            settings.findViewById(R.id.buttonChartsStore).performClick();
            Fragment store = SettingsJobsTest.top(settings);
            assertTrue(store instanceof InAppSelectProductFragment);
            assertTrue(store.getArguments().getString("com.ixvimex.iabbilling.products_list_string").contains("GFrance"));
            ListView list = settings.findViewById(R.id.listviewIabTitles);
            // getView builds the first row straight from the adapter, without waiting for the list
            // to lay it out.
            View row = list.getAdapter().getView(0, null, list);
            // The store shows the in-app name from the additional column in lower case: GFrance
            // becomes gfrance.
            assertEquals("gfrance", ((TextView) row.findViewById(R.id.textViewIabElTitle)).getText().toString());
            assertEquals("US$ 9.99", ((TextView) row.findViewById(R.id.textViewIabElPrice)).getText().toString());

            // the store's back arrow hides the product list and shows the five continents in its place
            settings.findViewById(R.id.ib_back).performClick();
            TableLayout continents = settings.findViewById(R.id.all_charts_table);
            assertFalse("product list hidden", list.isShown());
            assertTrue(continents.isShown());
            assertEquals(5, continents.getChildCount());
            // system Back does what the arrow does: from the continents, back to the settings
            settings.onBackPressed();
            assertTrue(SettingsJobsTest.top(settings) instanceof GlobalSettingsFragment);
            // Not finishing shows that Back went to the settings fragment rather than closing the
            // screen.
            assertFalse(settings.isFinishing());
        } finally {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("DELETE FROM tiles WHERE name = ?", new Object[]{"Gstore"});
            db.close();
        }
    }

    @Test
    public void chartStoreOpensWithNoTilesListOnTheServer() throws Exception {
        // With both the local tile database and the server's zipped copy deleted, the store has no
        // chart list to show.
        new File(MobileAppConstants.mobileAssetDir + TilesDatabaseHelper.DB_NAME).delete();
        new File(TestApp.serverData(), "Tiles/TilesDB.zip").delete();
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        settings.findViewById(R.id.buttonChartsStore).performClick();
        // The settings fragment stays on top: the store is not opened.
        assertTrue(SettingsJobsTest.top(settings) instanceof GlobalSettingsFragment);
    }

    @Test
    public void masterPageRefusesThePurchaseWithoutAChart() throws Exception {
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        GlobalSettingsFragment.startMasterInfo(settings);          // no feature extra: straight to the store
        ShadowLooper.idleMainLooper();
        ListView list = settings.findViewById(R.id.listviewIabTitles);
        // The store opened by startMasterInfo lists four products.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.textViewIabElTitle).performClick();
        Fragment page = SettingsJobsTest.top(settings);
        assertTrue(page instanceof MasterInfoFragment);
        // The product description is a loaded URL; pageText gives its text, which must mention
        // General.
        String description = shadowOf((android.webkit.WebView) settings.findViewById(R.id.wv_product_info)).getLastLoadedUrl();
        assertTrue(description, SettingsJobsTest.pageText(description).contains("General"));
        settings.findViewById(R.id.btn_ProductPurchase).performClick();
        ShadowLooper.idleMainLooper();
        // Without a bought chart the master purchase stops at this alert, and the master flag
        // stays unset.
        assertEquals(settings.getString(R.string.chartformaster_alert_message), dialogMessage());
        assertFalse(GECServer.get().isMasterPurchased());
    }

    @Test
    public void strikeLinesInfoOffersItsProductAndTheBuyEndsUnbought() throws Exception {
        GlobalSettingsActivity settings = SettingsJobsTest.openSettings();
        // Adds the strike-lines page straight to the container and back stack instead of going
        // through the settings menu.
        settings.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, new SpecialChartsStrikeLinesFragment()).addToBackStack("Strikelines").commit();
        SettingsJobsTest.top(settings);
        settings.findViewById(R.id.tv_strikelineshb).performClick();
        assertTrue(SettingsJobsTest.top(settings) instanceof SpecialProductInfoFragment);
        // Idling before reading the button lets work the page posted to the main looper fill in
        // its text and state.
        ShadowLooper.idleMainLooper();
        android.widget.Button buy = settings.findViewById(R.id.btn_ProductPurchase);
        assertTrue(buy.isEnabled());
        assertTrue(buy.getText().toString().endsWith("US$ 19.99"));        // premiumversion12 as listed by the store
        buy.performClick();
        ShadowLooper.idleMainLooper();
        // Buying ends in the same failure message as on the product page, and nothing is recorded
        // or granted.
        assertEquals(settings.getString(R.string.in_app_purchased_failure), dialogMessage());
        assertEquals("", prefs().getString("in_app_purchased", ""));
        assertFalse(GECServer.get().isMasterPurchased());
    }
}
