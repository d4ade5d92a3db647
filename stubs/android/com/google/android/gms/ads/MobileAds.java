// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): the ad service is not
// rebuilt here, so initialising contacts nothing and reports completion on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // A null listener skips everything here; the SDK still initialises.
        if (listener == null) {
            return;
        }
        InitializationStatus status = new InitializationStatus() {
        };
        StandInAdService.post(() -> listener.onInitializationComplete(status));
    }
}
