// Stand-in for the Play Billing 1.x library (BillingClientStateListener), which Maven Central
// does not serve.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
