package ads;

import android.os.Bundle;

import app.download.MainViewModel;
import app.player.ui.PlayerControls;

/**
 * Takes the ad bundles that PlayerService sends under result code 1017, and the
 * "finish_watch_ads" bundle MainActivity makes after an ad or the captcha: "message" (the
 * server's command or error), "trunk" (chunks loaded) and "totalTrunk" (chunks in the chapter).
 * It drives the player sheet and the reward count kept by MainActivity.
 */
public class AdEventHandler {

    /**
     * Implemented by MainActivity, which keeps the reward count and reloads the account's credits.
     */
    public interface Callback {
        void refreshCredits();

        int getRewardCount();

        void setRewardCount(int count);

        int getMaxReward();
    }

    private final PlayerControls playerControls;
    private final MainViewModel viewModel;
    private final Callback callback;

    public AdEventHandler(PlayerControls playerControls, MainViewModel viewModel, Callback callback) {
        this.playerControls = playerControls;
        this.viewModel = viewModel;
        this.callback = callback;
    }

    /**
     * Missing keys read as an empty message and zero chunks. An empty message leaves the status
     * text as it was, and totalTrunk 0 leaves the bar alone, which also keeps the division below
     * from dividing by zero.
     */
    public void handleEvent(Bundle data) {
        String message = data.getString("message", "");
        int trunk = data.getInt("trunk", 0);
        int totalTrunk = data.getInt("totalTrunk", 0);
        switch (message) {
            case "authen_fail_watch_ads":
                // The server sends no more audio until an ad is watched. The prompt is offered
                // only while fewer than getMaxReward() rewards are counted.
                viewModel.updateIsPlaying(false);
                if (callback.getRewardCount() < callback.getMaxReward()) {
                    playerControls.requestAd();
                }
                break;
            case "finish_watch_ads":
                // The new credits come with the app config. While a reward is counted, its reply
                // reconnects the websocket and the user info reply restarts playback.
                callback.setRewardCount(callback.getRewardCount() + 1);
                callback.refreshCredits();
                // Returns early so "finish_watch_ads" never reaches the status text or the bar.
                return;
            case "authen_success":
                // The server accepted the connection, so the counted rewards are used up.
                callback.setRewardCount(0);
                break;
            default:
                break;
        }
        if (!message.isEmpty() && playerControls.progressStatusText != null) {
            playerControls.progressStatusText.setText(message);
        }
        if (totalTrunk > 0 && playerControls.progressBar != null) {
            // Integer percent, multiplied first: 3 of 8 chunks gives 300 / 8 = 37, where 3 / 8 *
            // 100 would give 0.
            playerControls.progressBar.setProgress(trunk * 100 / totalTrunk);
        }
    }
}
