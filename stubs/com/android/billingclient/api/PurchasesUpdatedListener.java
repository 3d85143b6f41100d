// Stand-in for the Play Billing 1.x library (PurchasesUpdatedListener), which Maven Central does
// not serve.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
