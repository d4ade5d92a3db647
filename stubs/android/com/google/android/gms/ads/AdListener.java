// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): told when a native
// ad fails to load (on the stand-in, only when a test asked for no fill).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
