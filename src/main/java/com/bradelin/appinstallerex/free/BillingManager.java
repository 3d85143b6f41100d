/*
 * Wraps a Play Billing client for one activity. The constructor builds the client with this object
 * as its purchase listener and starts a connection; when setup succeeds it tells the
 * PurchaseListener and queries existing purchases. Public actions go through runWhenReady, which
 * runs them at once while connected, or else reconnects and runs them only after that setup
 * succeeds. Purchases from queries and from the purchase flow both pass through
 * onPurchasesUpdated. There each purchase is kept only if its signature checks against the decoded
 * public key, and the kept list goes to the listener. The connection callbacks write the ready
 * flag and responseCode.
 */
package com.bradelin.appinstallerex.free;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    // The key is de-obfuscated with the name of the app's package
    private static final String publicKey =
            XorDecoder.decode("LiYkbC0YLicmFwoDCQ8ANFxZUTIxOCs1NSAjLyQjXTljLzsnIAgmbSUjKigJBTcDWFYcBBZECzQUDlkpPCcvB1BKLU5FLQYMGwo6XQAoVioKMicdLw9eKwtbVTUHCxgkDUoHXjAhVABrFBgfFA04WVEEJiU1PC0rOVMOMhFjUgA3GxRHOxdcHiImTg52VSVQCwtGVBQxLl8ISFgmNQpfRBMFBzYaAygYXxAqXx8qNiFBKhYzABsbQlwXPRAAJhUlAw8YR1BCBSoDWlgnJFENRyhFEy1iIBwNNwpYQyE8PioVPSo+O10vNioZEyU6HxoiLSodDgAlCUF3DwE3Ghk8fU8zWwoxNlhLAFYoQjEFLionXA8wICYBOCI8DjtDUDYCAlcZXSABWVw8OjgdUysLQA1hUDIkPzc4AFZfA05FXEFcVx0SVFY3XRxFOwNWIA0dECwcEABEUxI8E19BX1ghDioGIChPBzEzDFcFdD00DAUFXwczWCA7SyhGUUIiXR4bIDAlKCQjJDo=",
                    BillingManager.class.getPackage().getName());

    private final Activity activity;
    private com.android.billingclient.api.BillingClient billingClient;
    private final PurchaseListener listener;
    /**
     * Verified purchases handed to the listener; handleQueryResult clears it before a query result
     * is added, while purchase-flow updates append to whatever is already here.
     */
    private final List<com.android.billingclient.api.Purchase> purchases = new ArrayList<>();

    /**
     * Last code from onBillingSetupFinished; stays -1 until any setup attempt finishes.
     */
    private int responseCode = -1;
    /**
     * Set true on a setup response of 0 and false on a disconnect; runWhenReady reads it to decide
     * whether to reconnect before running work.
     */
    private boolean ready;

    /**
     * The connection starts inside the constructor, so the listener must already accept callbacks;
     * onSetupFinished comes only if setup returns 0.
     */
    public BillingManager(Activity activity, PurchaseListener listener) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;

        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(activity);

        builder.setListener(this);
        billingClient = builder.build();

        Log.d(TAG, "Starting setup.");

        // Start setup; the runnable runs once the client reports a successful setup.
        startSetup(new Runnable() {
            @Override
            public void run() {
                // onSetupFinished is called before the purchase query, so the listener hears of
                // setup before any onPurchasesLoaded that the query causes.
                listener.onSetupFinished();
                // Setup successful. Query inventory
                Log.d(TAG, "Setup successful. Querying inventory.");

                queryPurchases2();
            }
        });
    }

    /**
     * Reads the client's in-app purchases and, where the device supports them, subscriptions,
     * merges them into the in-app list and passes it to handleQueryResult; if not connected it
     * reconnects first.
     */
    public void queryPurchases2() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (billingClient == null) {
                    Log.w(TAG, "Billing client was null - quitting");
                    return;
                }

                long time = System.currentTimeMillis();
                // The call returns its result directly, so the time logged just below is the time
                // spent inside this query.
                com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported2()) {
                    com.android.billingclient.api.Purchase.PurchasesResult subscriptionResult =
                            billingClient.queryPurchases("subs");
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    if (subscriptionResult.getPurchasesList() != null) {
                        Log.i(TAG, "Querying subscriptions result code: "
                                + subscriptionResult.getResponseCode()
                                + " res: " + subscriptionResult.getPurchasesList().size());

                    }

                    // Subscriptions are merged only on a 0 response and when both lists exist; on
                    // error the in-app result is still passed on alone.
                    if (subscriptionResult.getResponseCode() == 0) {
                        if (subscriptionResult.getPurchasesList() != null && purchasesResult.getPurchasesList() != null) {
                            purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                        }
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == 0) {
                    // Skip subscription purchases query as they are not supported
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    // Reached when subscriptions are unsupported and the in-app query failed;
                    // handleQueryResult then drops the result because its code is not 0.
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }
                handleQueryResult(purchasesResult);
            }
        });
    }

    /**
     * The connection is ended and the client dropped only when it reports ready; a client that is
     * still connecting is left in place.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Response 0 with a list verifies each purchase and reports the whole kept list, including
     * purchases kept earlier; 1 means the user cancelled; any other code, or 0 with a null list,
     * is only logged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> list) {
        if (responseCode == 0 && list != null) {
            for (com.android.billingclient.api.Purchase purchase : list) {
                handlePurchase(purchase);
            }
            listener.onPurchasesLoaded(purchases);
        } else if (responseCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    /**
     * When not ready, a fresh connection is started and the task runs only if that setup returns
     * 0; on any other response the task is never run.
     */
    private void runWhenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            startSetup(runnable);
        }
    }

    /**
     * Throws if the key still holds placeholder text; an IOException during verification counts as
     * a failed check instead of propagating.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            return SignatureVerifier.verifyPurchase(publicKey, purchaseData, signature);
        } catch(IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Launches the flow with no old SKUs to replace; objectId is passed through unchanged.
     */
    public void launchPurchase(String appSku, String objectId) {
        launchPurchaseFlow(appSku, null, objectId);
    }

    /**
     * objectId goes to setType, so it selects the product type; a null oldSkus means nothing is
     * being replaced.
     */
    public void launchPurchaseFlow(final String sku, final ArrayList<String> oldSkus, final String objectId) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                com.android.billingclient.api.BillingFlowParams.Builder paramsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
                paramsBuilder.setSku(sku);
                paramsBuilder.setType(objectId);
                paramsBuilder.setOldSkus(oldSkus);

                com.android.billingclient.api.BillingFlowParams params = paramsBuilder.build();
                // The outcome of the flow arrives later through onPurchasesUpdated, not as a
                // return value here.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    // Adds the purchase to the list when its signature verifies
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        // There is no duplicate check, so the same purchase reported twice without a clear in
        // between is stored twice.
        purchases.add(purchase);
    }

    /**
     * onSetupFinished fires only for the setup started by the constructor; onPurchasesLoaded
     * receives the manager's own verified list.
     */
    public interface PurchaseListener {
        void onSetupFinished();
        void onPurchasesLoaded(List<com.android.billingclient.api.Purchase> purchases);
    }

    // Handle a result from querying of purchases and report an updated list to the listener
    private void handleQueryResult(com.android.billingclient.api.Purchase.PurchasesResult result) {
        // A null client means destroy has run; in either case the current purchase list is left
        // untouched and the listener hears nothing.
        if (billingClient == null || result.getResponseCode() != 0) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() +
                    ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");
        // Rebuild the purchases list from the query result
        purchases.clear();
        // Reuses the update path with code 0 so query results get the same signature check and
        // listener call; a null list falls to the logging branch.
        onPurchasesUpdated(0, result.getPurchasesList());
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported2() {
        // Any code other than 0 counts as unsupported, and this reads billingClient directly, so
        // it needs a client that destroy has not cleared.
        int responseCode = billingClient.isFeatureSupported("subscriptions");
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Each call registers a new state listener; ready is set before onSuccess runs, so
     * runWhenReady calls made from onSuccess run at once instead of reconnecting again.
     */
    public void startSetup(final Runnable onSuccess) {
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponse) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponse);

                if (billingResponse == 0) {
                    ready = true;

                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                // Stored after onSuccess runs, so getResponseCode called from inside onSuccess
                // still returns the previous value, -1 on the first setup.
                responseCode = billingResponse;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; the next runWhenReady call starts a new
                // connection.
                ready = false;
            }
        });
    }

}
