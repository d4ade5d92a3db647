package com.apps.trudio;

import androidx.annotation.NonNull;

import events.StateInfo;
import events.StateListener;

/**
 * On any state change, clears the selected item in the chapter adapter if that adapter exists.
 */
class StateCallback extends StateListener {

    final MainActivity mainActivity;

    StateCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onStateChanged(@NonNull StateInfo playbackState) {
        if (mainActivity.chapterAdapter != null) {
            mainActivity.chapterAdapter.setSelectedItem(null);
        }
    }
}
