package com.apps.trudio;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * When the rewarded ad is dismissed, sets rewardedAdMode back to 0 and loads the next ad in the
 * background. A failure to show and the ad being shown are ignored.
 */
class LoadCallback extends FullScreenContentCallback {

    final MainActivity mainActivity;

    LoadCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        mainActivity.rewardedAdMode = 0;
        mainActivity.loadRewardedAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
    }

    @Override
    public void onAdShowedFullScreenContent() {
    }
}
