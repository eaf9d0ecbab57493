package com.pridelio.chessboard.adsandbilling;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the calls to the Google Play Billing API
 *
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private BillingClient mBillingClient;

    /**
     * Holds only purchases that passed signature verification. It is cleared only before a
     * successful full query, so results from the purchase flow are appended to what is already
     * here.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     *  The public key shown in the Google Play Developer Console.
    */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * True only after setup returned OK, and false again after a disconnect or destroy(). It
     * decides whether requests run at once or wait for a new connection.
     */
    private boolean mIsServiceConnected;

    /**
     * Listener to the updates that happen when purchases list was updated or the billing client
     * setup was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Create a new BillingManager. It will start an automatic connection to the
     * Google Play Billing library.
     * @param activity The hosting activity.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The billing library requires pending purchases to be enabled before the client is built.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    /**
     * Callback from the billing library when the status or purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // OK with a null list is treated as a cancelled flow. Any other response code is only
        // logged and the listener is not notified.
        boolean isOk = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        if (!isOk || purchases == null) {
            if (isOk) {
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            }
            else {
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            }
        } else {
            handleUpdatedPurchases(purchases);
        }
    }

    private void handleUpdatedPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        // The listener receives the whole accumulated list, not just the new purchases. It is
        // called even if every signature failed and the list did not change.
        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, flowParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * The outcome goes only to the given listener. mPurchases is left unchanged.
     */
    public void acknowledgePurchase(Purchase acknowledgedPurchase, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        Runnable acknowledgeRequest = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(acknowledgedPurchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        };
        executeServiceRequest(acknowledgeRequest);
    }

    /**
     * Clean up the billing manager by ending the connection.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // Ends the connection only while connected and ready. Otherwise the flag keeps its value
        // and nothing happens.
        if (mIsServiceConnected) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mIsServiceConnected = false;
            }
        }
    }

    public void querySkuDetailsAsync(final String type, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                mBillingClient.querySkuDetailsAsync(params.build(), listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Handles the purchase
     * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
     * See {@link Security#verifyPurchase(String, String, String)}
     * </p>
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase is dropped without any notice to the listener if its signature fails or
        // verification throws.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        final int responseCode = result.getResponseCode();
        boolean isOk = (responseCode == BillingClient.BillingResponseCode.OK);
        // The result is discarded if the connection was lost or the manager was destroyed while
        // the query ran.
        if (mIsServiceConnected && isOk) {
            Log.d(TAG, "Query inventory was successful.");

            // Update the purchases inventory with new list of purchases
            mPurchases.clear();
            handleUpdatedPurchases(result.getPurchasesList());
        } else {
            if(!mIsServiceConnected) {
                Log.w(TAG, "BillingManager was destroyed - quitting");
            }
            if(!isOk) {
                Log.w(TAG, "Result code (" + responseCode + ") was bad - quitting");
            }
        }
    }

    /**
     * Query the in-app purchases and deliver the result through the listener
     */
    private void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The result is returned directly, so the elapsed time below is the whole query.
                Purchase.PurchasesResult purchasesResult =
                        mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }
                // Passed on even when the code is not OK, so that onQueryPurchasesFinished logs
                // the failure and leaves mPurchases as it was.
                onQueryPurchasesFinished(purchasesResult);
            }
        };
        executeServiceRequest(queryToExecute);
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Every call registers a new state listener. The runnable runs only when setup returns OK;
        // otherwise the request is silently dropped.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int billingResponse = result.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + billingResponse);

                if (billingResponse == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    executeOnSuccess.run();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next request goes through startServiceConnection and
                // reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request right away if the service is connected, otherwise it starts a
     * connection and runs the request once the setup has succeeded.
     */
    private void executeServiceRequest(Runnable runnable) {
        // Runs synchronously on the calling thread when already connected. Otherwise it runs in
        // the setup callback.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // Any exception during verification counts as an invalid signature.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
