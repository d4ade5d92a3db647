// Stand-in for Play Billing's Purchase (com.android.billingclient.api): made by the
// BillingClient stand-in only when a test asked for a completed purchase.
package com.android.billingclient.api;

public class Purchase {

    private final String purchaseToken;
    private final int purchaseState;

    Purchase(String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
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
