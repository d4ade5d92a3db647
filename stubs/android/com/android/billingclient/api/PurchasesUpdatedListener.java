// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api): receives
// the outcome of a BillingClient stand-in purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
