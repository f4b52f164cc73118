// Stand-in for Google Play Billing 3.x: no store behind it, it answers as for an unpaid user.
package com.android.billingclient.api;

/**
 * The product to buy in BillingClient.launchBillingFlow.
 */
public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
