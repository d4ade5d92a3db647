// Part of the Google Mobile Ads stand-in (no such class in the real SDK): the stand-in ad
// service the loaders share. With no network, every load is answered on the main thread: with an
// ad, or, after a test's own call to setNoFillForTest(true), with a "no fill" LoadAdError.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandInAdService {

    private static volatile boolean noFill;

    private StandInAdService() {
    }

    /** Test hook: while set, every ad load fails with a "no fill" error. */
    public static void setNoFillForTest(boolean fail) {
        noFill = fail;
    }

    public static boolean isNoFill() {
        return noFill;
    }

    public static LoadAdError noFillError() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null, new ResponseInfo(null));
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
