// Stand-in for the Play Billing 1.x library (BillingClient), which Maven Central does not serve.
// It has no store behind it: nothing is ever paid, and only a test's own call to
// addOwnedPurchase gives it an owned purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    // Purchases the store holds as owned, with the sku type of each at the same index.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Gives the store an owned purchase of the given sku type ("inapp" when null). Only tests call
     * this.
     */
    public static synchronized void addOwnedPurchase(Purchase purchase, String skuType) {
        ownedPurchases.add(purchase);
        ownedTypes.add(skuType != null ? skuType : "inapp");
    }

    // Removes all owned purchases.
    public static synchronized void clearOwnedPurchases() {
        ownedPurchases.clear();
        ownedTypes.clear();
    }

    // Answers on the main thread, as the real client does.
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        // 0 = OK, -2 = FEATURE_NOT_SUPPORTED
        return "subscriptions".equals(feature) ? 0 : -2;
    }

    /**
     * The flow never pays: the user always cancels. Returns -1 (SERVICE_DISCONNECTED) when not
     * ready.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return -1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 1 = USER_CANCELED
                listener.onPurchasesUpdated(1, null);
            }
        });
        return 0;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            // -1 = SERVICE_DISCONNECTED
            return new Purchase.PurchasesResult(-1, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (int i = 0; i < ownedPurchases.size(); i++) {
                if (ownedTypes.get(i).equals(skuType)) {
                    list.add(ownedPurchases.get(i));
                }
            }
        }
        return new Purchase.PurchasesResult(0, list);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
