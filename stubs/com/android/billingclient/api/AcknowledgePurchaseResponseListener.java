// Stand-in for Google Play Billing 3.x: no store behind it, it answers as for an unpaid user.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
