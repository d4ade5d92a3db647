package com.apps.trudio;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Ad listener of the native ad loader: when no native ad loads, clears the native ad in the
 * chapter adapter if that adapter exists.
 */
class StateCallback extends AdListener {

    final MainActivity mainActivity;

    StateCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        if (mainActivity.chapterAdapter != null) {
            mainActivity.chapterAdapter.setNativeAd(null);
        }
    }
}
