// Stand-in for Google Play Billing 3.x: no store behind it, it answers as for an unpaid user.
package com.android.billingclient.api;

/**
 * Result code of a stand-in store call (a BillingClient.BillingResponseCode).
 */
public class BillingResult {

    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
