// Stand-in for Play Billing's BillingClient (com.android.billingclient.api): no store is reached.
// It connects at once, lists every requested product with stand-in texts and price, and answers
// every purchase unpaid (USER_CANCELED, no purchase). Only a test's own call to
// completeNextPurchaseForTest makes the next purchase flow complete. Listeners run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    private static String testPurchaseToken;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Builder builder) {
        this.purchasesUpdatedListener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next launchBillingFlow completes as purchased, with this purchase token. */
    public static synchronized void completeNextPurchaseForTest(String purchaseToken) {
        testPurchaseToken = purchaseToken;
    }

    private static synchronized String takeTestPurchaseToken() {
        String token = testPurchaseToken;
        testPurchaseToken = null;
        return token;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId()));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String token = takeTestPurchaseToken();
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams product : params.getProductDetailsParamsList()) {
            products.add(product.getProductDetails().getProductId());
        }
        mainHandler.post(() -> {
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (token == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED),
                        null);
                return;
            }
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(new Purchase(products, token, Purchase.PurchaseState.PURCHASED)));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }
}
