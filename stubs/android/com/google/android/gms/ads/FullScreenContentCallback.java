// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads): the
// interstitial and rewarded ad stand-ins call it when shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
