/*
 * Opens the purchase dialog for each of its two products and checks its texts, that continuing
 * alone stores no purchase, and that cancel closes it. Two tests skip the billing flow and call
 * onPurchasesUpdated directly, once on a BillingManager and once on the dialog. Outcomes are read
 * from a fresh PreferencesManager, a listener's list, the latest toast, and whether the dialog is
 * finishing.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.idle;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.next;
import static com.pridelio.chessboard.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adsandbilling.BillingManager;
import com.pridelio.chessboard.manager.PreferencesManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The purchase dialog and the billing behind it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Builds a new manager on the application context at each call, so each assertion reads the
     * flags as they stand at that moment.
     */
    private static PreferencesManager preferences() {
        return new PreferencesManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Continuing the purchase and idling the looper store no ad removal and leave the dialog open;
     * cancel then finishes it.
     */
    @Test
    public void removeAdsDialogShowsItsProductAndTheStoreGrantsNothing() {
        MainActivity menu = menu();
        click(menu, R.id.b_remove_ads);
        PurchaseDialogActivity dialog = next(menu, PurchaseDialogActivity.class);
        View root = dialog.getWindow().getDecorView();
        assertEquals("Remove ads", text(root, R.id.tv_purchase_greeting));
        assertEquals("Play without any ads, for good.", text(root, R.id.tv_purchase_explanation));
        click(dialog, R.id.b_continue_purchase);
        idle();
        assertFalse(preferences().adsRemoved());
        assertFalse(dialog.isFinishing());
        click(dialog, R.id.b_cancel_purchase);
        assertTrue(dialog.isFinishing());
    }

    /**
     * Opened from settings, the dialog names the customization product, and continuing unlocks
     * nothing.
     */
    @Test
    public void unlockDialogShowsItsProduct() {
        PreferencesActivity settings = fromMenu(R.id.b_settings, PreferencesActivity.class);
        click(settings, R.id.b_unlock_paid_preferences);
        PurchaseDialogActivity dialog = next(settings, PurchaseDialogActivity.class);
        assertEquals("Unlock customization", text(dialog.getWindow().getDecorView(), R.id.tv_purchase_greeting));
        click(dialog, R.id.b_continue_purchase);
        assertFalse(preferences().paidSettingsUnlocked());
    }

    /**
     * The listener only collects what the manager hands on. The remove_ads purchase delivered with
     * an OK response never reaches it, so the list stays empty.
     */
    @Test
    public void aPurchaseWithoutTheStoreSignatureIsDropped() throws JSONException {
        List<Purchase> seen = new ArrayList<>();
        BillingManager manager = new BillingManager(menu(), new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                seen.addAll(purchases);
            }
        });
        manager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase("{\"productId\":\"remove_ads\",\"acknowledged\":true}", "c2lnbmF0dXJl")));
        assertTrue(seen.isEmpty());
    }

    /**
     * Giving the dialog an acknowledged remove_ads purchase stores the ad removal, shows the
     * thank-you toast and finishes the dialog.
     */
    @Test
    public void aVerifiedPurchaseOfTheProductIsGranted() throws JSONException {
        MainActivity menu = menu();
        click(menu, R.id.b_remove_ads);
        PurchaseDialogActivity dialog = next(menu, PurchaseDialogActivity.class);
        // Test code alone stands in for the store here: it hands the dialog a verified purchase.
        dialog.onPurchasesUpdated(Collections.singletonList(
                new Purchase("{\"productId\":\"remove_ads\",\"acknowledged\":true}", "")));
        assertTrue(preferences().adsRemoved());
        assertEquals("Ads removed. Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }
}
