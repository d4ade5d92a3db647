package com.apps.trudio;

import androidx.annotation.NonNull;

import events.LoadError;
import events.LoadListener;

/**
 * When an ad finishes loading, resets rewardAdState to 0 and refreshes the reward display. Failure
 * and dismissal are ignored.
 */
class LoadCallback extends LoadListener {

    final MainActivity mainActivity;

    LoadCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onLoaded() {
        mainActivity.rewardAdState = 0;
        mainActivity.updateRewardState();
    }

    @Override
    public void onFailed(@NonNull LoadError error) {
    }

    @Override
    public void onDismissed() {
    }
}
