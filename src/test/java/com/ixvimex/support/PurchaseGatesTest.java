/*
 * Checks GECServer's purchase gates and InAppManager's billing flow against the shared preferences
 * that SettingsJobsTest prepares. Each test starts from SettingsJobsTest.freshState, writes
 * purchase or account keys straight into the prefs, and reads the gates back at once. The same
 * GECServer object answers differently after each commit, so the gates follow the current prefs.
 * The tearDown clears the prefs so no purchase carries over into the next test.
 */
package com.ixvimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixvimex.SettingsJobsTest;
import com.ixvimex.iabilling.InAppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The purchase gates stay closed unpaid, and open only on what the purchase pref or a signed-in account grants. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGatesTest {

    /**
     * Prefs returned by SettingsJobsTest.prefs once the fresh state is set; the tests write into
     * them and the tearDown clears them.
     */
    private SharedPreferences mPrefs;

    @Before
    public void fresh() {
        // Reset before the prefs are fetched, so each test begins with no purchase, no account
        // grant and no account id.
        SettingsJobsTest.freshState();
        mPrefs = SettingsJobsTest.prefs();
    }

    @After
    public void clear() {
        // commit rather than apply, so the clear is written before the next test starts.
        mPrefs.edit().clear().commit();
    }

    @Test
    public void gatesFollowThePurchasedAndAccountLists() {
        GECServer s = GECServer.get();
        assertFalse(s.isProVersion());
        assertFalse(s.isMasterPurchased());
        assertFalse(s.isExpertPurchased());
        assertTrue(s.listOfActiveInAppsIsEmpty());

        // test-only "paid": the pref the store code writes
        mPrefs.edit().putString("in_app_purchased", "expertversion").commit();
        // The pref holds a comma-separated list of product names; expertversion alone opens only
        // the expert gate.
        assertTrue(s.isExpertPurchased());
        assertFalse("expert is not master", s.isMasterPurchased());
        assertFalse(s.isProVersion());
        mPrefs.edit().putString("in_app_purchased", "premiumversion12,proversion").commit();
        assertTrue(s.isMasterPurchased());
        assertTrue(s.isProVersion());

        // in_app_fromaccount lists account grants; while gecaccount_id is unset they open nothing.
        mPrefs.edit().remove("in_app_purchased").putString("in_app_fromaccount", "premium,WorldViewer").commit();
        assertFalse("account grants need sign-in", s.isMasterPurchased());
        assertFalse(s.isProVersion());
        // With an account id stored, here 77, the same account list opens both master and pro.
        mPrefs.edit().putString("gecaccount_id", "77").commit();
        assertTrue(s.isMasterPurchased());
        assertTrue(s.isProVersion());
    }

    @Test
    public void sail250WindowHasClosed() {
        // The build's Sail250 window ended 2026-07-17 (UTC); every run is later.
        mPrefs.edit().putBoolean("Sail250EnabledOnce", true).putString("in_app_purchased", "sail4th250").commit();
        // Even with the enabled-once flag set and sail4th250 stored as purchased, the window check
        // fails, and that purchase does not open master.
        assertFalse(GECServer.get().isSail250Enableble());
        assertFalse(GECServer.get().isMasterPurchased());
    }

    @Test
    public void storeStandInSellsNothingAndRestoresNothing() {
        InAppManager m = InAppManager.get();
        m.StartBillingClient();
        // The main looper is idled after each call so that work posted to it has run before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(m.isInAppManagerReady());
        m.tryPurchase("ProVersion,Italy12");
        ShadowLooper.idleMainLooper();
        List<String> skus = new ArrayList<>();
        for (InAppManager.productInfo p : m.getPurchasableProduct())
            skus.add(p.getSku());
        // The list shows each requested name lower-cased behind the gec.worldviewerlite. prefix,
        // and ProVersion comes with its 12 variant.
        assertEquals(List.of("gec.worldviewerlite.proversion", "gec.worldviewerlite.proversion12", "gec.worldviewerlite.italy12"), skus);
        assertEquals("proversion12", m.getProductBySku("gec.worldviewerlite.proversion12").getAbsoluteName());
        // getAbsoluteName drops the prefix, and getAbsoluteNameNo12 also drops the trailing 12, so
        // proversion12 gives proversion.
        assertEquals("proversion", m.getProductBySku("gec.worldviewerlite.proversion12").getAbsoluteNameNo12());

        // A success sets the count to -100, so an end count of exactly 2 means both launches
        // failed and neither succeeded.
        final int[] failed = {0};
        m.setPurchasedProductListener(new InAppManager.PurchasedProductListener() {
            public void OnPurchaseProductDone() {
                failed[0] = -100;
            }

            public void OnPurchaseProductFailed() {
                failed[0]++;
            }
        });
        m.launchPurchaseFlow(m.getProductBySku("gec.worldviewerlite.proversion"), null);
        m.launchUpgradeFlow(m.getProductBySku("gec.worldviewerlite.proversion"), m.getProductBySku("gec.worldviewerlite.proversion12"), null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, failed[0]);

        // Stays null until the listener runs, so the FALSE assert also proves that the callback
        // fired.
        final Boolean[] restored = {null};
        m.setRestorePurchasesListener(changed -> restored[0] = changed);
        m.restorePurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, restored[0]);

        assertEquals("", mPrefs.getString("in_app_purchased", ""));
        assertFalse(m.isOnePurchaseOf("proversion"));
        assertEquals(null, m.thereIsASmallUSPurchased());
        assertFalse(GECServer.get().isProVersion());
    }
}
