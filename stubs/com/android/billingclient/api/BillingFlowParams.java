// Stand-in for the Play Billing 1.x library (BillingFlowParams), which Maven Central does not
// serve.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Unlike the library class, which has getSku and getSkuType, this stub stores its fields but
 * offers no getter.
 */
public class BillingFlowParams {
    private final String sku;
    private final String skuType;
    private final ArrayList<String> oldSkus;

    private BillingFlowParams(String sku, String skuType, ArrayList<String> oldSkus) {
        this.sku = sku;
        this.skuType = skuType;
        this.oldSkus = oldSkus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;
        private ArrayList<String> oldSkus;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            this.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType, oldSkus);
        }
    }
}
