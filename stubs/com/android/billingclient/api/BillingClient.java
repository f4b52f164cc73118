// Stand-in for Google Play Billing 3.x: no store behind it, it answers as for an unpaid user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the stand-in store. Setup always succeeds; products and purchases are whatever test
 * code has put into PRODUCTS and PURCHASES (main code never fills them). Listeners are called
 * at once, on the calling thread.
 */
public class BillingClient {

    /** Products the store knows. Empty unless a test fills it. */
    public static final List<SkuDetails> PRODUCTS = new ArrayList<>();
    /** Purchases the store holds. Empty unless a test fills it. */
    public static final List<Purchase> PURCHASES = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Setup always reports OK. */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    /** Answers the requested products found in PRODUCTS (none by default). */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails details : PRODUCTS) {
            if (params.mSkusList.contains(details.getSku())) {
                list.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /** Answers OK with the purchases in PURCHASES (none by default). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(PURCHASES));
    }

    /** Nothing can be bought here: the flow ends in onPurchasesUpdated with ITEM_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        mListener.onPurchasesUpdated(result, null);
        return result;
    }

    /** Marks the held purchase with this token as acknowledged and answers OK. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                purchase.mAcknowledged = true;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
