/*
 * Runs a one-item in-app purchase as a dialog-sized activity. The product id and the greeting,
 * explanation and toast texts arrive as string resource ids in the intent, defaulting to the
 * remove-ads product. Once BillingManager reports setup done, the product's details are queried,
 * its price is shown, and the details are kept for the continue button. A matching purchase, after
 * acknowledgement if needed, sets the corresponding preference, shows the toast and closes the
 * dialog.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adsandbilling.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDialogActivity extends MyActivity implements BillingManager.BillingUpdatesListener, SkuDetailsResponseListener {

    private BillingManager billingManager;

    private String sku;
    private String toast;
    private SkuDetails skuDetails;
    /**
     * Records a continue press made before the product details arrived, so the purchase flow can
     * start as soon as they do.
     */
    private boolean triedToPurchaseAlready;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_dialog);

        // Shrinks the window to its content so the activity appears as a dialog.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Intent startIntent = getIntent();
        int skuStringRes = startIntent.getIntExtra(
                getString(R.string.extra_purchase_sku_resource), R.string.sku_ads_removed);
        sku = getString(skuStringRes);
        int greetingStringRes = startIntent.getIntExtra(
                getString(R.string.extra_purchase_greeting_resource), R.string.textview_purchase_greeting_ads);
        String greeting = getString(greetingStringRes);
        int explanationStringRes = startIntent.getIntExtra(
                getString(R.string.extra_purchase_explanation_resource), R.string.textview_purchase_explanation_ads);
        String explanation = getString(explanationStringRes);
        int toastStringRes = startIntent.getIntExtra(
                getString(R.string.extra_purchase_toast_resource), R.string.toast_purchase_ads_removed);
        toast = getString(toastStringRes);

        TextView tvGreeting = findViewById(R.id.tv_purchase_greeting);
        tvGreeting.setText(greeting);
        TextView tvExplanation = findViewById(R.id.tv_purchase_explanation);
        tvExplanation.setText(explanation);

        // This activity receives the billing callbacks; the query below starts from
        // onBillingClientSetupFinished.
        billingManager = new BillingManager(this, this);
        setButtonCancelListener();
        setButtonContinueListener();
    }

    private void setButtonContinueListener() {
        View b = findViewById(R.id.b_continue_purchase);
        b.setOnClickListener(v -> {
            triedToPurchaseAlready = true;
            if (skuDetails != null) {
                billingManager.initiatePurchaseFlow(skuDetails);
            }
        });
    }

    private void setButtonCancelListener() {
        View b = findViewById(R.id.b_cancel_purchase);
        b.setOnClickListener(v -> finish());
    }

    private void updatePreference() {
        // Only the two known product ids change a preference; any other id leaves preferences
        // untouched.
        if (sku.equals(getString(R.string.sku_ads_removed))) {
            preferencesManager.setAdsRemoved(true);
        } else if (sku.equals(getString(R.string.sku_paid_preferences))) {
            preferencesManager.setPaidSettingsUnlocked(true);
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        if (billingManager != null) {
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this);
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Purchase purchase = null;
        // Only the first purchase with this dialog's product id is used; with none the dialog
        // stays open.
        for (Purchase p : purchases) {
            if (p.getSku().equals(sku)) {
                purchase = p;
                break;
            }
        }
        if (purchase != null) {
            if (purchase.isAcknowledged()) {
                updatePreference();
                Toast.makeText(PurchaseDialogActivity.this, toast, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // An unacknowledged purchase is acknowledged first, and the preference, toast and
                // finish run in its callback.
                billingManager.acknowledgePurchase(purchase, billingResult -> {
                    updatePreference();
                    Toast.makeText(PurchaseDialogActivity.this, toast, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult,
                                     List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                // A matching entry's price is shown and its details stored in the field for later
                // use.
                if (skuDetails != null && sku.equals(skuDetails.getSku())) {
                    TextView tvPrice = findViewById(R.id.tv_purchase_price);
                    tvPrice.setText(skuDetails.getPrice());
                    this.skuDetails = skuDetails;
                }
            }
            if (triedToPurchaseAlready && billingManager != null) {
                // After the loop this name refers to the field, so the flow uses the stored
                // details from the matching entry.
                billingManager.initiatePurchaseFlow(skuDetails);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after destroy so that the late callbacks, which check it for null, do nothing.
        billingManager.destroy();
        billingManager = null;
    }
}
