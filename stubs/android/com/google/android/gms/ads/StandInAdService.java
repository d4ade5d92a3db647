// Part of the Google Mobile Ads stand-in (no such class in the real SDK): the stand-in ad
// service the loaders share. With no network, every load is answered with an ad on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandInAdService {

    private StandInAdService() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
