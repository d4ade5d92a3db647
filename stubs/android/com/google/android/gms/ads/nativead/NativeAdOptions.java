// Stand-in for Google Mobile Ads' NativeAdOptions and NativeAdOptions.Builder
// (com.google.android.gms.ads.nativead): the app builds the default options only.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
