/*
 * Binds the player screen's widgets from a root view, forwards clicks and seek-bar releases to a
 * PlayerListener, and offers update methods the host calls to refresh progress, chapter details,
 * play/pause icons and buffering state. Progress has two modes, chosen by comparing the static
 * NovelConfig.playbackState with NovelConfig.chunkPlaybackState. In time mode the seek bar is a
 * 0–100 percentage of chapterPlayer's position. In chunk mode its max is the chunk total and its
 * progress is the current chunk index. The constructor fills every view field before it attaches
 * any handler, and it writes the version label last.
 */
package app.player.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import timber.log.Timber;

import com.apps.trudio.R;
import com.squareup.picasso.Picasso;

import app.util.ApiHelper;
import app.util.NovelConfig;

import com.squareup.picasso.Callback;

/**
 * Holds no playback state of its own: progress, mode and offline status are read from NovelConfig
 * statics on each update call.
 */
public class PlayerControls {

  private final View rootView;
  /**
   * Receives every user action. The click handlers and the seek listener call it without a null
   * check, so they need a non-null listener; only requestAd guards against null.
   */
  private final PlayerListener listener;

  /**
   * Target of the chapter image loaded by Picasso in updateChapterInfo.
   */
  public ImageView slideOneImage;

  public ImageView bookCoverImage, jumpChapterButton, dictionaryButton, stopTimerButton, serverButton, bottomPlayButton,
    backgroundMusicButton, websocketButton, ttsConfigButton, backwardButton, forwardButton, speedButton, voiceButton,
    playButton, watchAdButton, volumeButton, likeButton, favoriteButton, shareButton;

  /**
   * Its range depends on the mode: max 100 (a percentage) in time mode, or max equal to the chunk
   * total in chunk mode.
   */
  public AppCompatSeekBar seekBar;

  public TextView progressStatusText,songCountText, totalTimeText, songNameFullText, artistNameFullText,
    playSongNameSlideText, songArtistNameSlideText, artistSmallText, songNameSmallText, timeProgressText, dictionaryBadgeText;

  public RelativeLayout loadingLayout, topViewOneLayout, slidingPanelChildLayout, slidePanelTopOneLayout, slidePanelTopTwoLayout;

  public ProgressBar progressBar;

  public final View contentView;
  public View likeBackgroundView;

  public PlayerControls(View root, View content, PlayerListener listener) {
    this.rootView = root;
    this.contentView = content;
    this.listener = listener;

    // bindViews must run first, because bindClickListeners dereferences the fields it sets. An id
    // missing from the layout leaves its field null, and the later setOnClickListener call then
    // throws NullPointerException.
    bindViews();
    bindClickListeners();
    try {
      // Reads this app's own package info, so the badge shows "v" plus versionName; for example,
      // versionName "2.1" gives "v2.1".
      PackageInfo pInfo = root.getContext().getPackageManager().getPackageInfo(root.getContext().getPackageName(), 0);
      if (dictionaryBadgeText != null)dictionaryBadgeText.setText("v" + pInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // If the package lookup fails, the badge is hidden rather than left with its layout text.
      if (dictionaryBadgeText != null)dictionaryBadgeText.setVisibility(View.GONE);
    }
  }

  /**
   * Every lookup searches rootView only, so all these ids must exist somewhere under the root
   * passed to the constructor.
   */
  private void bindViews() {
    loadingLayout = rootView.findViewById(R.id.rl_loading);
    topViewOneLayout = rootView.findViewById(R.id.rl_topviewone);
    slidingPanelChildLayout = rootView.findViewById(R.id.include_sliding_panel_childtwo);

    slideOneImage = rootView.findViewById(R.id.img_bottom_slideone);

    dictionaryButton = rootView.findViewById(R.id.imageView_btn_dictionary);
    dictionaryBadgeText = rootView.findViewById(R.id.imageView_btn_dictionary_badge);
    totalTimeText = rootView.findViewById(R.id.textView_time_total);
    songNameFullText = rootView.findViewById(R.id.textView_songname_full);
    artistNameFullText = rootView.findViewById(R.id.textView_artistname_full);
    songCountText = rootView.findViewById(R.id.textView_song_count);
    backwardButton = rootView.findViewById(R.id.btn_backward);
    forwardButton = rootView.findViewById(R.id.btn_forward);
    speedButton = rootView.findViewById(R.id.btn_speed);
    progressStatusText = rootView.findViewById(R.id.txt_progress_bar_status);
    progressBar = rootView.findViewById(R.id.websocket_progress_bar);
    voiceButton = rootView.findViewById(R.id.btn_voice);
    playButton = rootView.findViewById(R.id.btn_play);
    watchAdButton = rootView.findViewById(R.id.imageView_watch_ad);
    volumeButton = rootView.findViewById(R.id.imageView_volume);
    likeButton = rootView.findViewById(R.id.ivLike);
    likeBackgroundView = rootView.findViewById(R.id.vBgLike);
    seekBar = rootView.findViewById(R.id.audio_progress_control);
    jumpChapterButton = rootView.findViewById(R.id.btn_jumpChapterIndex);
    stopTimerButton = rootView.findViewById(R.id.btn_stopTimer);
    serverButton = rootView.findViewById(R.id.btn_server);
    backgroundMusicButton = rootView.findViewById(R.id.btn_backgroundMusic);
    websocketButton = rootView.findViewById(R.id.btn_connectWebsocket);

    bottomPlayButton = rootView.findViewById(R.id.bottombar_play);
    favoriteButton = rootView.findViewById(R.id.bottombar_img_Favorite);
    shareButton = rootView.findViewById(R.id.bottombar_shareicon);

    ttsConfigButton = rootView.findViewById(R.id.imageView_btn_tts_config);
    bookCoverImage = rootView.findViewById(R.id.imageView_bookCover);
    artistSmallText = rootView.findViewById(R.id.txt_artist_small);
    songNameSmallText = rootView.findViewById(R.id.txt_songname_small);
    playSongNameSlideText = rootView.findViewById(R.id.txt_playesongname_slidetoptwo);
    songArtistNameSlideText = rootView.findViewById(R.id.txt_songartistname_slidetoptwo);
    slidePanelTopOneLayout = rootView.findViewById(R.id.slidepanelchildtwo_topviewone);
    slidePanelTopTwoLayout = rootView.findViewById(R.id.slidepanelchildtwo_topviewtwo);
    timeProgressText = rootView.findViewById(R.id.textView_time_progress);
  }

  private void bindClickListeners() {
    voiceButton.setOnClickListener(this::onVoiceClick);
    backwardButton.setOnClickListener(this::onBackwardClick);
    forwardButton.setOnClickListener(this::onForwardClick);
    speedButton.setOnClickListener(this::onSpeedClick);
    favoriteButton.setOnClickListener(this::onFavoriteClick);
    shareButton.setOnClickListener(this::onShareClick);
    playButton.setOnClickListener(this::onPlayClick);
    bottomPlayButton.setOnClickListener(this::onBottomPlayClick);
    watchAdButton.setOnClickListener(this::onWatchAdClick);
    volumeButton.setOnClickListener(this::onVolumeClick);
    dictionaryButton.setOnClickListener(this::onDictionaryClick);
    ttsConfigButton.setOnClickListener(this::onTtsClick);
    jumpChapterButton.setOnClickListener(this::onJumpChapterClick);
    backgroundMusicButton.setOnClickListener(this::onBgMusicClick);
    websocketButton.setOnClickListener(this::onWebsocketClick);
    stopTimerButton.setOnClickListener(this::onStopTimerClick);
    serverButton.setOnClickListener(this::onServerClick);
    slidePanelTopOneLayout.setOnClickListener(this::onSlideTopOneClick);
    slidePanelTopTwoLayout.setOnClickListener(this::onSlideTopTwoClick);

    // Only the release of a drag is reported, so intermediate positions never reach the listener.
    // The value sent is the raw progress, which is a percentage in time mode and a chunk index in
    // chunk mode.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        Timber.d("UI Interaction: onSeekbarStopTracking -> progress: %d", seekBar.getProgress());
        listener.seekTo(seekBar.getProgress());
      }
    });
  }

  /**
   * Each handler maps one widget to one listener call; the full-size play button and the
   * bottom-bar play button both map to togglePlay.
   */
  private void onVoiceClick(View v) { listener.toggleVoice(); }
  private void onBackwardClick(View v) { listener.skipBackward(); }
  private void onForwardClick(View v) { listener.skipForward(); }
  private void onSpeedClick(View v) { listener.toggleSpeed(); }
  private void onFavoriteClick(View v) { listener.toggleFavorite(); }
  private void onShareClick(View v) { listener.share(); }
  private void onPlayClick(View v) { listener.togglePlay(); }
  private void onBottomPlayClick(View v) { listener.togglePlay(); }
  private void onWatchAdClick(View v) { listener.showAd(); }
  private void onVolumeClick(View v) { listener.toggleVolume(); }
  private void onDictionaryClick(View v) { listener.openDictionary(); }
  private void onTtsClick(View v) { listener.openTtsConfig(); }
  private void onJumpChapterClick(View v) { listener.jumpChapterIndex(); }
  private void onBgMusicClick(View v) { listener.toggleBackgroundMusic(); }
  private void onWebsocketClick(View v) { listener.toggleWebsocket(); }
  private void onStopTimerClick(View v) { listener.stopTimer(); }
  private void onServerClick(View v) { listener.toggleServer(); }
  private void onSlideTopOneClick(View v) { listener.expandSlidingPanel(); }
  private void onSlideTopTwoClick(View v) { listener.collapseSlidingPanel(); }

  /**
   * Does nothing unless playback is active, a chapterPlayer exists and the mode is not
   * chunk-based; chunk progress arrives through updateCurrentChunk instead. Resetting max to 100
   * on every call undoes any chunk total left from chunk mode.
   */
  public void updatePlaybackProgress(boolean isPlaying) {
    if (isPlaying && NovelConfig.chapterPlayer != null) {
      if (NovelConfig.playbackState != NovelConfig.chunkPlaybackState) {
        seekBar.setMax(100);
        long duration = NovelConfig.chapterPlayer.getDuration();
        // A negative duration is treated as unknown. The bar then shows position relative to the
        // buffered position, and the total-time text keeps its previous value.
        if (duration < 0) {
          seekBar.setProgress(ApiHelper.percent(NovelConfig.chapterPlayer.getCurrentPosition(), NovelConfig.chapterPlayer.getBufferedPosition()));
          timeProgressText.setText(ApiHelper.formatDuration(NovelConfig.chapterPlayer.getCurrentPosition()));
        } else {
          seekBar.setProgress(ApiHelper.percent(NovelConfig.chapterPlayer.getCurrentPosition(), duration));
          timeProgressText.setText(ApiHelper.formatDuration(NovelConfig.chapterPlayer.getCurrentPosition()));
          totalTimeText.setText(ApiHelper.formatDuration(duration));
        }
        // The buffered percentage is on the same 0–100 scale as the max set above, so it lines up
        // with the primary progress.
        seekBar.setSecondaryProgress(NovelConfig.chapterPlayer.getBufferedPercentage());
      }
    }
  }

  /**
   * Bundle.getInt returns 0 for a missing "currentChunk" key, so a bundle without the key resets
   * the bar to the start.
   */
  public void updateCurrentChunk(Bundle bundle) {
    int current = bundle.getInt("currentChunk");
    // SeekBar clamps progress to its current max. updateTotalChunks therefore needs to run first,
    // or a chunk index above the old max (for example 100 from time mode) is cut off.
    seekBar.setProgress(current);
    // Re-enables a bar disabled by updateBufferingState, since chunk updates mean playback has
    // moved on.
    if (!seekBar.isEnabled()) seekBar.setEnabled(true);
    // The counter is zero-padded to three digits: 7 becomes "007", while 1234 stays "1234".
    timeProgressText.setText(String.format("%03d", current));
  }

  public void updateTotalChunks(Bundle bundle) {
    int total = bundle.getInt("totalChunk");
    seekBar.setMax(total);
    // Uses the same three-digit padding as the current-chunk counter, so 45 chunks show as "045".
    totalTimeText.setText(String.format("%03d", total));
  }

  /**
   * Unlike the click handlers, this path tolerates a null listener.
   */
  public void requestAd() {
    if (listener != null) {
      listener.showAd();
    }
  }

  /**
   * Starts from fully transparent and fades to opaque over 1000 ms. The view is found by id, so
   * this runs only if it exists in the layout.
   */
  public void fadeInView() {
    if (watchAdButton != null) {
      watchAdButton.setAlpha(0f);
      watchAdButton.animate()
        .alpha(1.0f)
        .setDuration(1000)
        .start();
    }
  }

  /**
   * Resets every text tied to the chapter for a new chapter. In time mode the seek bar position is
   * not reset here; the next updatePlaybackProgress call overwrites it.
   */
  public void updateChapterInfo(String songName,String artistName,int chapterNumber, int chapterCount,String totalTime,String songImage,String member) {
    Timber.d("UI Update: changeChapterName_resetProgressUI -> Song: %s, Novel: %s", songName, artistName);
    artistSmallText.setText(artistName);
    songNameSmallText.setText(songName);
    // Chunk-based playback shows a chunk counter instead of a time
    if (NovelConfig.playbackState == NovelConfig.chunkPlaybackState) {
      timeProgressText.setText("000");
      seekBar.setProgress(0);
    } else {
      timeProgressText.setText("00:00");
    }
    totalTimeText.setText(totalTime);
    artistNameFullText.setText(artistName);
    songNameFullText.setText(songName);
    // For chapter 3 of 40 the text is "3/40". The offline suffix is appended whenever any offline
    // chapter is recorded, not only when this one is offline.
    String countText = chapterNumber + "/" + chapterCount;
    if (!NovelConfig.offlineChapters.isEmpty()) countText += " (" + rootView.getContext().getString(R.string.ch_ng_offline) + ")";
    songCountText.setText(countText);
    playSongNameSlideText.setText(songName);
    songArtistNameSlideText.setText(artistName);
    // songImage must be non-null because isEmpty is called on it. An empty string skips loading,
    // so the image view keeps the previous chapter's picture.
    if (!songImage.isEmpty()) {
      Picasso.get().load(songImage).into(slideOneImage, new Callback() {
        @Override public void onSuccess() {}
        // A failed load is only logged, and the view keeps whatever it showed before.
        @Override public void onError(Exception e) {
          Log.e("Picasso", "Error loading image: " + songImage, e);
        }
      });
    }
  }

  /**
   * Keeps both play buttons on the same icon. The Boolean argument is unboxed, so passing null
   * throws NullPointerException.
   */
  public void updatePlayPauseIcon(Boolean isPlaying) {
    Timber.d("UI Update: changePlayPauseIcon -> isPlay: %s", isPlaying);
    if (!isPlaying) {
      playButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_play, null));
      bottomPlayButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_play, null));
    } else {
      playButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_pause, null));
      bottomPlayButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_pause, null));
    }
  }

  public void updateBufferingState(Boolean isBuffering) {
    Timber.d("UI Update: isBuffering -> %s", isBuffering);
    // Like updatePlayPauseIcon, this unboxes its Boolean, so null throws. While buffering, the
    // seek bar and bottom play button are disabled and the main play button is hidden behind the
    // loading layout.
    if (isBuffering) {
      loadingLayout.setVisibility(View.VISIBLE);
      bottomPlayButton.setEnabled(false);
      seekBar.setEnabled(false);
      playButton.setVisibility(View.INVISIBLE);
    } else {
      loadingLayout.setVisibility(View.INVISIBLE);
      playButton.setVisibility(View.VISIBLE);
      // Leaving the buffering state always shows the pause icon on both buttons without consulting
      // the player. A later updatePlayPauseIcon call is needed if playback is actually paused.
      playButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_pause, null));
      bottomPlayButton.setImageDrawable(ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.selector_pause, null));
      bottomPlayButton.setEnabled(true);
      seekBar.setEnabled(true);
    }
  }

  /**
   * Implemented by the host screen to perform the actions. seekTo receives the raw seek-bar
   * progress, which the implementer must read as a percentage or a chunk index according to
   * NovelConfig.playbackState.
   */
  public interface PlayerListener {
    void toggleVoice();
    void skipBackward();
    void skipForward();
    void toggleSpeed();
    void toggleFavorite();
    void share();
    void togglePlay();
    void showAd();
    void toggleVolume();
    void openDictionary();
    void openTtsConfig();
    void jumpChapterIndex();
    void toggleBackgroundMusic();
    void toggleWebsocket();
    void stopTimer();
    void toggleServer();
    void expandSlidingPanel();
    void collapseSlidingPanel();
    void seekTo(int progress);
  }
}
