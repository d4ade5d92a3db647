// Stand-in for Play Billing's BillingResult (com.android.billingclient.api): the response code
// of a BillingClient stand-in call.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
