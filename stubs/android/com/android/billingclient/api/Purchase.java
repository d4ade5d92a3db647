// Stand-in for Play Billing's Purchase (com.android.billingclient.api): made by the
// BillingClient stand-in only when a test asked for a completed purchase.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;

    Purchase(List<String> products, String purchaseToken, int purchaseState) {
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
