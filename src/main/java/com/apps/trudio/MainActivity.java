/*
 * Runs the main screen of a novel audio player: a drawer menu that swaps fragments, a bottom sheet
 * with player controls and a chapter-text reader, a slide-up captcha panel, and the dialogs for
 * ads, TTS settings, the dictionary, speed, volume and reader style. Playback runs in
 * PlayerService: user actions and audio-focus changes become intents sent through
 * startPlayerService, each carrying playerResultReceiver, and the service reports back through
 * numbered result codes that update the controls, the reader and the view model. Shared playback
 * state sits in static NovelConfig fields (chapter cursor and index, server, voice, speeds,
 * players), while LiveData in MainViewModel drives the favourite icon, play state, loudness and
 * account events. onCreate must create the store, controls, view model and audio focus manager
 * before restorePlayerState runs, because most later methods use them without a null check.
 */
package com.apps.trudio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapters.TabPagerAdapter;
import ads.AdEventHandler;
import app.download.Event;
import app.download.MainViewModel;
import app.model.BookDetail;
import app.model.ContentRequest;
import app.model.NovelItem;
import app.model.LabeledFlag;
import app.novel.ui.NovelTabFragment;
import app.novel.ui.SettingsFragment;
import app.player.ui.PlayerControls;
import app.util.ApiHelper;
import app.util.CursorMapper;
import app.util.LoadingDialog;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.OnBackPressedCallback;

import com.google.android.exoplayer2.util.Util;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.io.IOException;
import java.io.Serializable;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import slideup.SlideUp;
import slideup.SlideUpBuilder;

import timber.log.Timber;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadService;

/**
 * Implements the player-control, audio-focus and ad-event callbacks itself, so PlayerControls,
 * AudioFocusManager and AdEventHandler call straight back into the methods of this activity rather
 * than into separate listener objects.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        PlayerControls.PlayerListener, AudioFocusManager.AudioFocusCallback, AdEventHandler.Callback {
    /**
     * Static, so every instance shares it. Set in onStart and onResume, cleared in onStop and
     * onDestroy, and read through getForegroundState to decide whether the service may be started,
     * whether prompts may appear and whether the playback poll keeps running.
     */
    static boolean foreground;

    private TextView loudnessLabel;
    private ImageButton fullscreenButton;
    private ImageButton fullscreenActionsButton;
    FragmentManager fragmentManager;
    private View playerControls;
    private RecyclerView chapterList;
    /**
     * Adapter of the reader list. Paragraphs, text colour, text size and the native ad are pushed
     * into it; most callers check it for null, since it only exists once onCreate has built the
     * reader.
     */
    TabPagerAdapter.ChapterContentAdapter chapterAdapter;
    private NativeAd nativeAd;
    BottomSheetBehavior bottomSheet;
    CoordinatorLayout coordinatorLayout;
    AudioManager audioManager;
    RewardedAd mRewardedAd;
    InterstitialAd mInterstitialAd;
    /**
     * Wall-clock time of the last interstitial shown. showInterstitialAd shows a new one only when
     * at least 900000 ms (15 minutes) have passed since this value.
     */
    private long lastAdShownTime;
    AdView mAdView;
    /**
     * The running auto-scroll loop, or null when none runs. Kept in a field so cancelAutoScroll
     * can remove exactly this runnable from mainHandler.
     */
    private Runnable autoScrollTask;
    private TextView serverBadge;
    private View collapsedTopView;
    SlideUp slidePanel;
    private View expandedTopView;
    private ViewStub webViewStub;
    /**
     * Reloads the dictionary rule list. openDictionary builds it, and it runs again after each
     * add, update, paste or delete, so it stays null until that dialog has been opened once.
     */
    private Runnable ruleRefreshTask;
    /**
     * Inflated from webViewStub the first time the slide panel becomes visible, and reused after
     * that; it stays null if inflation throws.
     */
    private WebView captchaWebView;
    /**
     * Assigned each time openDictionary inflates its dialog and read by saveRule, so saveRule
     * works only after that dialog has been built.
     */
    private CheckBox caseInsensitiveBox;
    ApiHelper networkHelper;
    View bottomSheetView;
    ArrayList pendingList;
    private TextView voiceBadgeTextView;
    Bundle mFirebaseAnalyticsBundle;
    private TextView speedBadgeTextView;
    LoadingDialog adLoadingDialog;
    /**
     * Engine used only by the TTS settings dialog. Created by initTts or by an engine switch, and
     * stopped, shut down and set to null when the dialog is dismissed, which is why each use
     * checks it for null.
     */
    private TextToSpeech settingsTts;
    private NavigationView navigationView;
    /**
     * Name of the engine settingsTts is bound to. The engine spinner compares the chosen engine
     * with it, so picking the engine already loaded does not rebuild the TextToSpeech instance.
     */
    private String ttsEngineName;
    private ViewStub navViewStub;
    private TextView vipDownloadText;
    private TextView vipRequestText;
    private TextView vipVoiceRequestText;
    private TextView vipRemoveAdsText;
    private TextView appNameInfoText;
    private NovelDatabaseHelper novelStore;
    private PlayerControls playerBar;
    private TextView diemDanhTimeText;
    private TextView speedDetailText;
    /**
     * The speed or volume dialog currently built. Both dialog methods return early while it is
     * showing, so only one of them is on screen at a time.
     */
    public Dialog activeDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActivityResultLauncher<Intent> filePicker;
    private AudioFocusManager audioFocusManager;
    private AdEventHandler adHandler;
    private MainViewModel viewModel;
    private View loudnessContainer;

    /**
     * Read and written by the ad handler through getRewardCount and setRewardCount. While it is
     * above zero, a reconnect event reconnects the web socket and a checked-in account restarts
     * playback in refreshUserViews.
     */
    Integer rewardCount = 0;
    Integer maxReward = 5;
    /**
     * Reset to 0 in onResume. showRewardedAdPrompt reloads the app config only when it is 0 and
     * then raises it, so the reload happens at most once per resume.
     */
    Integer downloadPromptCount = 0;
    /**
     * Built with the no-argument constructor during field initialisation on the main thread, so it
     * posts to the main looper; it only carries exitResetTask.
     */
    Handler uiHandler = new Handler();
    /**
     * True for two seconds after the first back press at the root. A second press inside that
     * window moves the task to the back; otherwise exitResetTask sets it false again.
     */
    Boolean exitPending = Boolean.FALSE;
    Boolean pendingRewardedAd = Boolean.FALSE;
    private boolean needsFragmentRefresh = false;
    Runnable exitResetTask = () -> exitPending = Boolean.FALSE;
    /**
     * Carries only the one-second playback poll, so removeCallbacksAndMessages(null) on it cancels
     * the poll without touching other handlers.
     */
    private final Handler playbackHandler = new Handler();
    private final Handler sleepTimerHandler = new Handler(Looper.getMainLooper());
    // Counts the sleep timer down once per minute and stops playback when it reaches zero
    private final Runnable sleepTimerTask = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling when the timer has been switched off, which ends the
            // chain of posts.
            if (sleepTimerActive == 0) {
                return;
            }
            // Entering 3 gives ticks after one, two and three minutes that leave 2, 1 and 0; at 0
            // playback stops, so the timer lasts three minutes in total.
            sleepMinutes = sleepMinutes - 1;
            if (sleepMinutes < 1) {
                // togglePlayback pauses only when playback is active; if playback is already
                // stopped, it would start it instead, so it runs only while playing.
                if (Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())) {
                    togglePlayback();
                }
                // The background music player is paused as well only when the sleep-stops-music
                // setting is on.
                if (NovelConfig.sleepStopsMusic) {
                    ExoPlayer musicPlayer = NovelConfig.musicPlayer;
                    if (musicPlayer != null) {
                        musicPlayer.setPlayWhenReady(false);
                    }
                }
                sleepTimerActive = 0;
                return;
            }
            // Reschedules itself for the next minute; only the inactive check and the zero branch
            // end the chain.
            sleepTimerHandler.postDelayed(this, 60000L);
        }
    };
    /**
     * Minutes left on the sleep countdown; also shown in the sleep dialog title while the timer
     * runs.
     */
    private int sleepMinutes = 0;
    /**
     * 1 while a sleep countdown runs and 0 otherwise; sleepTimerTask checks it before each
     * decrement.
     */
    private int sleepTimerActive = 0;
    private int menuViewId = R.id.nav_home;
    /**
     * 0 for a background preload, where a load failure is silent; 1 when the user asked for an ad,
     * where a failure also clears the pending request, closes the slide panel and the loading
     * dialog.
     */
    int rewardedAdMode = 0;
    /**
     * Guards showRewardedAdPrompt against stacking dialogs. Each prompt's dismiss listener or
     * button handler clears it.
     */
    private boolean dialogShowing = false;
    private boolean fullscreen = false;
    private boolean loudnessEnabled = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Auto-scroll strength from 0 to 100, kept in the store under reader_scroll_speed; each scroll
     * tick moves scrollSpeed / 10 pixels.
     */
    private int scrollSpeed = 50;
    private int textSize = 16;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.BLACK;
    /**
     * Re-enters startPlaybackCheck, which posts this same task again a second later, forming the
     * polling loop.
     */
    private final Runnable playbackCheckTask = new Runnable() {
        @Override
        public void run() {
            startPlaybackCheck();
        }
    };
    /**
     * Passed with service intents as the listener extra. Its Handler is made during field
     * initialisation on the main thread, so each result code below is handled on the main thread
     * and may touch views.
     */
    ResultReceiver playerResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Timber.i("ResultReceiver: Received result code: %d", resultCode);
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case 1011:
                    Timber.i("ResultReceiver: CHANGE_PLAY_PAUSE");
                    // The new play state travels in isPlaying; the view model's observer then
                    // updates the play icon and the poll.
                    viewModel.updateIsPlaying(resultData.getBoolean("isPlaying"));
                    break;
                case 1012:
                    Timber.i("ResultReceiver: STOP_PLAYER");
                    viewModel.updateIsPlaying(false);
                    break;
                case 1013:
                    Timber.i("ResultReceiver: UPDATE_PLAYER_UI");
                    onPlayerUiUpdate(resultData);
                    break;
                case 1014:
                    Timber.i("ResultReceiver: SET_BUFFERING_UI");
                    boolean isBuffer = resultData.getBoolean("isBuffer");
                    updateBufferingState(isBuffer);
                    // When buffering ends the poll restarts, so the progress bar starts moving
                    // again.
                    if (!isBuffer) {
                        startPlaybackCheck();
                    }
                    break;
                case 1015:
                    startPlaybackCheck();
                    break;
                case 1016:
                    Timber.i("ResultReceiver: UPDATE_CHAPTER_CONTENT_VIEW_AND_CACHE");
                    onChapterContentReady(resultData);
                    break;
                case 1017:
                    forwardToAdHandler(resultData);
                    break;
                case 1018:
                    updatePlayerBundle(resultData);
                    break;
                case 1019:
                    Timber.i("ResultReceiver: FINISH_PLAY_FOR_TTS");
                    // When the TTS service has finished a chapter, the next track is requested the
                    // same way the skip button does.
                    skipTrack();
                    break;
                case 1020:
                    Timber.e("ResultReceiver: ERROR_FOR_TTS");
                    showTtsError(resultData);
                    break;
                case 1022:
                    Timber.i("ResultReceiver: UPDATE_PLAYER_PLAYBACK_SPEED");
                    applyPlaybackSpeed();
                    break;
                case 1023:
                    Timber.i("ResultReceiver: UPDATE_TOTAL_FOR_TTS");
                    updateTtsTotal(resultData);
                    break;
                case 1024:
                    Timber.i("ResultReceiver: LOAD_NEXT_CHAPTER_CONTENT");
                    // Only logged; this code triggers no action here.
                    break;
                case 1025:
                    Timber.i("ResultReceiver: SET_TURNOFF_SEEK_UI");
                    // Cancels the pending progress poll; it starts again on the next buffering end
                    // or on code 1015.
                    playbackHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a loader for the native ad unit named in the string resources; each ad it loads is
     * passed to onNativeAdLoaded, which swaps it into the reader.
     */
    private AdLoader.Builder createNativeAdLoader() {
        String nativeId = getString(R.string.ad_id_native);
        AdLoader.Builder builder = new AdLoader.Builder(this, nativeId);
        builder.forNativeAd(ad -> onNativeAdLoaded(ad));
        return builder;
    }

    /**
     * Runs each time the drawer opens. Online, the item reads logout when a cookie is stored and
     * no purchase token exists, and user info is then reloaded; otherwise it reads login. The app
     * config reloads in both online cases. Offline, the item shows the offline-mode title and
     * nothing loads.
     */
    private void updateLoginMenuItem() {
        if (navigationView == null) {
            return;
        }
        MenuItem loginLogoutItem = navigationView.getMenu().findItem(R.id.nav_login_logout);
        if (ApiHelper.isNetworkAvailable(this)) {
            if (novelStore.getHasCookieStored() && novelStore.getPurchaseToken().isEmpty()) {
                loginLogoutItem.setTitle(getResources().getString(R.string.logout));
                viewModel.loadUserInfo(NovelConfig.urlUserInfo, novelStore.getCookie());
            } else {
                loginLogoutItem.setTitle(getResources().getString(R.string.login));
            }
            viewModel.loadAppConfig(NovelConfig.urlAppDetail, novelStore.getCookie());
            return;
        }
        loginLogoutItem.setTitle(R.string.menu_offline_mode_enable);
    }

    private void showNoNovelToast() {
        Toast.makeText(this, "Select a novel first.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Entry 1 opens the file picker instead of choosing a track, since onOfflineFilePicked sets
     * that entry once a file is chosen. Choosing the entry already active does nothing; any other
     * choice is stored and the service reinitialises background music.
     */
    private void onBackgroundMusicSelected(DialogInterface dialog, int which) {
        if (which == 1) {
            pickBackgroundMusic();
            return;
        }
        if (NovelConfig.backgroundMusicIndex == which) {
            return;
        }
        NovelConfig.backgroundMusicIndex = which;
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.APP_INIT_BACKGROUNDMUSIC");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    /**
     * Runs on the UI thread after a paste. The rule list refreshes only when at least one rule was
     * added, but both input boxes are cleared either way.
     */
    private void showRulesAdded(int addedCount, EditText searchBox, EditText replaceBox) {
        if (addedCount > 0) {
            Toast.makeText(this, "Added " + addedCount + " rules.", Toast.LENGTH_SHORT).show();
            Runnable refreshTask = ruleRefreshTask;
            if (refreshTask != null) {
                refreshTask.run();
            }
        }
        searchBox.setText("");
        replaceBox.setText("");
    }

    /**
     * The user types a 1-based chapter number: 5 becomes index 4, used only when it lies between 0
     * and the cursor count minus 1; any other value is ignored. A valid chapter is played with
     * usePlayPos false.
     */
    private void jumpToChapter(EditText input) {
        if (input.getText().toString().length() > 0) {
            int index = Integer.parseInt(input.getText().toString()) - 1;
            Cursor cursor = NovelConfig.chapterCursor;
            if (cursor != null && index < cursor.getCount() && index > -1) {
                NovelConfig.chapterIndex = index;
                playCurrentNovel(Boolean.FALSE);
            }
        }
    }

    /**
     * Runs on a worker thread started by saveRule, so the toast and the list refresh go through
     * runOnUiThread. Rules target novel id "0" when the all-novels box is checked and the current
     * novel's title otherwise; with neither, nothing is inserted.
     */
    private void pasteDictionaryRules(String text, CheckBox allNovelsCheck, EditText searchBox, EditText replaceBox) {
        String[] lines = text.split("\\R");
        NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
        String targetNovelId;
        if (allNovelsCheck.isChecked()) {
            targetNovelId = "0";
        } else {
            if (currentNovel == null) {
                runOnUiThread(this::showNoNovelToast);
                return;
            }
            targetNovelId = currentNovel.getTitle();
        }
        int successCount = 0;
        // Lines look like "$search=replace"
        for (String line : lines) {
            if (line.trim().startsWith("$") && line.contains("=")) {
                try {
                    // Only the first '=' splits the line: "$a=b=c" gives search "a" and
                    // replacement "b=c", while "$=x" is skipped because its search part is empty.
                    // Every pasted rule uses search mode 0 and is case-sensitive.
                    String processedLine = line.trim().substring(1);
                    int firstEqualsIndex = processedLine.indexOf('=');
                    String originalWord = processedLine.substring(0, firstEqualsIndex);
                    String correctedWord = processedLine.substring(firstEqualsIndex + 1);
                    if (!originalWord.isEmpty()) {
                        novelStore.insertDictionaryEntry(targetNovelId, originalWord, correctedWord, 0, false);
                        successCount++;
                    }
                } catch (Exception e) {
                    Log.e("DictionaryPaste", "Failed to parse line: " + line, e);
                }
            }
        }
        int addedCount = successCount;
        runOnUiThread(() -> showRulesAdded(addedCount, searchBox, replaceBox));
    }

    /**
     * Lists each preference entry as its key and the text of its value. An empty preferences file
     * still sets a fresh, empty adapter, so old rows do not stay on screen.
     */
    private void loadMappingList(ListView mappingListView, SharedPreferences prefs) {
        if (mappingListView != null && prefs != null) {
            Map<String, ?> all = prefs.getAll();
            List<MappingEntry> mappings = new ArrayList<>();
            if (all != null && !all.isEmpty()) {
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    mappings.add(new MappingEntry(entry.getKey(), entry.getValue().toString()));
                }
            }
            mappingListView.setAdapter(new MappingAdapter(this, mappings, prefs));
        }
    }

    // The list shows servers 2 and 3 in swapped order
    private void onServerSelected(DialogInterface dialog, int which) {
        if (which == 3) {
            selectServer(2);
            return;
        }
        if (which == 2) {
            selectServer(3);
            return;
        }
        selectServer(which);
    }

    /**
     * Multi-line text starting with "$" goes to pasteDictionaryRules on a new thread instead of
     * being saved as one rule. ruleIds[0] holds the id being edited: when it is not -1 the rule is
     * updated and the dialog returns to add mode, otherwise a new rule is inserted.
     */
    private void saveRule(EditText searchBox, CheckBox allNovelsCheck, EditText replaceBox, Spinner typeSpinner,
            long[] ruleIds, Button addButton, Button cancelEditButton, View v) {
        String search = searchBox.getText().toString();
        // Several "$search=replace" lines are imported in the background
        if (search.contains("\n") && search.trim().startsWith("$")) {
            new Thread(() -> pasteDictionaryRules(search, allNovelsCheck, searchBox, replaceBox)).start();
            return;
        }
        String replace = replaceBox.getText().toString();
        int searchMode = typeSpinner.getSelectedItemPosition();
        boolean isCaseInsensitive = caseInsensitiveBox.isChecked();
        NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
        // The empty check comes after the paste branch, so a pasted block is never rejected here.
        if (search.isEmpty()) {
            Toast.makeText(this, "Search term cannot be empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        String novelId;
        if (allNovelsCheck.isChecked()) {
            novelId = "0";
        } else {
            if (currentNovel == null) {
                Toast.makeText(this, "No novel is currently playing.", Toast.LENGTH_SHORT).show();
                return;
            }
            novelId = currentNovel.getTitle();
        }
        if (ruleIds[0] != -1L) {
            novelStore.updateDictionaryEntry(ruleIds[0], novelId, search, replace, searchMode, isCaseInsensitive);
            ruleIds[0] = -1L;
            addButton.setText("Add Rule");
            cancelEditButton.setVisibility(View.GONE);
            Toast.makeText(this, "Rule updated.", Toast.LENGTH_SHORT).show();
        } else {
            novelStore.insertDictionaryEntry(novelId, search, replace, searchMode, isCaseInsensitive);
            Toast.makeText(this, "Rule added.", Toast.LENGTH_SHORT).show();
        }
        searchBox.setText("");
        replaceBox.setText("");
        // This already runs on the UI thread, so runOnUiThread runs the refresh at once.
        runOnUiThread(ruleRefreshTask);
    }

    /**
     * Any earlier countdown is removed first, so two never run together. Input of one to four
     * digits is parsed; empty input or five or more digits returns after the removal without
     * posting a new countdown. A value below 1 switches the timer off.
     */
    private void setSleepTimer(EditText input) {
        sleepTimerHandler.removeCallbacks(sleepTimerTask);
        if (!input.getText().toString().isEmpty() && input.getText().toString().length() < 5) {
            sleepMinutes = Integer.parseInt(input.getText().toString());
            if (sleepMinutes < 1) {
                sleepTimerActive = 0;
                sleepMinutes = 0;
                return;
            }
            sleepTimerActive = 1;
            // The first tick fires after a full minute, matching the one-minute decrement in
            // sleepTimerTask.
            sleepTimerHandler.postDelayed(sleepTimerTask, 60000L);
        }
    }

    /**
     * With a current novel, replays it with usePlayPos true so the service reloads the chapter
     * under the new rules, then closes the dictionary dialog; without one only a toast appears.
     */
    private void applyChanges(AlertDialog dialog, View v) {
        if (viewModel.getCurrentNovel().getValue() == null) {
            Toast.makeText(this, "No content to apply changes to.", Toast.LENGTH_SHORT).show();
            return;
        }
        playCurrentNovel(Boolean.TRUE);
        Toast.makeText(this, "Changes applied.", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    /**
     * Sends the ad handler a finished-ad event with zero chunk counts, the same Bundle shape that
     * result code 1017 forwards from the service.
     */
    private void notifyWatchAdsFinished() {
        if (adHandler != null) {
            Bundle data = new Bundle();
            data.putString("message", "finish_watch_ads");
            data.putInt("trunk", 0);
            data.putInt("totalTrunk", 0);
            adHandler.handleEvent(data);
        }
    }

    /**
     * Chooses the status text by error code: -9 and -1 show the install prompt with a fixed key
     * text, -2 shows the unsupported-language string and the prompt, 1021 and 1026 show their own
     * string resources, and any other code gets a generic key text. The progress bar is then set
     * to 100.
     */
    private void showTtsError(Bundle resultData) {
        int errorCode = resultData.getInt("error_tts_code");
        String message;
        if (errorCode != -9) {
            if (errorCode != 1021) {
                if (errorCode != 1026) {
                    if (errorCode != -2) {
                        if (errorCode != -1) {
                            message = "tts_system_error";
                        } else {
                            showTtsInstallPrompt();
                            message = "tts_lang_missing_data";
                        }
                    } else {
                        message = getString(R.string.tts_lang_not_supported);
                        showTtsInstallPrompt();
                    }
                } else {
                    message = getString(R.string.tts_server_ang_ch_i);
                }
            } else {
                message = getString(R.string.ch_server_kh_i_ng_offline);
            }
        } else {
            showTtsInstallPrompt();
            message = "tts_not_installed_yet";
        }
        playerBar.progressStatusText.setText(message);
        playerBar.progressBar.setProgress(100);
    }

    /**
     * Content flagged as a preload is ignored; only content for the chapter being played scrolls
     * the reader back to the top and refills it.
     */
    private void onChapterContentReady(Bundle resultData) {
        boolean isPreload = resultData.getBoolean("isWebsocketPreLoad", false);
        String html = resultData.getString("chapterContent", "");
        if (!isPreload) {
            if (chapterList != null) {
                chapterList.scrollToPosition(0);
            }
            showChapterText(html, "");
        }
    }

    /**
     * Reads the service's UI bundle with empty or zero defaults, updates the control bar, and
     * refills the reader only when chapter content is included.
     */
    private void onPlayerUiUpdate(Bundle resultData) {
        String chapterName = resultData.getString("chapterName", "");
        String novelName = resultData.getString("novelName", "");
        String chapterContent = resultData.getString("chapterContent", "");
        int currentTrack = resultData.getInt("currentTrack", 0);
        int totalTracks = resultData.getInt("totalTracks", 0);
        String novelImage = resultData.getString("novelImage", "");
        updateTrackInfo(chapterName, novelName, currentTrack, totalTracks, "", novelImage, "");
        // The service counts tracks from 1, so currentTrack 1 becomes chapterIndex 0 and
        // currentTrack 0 gives -1.
        NovelConfig.chapterIndex = currentTrack - 1;
        // The chapter list is refreshed the next time the bottom sheet collapses, not
        // right away.
        needsFragmentRefresh = true;
        if (!chapterContent.isEmpty()) {
            if (chapterList != null) {
                chapterList.scrollToPosition(0);
            }
            showChapterText(chapterContent, novelImage);
        }
    }

    /**
     * Called on the UI thread from initTts. Closes the loading dialog, records the default engine
     * so the engine spinner will not rebind it, and opens the settings dialog only on success.
     */
    private void onTtsInitResult(int status) {
        if (LoadingDialog.get(this) != null) {
            LoadingDialog.get(this).dismiss();
        }
        if (status == TextToSpeech.SUCCESS) {
            if (settingsTts != null) {
                ttsEngineName = settingsTts.getDefaultEngine();
            }
            showTtsSettings();
            return;
        }
        Toast.makeText(this, R.string.failed_to_initialize_tts_engine, Toast.LENGTH_SHORT).show();
    }

    private void forwardToAdHandler(Bundle resultData) {
        AdEventHandler handler = adHandler;
        if (handler != null) {
            handler.handleEvent(resultData);
        }
    }

    /**
     * Rebuilds the bar and the current novel after creation, or on resume when the bar shows no
     * song name, then builds the captcha slide panel, handles a rewind intent, and loads badges
     * and reader settings. The branch depends on how the novel was opened: from a list, from a
     * link, with nothing playing and no usable cursor, or otherwise.
     */
    private void restorePlayerState() {
        NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A negative index is clamped to 0 before any cursor read below.
        if (NovelConfig.chapterIndex < 0) {
            NovelConfig.chapterIndex = 0;
        }
        String emptyImage = "";
        if (NovelConfig.openedFromList) {
            Cursor cursor = NovelConfig.chapterCursor;
            if (cursor != null && cursor.getCount() > 0) {
                // The bar shows the chapter 1-based: index 4 of a 10-row cursor shows as 5 of 10.
                BookDetail chapter = CursorMapper.toChapter(NovelConfig.chapterCursor, NovelConfig.chapterIndex, "", false);
                if (chapter != null) {
                    updateTrackInfo(chapter.getUrl(), chapter.getTitle(), NovelConfig.chapterIndex + 1,
                            NovelConfig.chapterCursor.getCount(), chapter.getStatus(),
                            currentNovel != null ? currentNovel.getCoverPath() : emptyImage, "cat");
                    startPlaybackCheck();
                }
            }
        } else if (NovelConfig.openedFromLink) {
            if (ApiHelper.isNetworkAvailable(this)) {
                NovelDatabaseHelper store = this.novelStore;
                // keyword is the store's query parameter for the "by_id" load, so it is set before
                // loadNovels runs.
                store.keyword = NovelConfig.linkNovelId;
                // A link to a novel the local database lacks shows nothing.
                ArrayList<NovelItem> linked = store.loadNovels("by_id");
                if (!linked.isEmpty()) {
                    NovelItem novel = linked.get(0);
                    viewModel.updateCurrentPlayNovel(novel);
                    viewModel.loadRecentChapters(novel);
                }
            }
        } else if (!Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())
                && (NovelConfig.chapterCursor == null || NovelConfig.chapterIndex >= NovelConfig.chapterCursor.getCount())) {
            // With nothing playing and no usable cursor position, the last opened novel is used
            // when exactly one comes back, or else the novel with id "1" if the store has it; with
            // neither, no novel is set.
            pendingList = new ArrayList<>();
            ArrayList<NovelItem> lastOpened = this.novelStore.loadNovels("last_open_novel");
            NovelItem novel;
            if (lastOpened.size() == 1) {
                novel = lastOpened.get(0);
            } else {
                NovelDatabaseHelper store = this.novelStore;
                store.keyword = "1";
                if (store.loadNovels("by_id").size() > 0) {
                    novel = this.novelStore.loadNovels("by_id").get(0);
                } else {
                    novel = null;
                }
            }
            if (novel != null) {
                viewModel.updateCurrentPlayNovel(novel);
                viewModel.loadRecentChapters(novel);
            }
        } else {
            Cursor cursor = NovelConfig.chapterCursor;
            if (cursor != null && cursor.getCount() > 0) {
                BookDetail chapter = CursorMapper.toChapter(NovelConfig.chapterCursor, NovelConfig.chapterIndex, "", false);
                if (chapter != null) {
                    updateTrackInfo(chapter.getUrl(), chapter.getTitle(), NovelConfig.chapterIndex + 1,
                            NovelConfig.chapterCursor.getCount(), chapter.getStatus(),
                            currentNovel != null ? currentNovel.getCoverPath() : emptyImage, "cat");
                    startPlaybackCheck();
                }
            }
        }
        // The panel starts hidden at the bottom edge; its visibility listener below loads and
        // clears the captcha page.
        slidePanel = new SlideUpBuilder(findViewById(R.id.slideView)).withStartState(SlideUp.State.HIDDEN).withStartGravity(Gravity.BOTTOM).build();
        slidePanel.setGesturesEnabled(true);
        slidePanel.setInterpolator(new OvershootInterpolator(1.0F));
        slidePanel.addSlideListener(new SlideUp.Listener.Visibility() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // VISIBLE means the panel has just opened.
                if (visibility == View.VISIBLE) {
                    if (NovelConfig.networkState < 1) {
                        Log.i("WebSocket", "Offline Mode, should not load ads");
                    }
                    // The captcha WebView is inflated only when first needed
                    if (captchaWebView == null) {
                        try {
                            // Inflation can throw when the device has no usable WebView, so it is
                            // wrapped and the panel is closed on failure.
                            captchaWebView = (WebView) webViewStub.inflate();
                            captchaWebView.getSettings().setJavaScriptEnabled(true);
                            captchaWebView.getSettings().setLoadWithOverviewMode(true);
                            captchaWebView.getSettings().setUseWideViewPort(true);
                        } catch (Throwable e) {
                            Log.e("MainActivity", "Failed to load WebView provider: " + e.getMessage());
                            Toast.makeText(MainActivity.this,
                                    "WebView is not available on this device. Please install or enable it.",
                                    Toast.LENGTH_LONG).show();
                            slidePanel.hideImmediately();
                            // The coordinator is disabled while the panel is open and re-enabled
                            // when it hides.
                            coordinatorLayout.setEnabled(false);
                            return;
                        }
                    }
                    // "ssl." is removed from both the page URL and the cookie domain, so the
                    // cookies are set for the host the page is loaded from.
                    String captchaUrl = NovelConfig.captchaUrl.replace("ssl.", "");
                    ContentRequest account = NovelConfig.apiClient;
                    // Cookies are copied into the WebView only for a logged-in account: a positive
                    // offset and a non-empty title.
                    if (account != null && account.getOffset().intValue() > 0
                            && !NovelConfig.apiClient.getTitle().isEmpty()) {
                        Log.i("WebSocket", "Will load Cookie");
                        CookieManager.getInstance().setAcceptCookie(true);
                        CookieManager.getInstance().setAcceptThirdPartyCookies(captchaWebView, true);
                        String cookie = novelStore.getCookie();
                        // Only a cookie string containing ';' is split and copied part by part; a
                        // single cookie without ';' is not copied.
                        if (cookie.contains(";")) {
                            for (String part : cookie.split(";")) {
                                CookieManager.getInstance().setCookie(NovelConfig.baseUrl.replace("ssl.", ""), part);
                            }
                        }
                    }
                    captchaWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                            // WebView calls this off the main thread, so the follow-up work is
                            // posted to the main looper before it touches the panel or starts
                            // playback.
                            String url = request.getUrl().toString();
                            Log.i("REQUEST 2", url);
                            // The captcha page redirects to "/ok" once solved
                            if (url.contains("/ok")) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (slidePanel.isVisible()) {
                                            slidePanel.hide();
                                        }
                                        notifyWatchAdsFinished();
                                        playCurrentNovel(Boolean.TRUE);
                                    }
                                }, 1500L);
                            }
                            return super.shouldInterceptRequest(view, request);
                        }
                    });
                    Log.i("WebSocket", "Captcha URL: " + captchaUrl);
                    captchaWebView.loadUrl(captchaUrl);
                    coordinatorLayout.setEnabled(false);
                    return;
                }
                if (captchaWebView != null) {
                    // Loading empty data blanks the captcha page once the panel hides, so it does
                    // not keep running behind the player.
                    captchaWebView.loadData("", null, null);
                }
                coordinatorLayout.setEnabled(true);
            }
        });
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            // A REWIND action rewinds the track; any other action only logs its data URI when one
            // is present.
            if (!action.equals("com.apps.trudio.action.REWIND")) {
                Uri data = intent.getData();
                if (data != null) {
                    Log.i("Link_Filter", data.toString());
                }
            } else {
                rewindTrack();
            }
        }
        updateBadges();
        loadReaderSettings();
    }

    /**
     * Defaults are a black background, white text, size 16 and scroll speed 50. showChapterText
     * calls this before each chapter is shown, so stored settings apply to new content.
     */
    private void loadReaderSettings() {
        NovelDatabaseHelper store = this.novelStore;
        if (store != null) {
            backgroundColor = store.getIntSetting("reader_bg_color", Color.BLACK);
            textColor = this.novelStore.getIntSetting("reader_text_color", Color.WHITE);
            textSize = this.novelStore.getIntSetting("reader_text_size", 16);
            scrollSpeed = this.novelStore.getIntSetting("reader_scroll_speed", 50);
            if (chapterList != null) {
                chapterList.setBackgroundColor(backgroundColor);
            }
            if (chapterAdapter != null) {
                chapterAdapter.setTextColor(textColor);
                chapterAdapter.setTextSize(textSize);
            }
        }
    }

    /**
     * Runs once, right after the drawer's NavigationView is inflated. It caches the header text
     * views; refreshUserViews returns early until then, since they are null before inflation.
     */
    private void setupNavigationMenu() {
        navigationView.setNavigationItemSelectedListener(this);
        MenuItem versionItem = navigationView.getMenu().findItem(R.id.nav_version);
        if (versionItem != null) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionItem.setTitle(getString(R.string.version) + " v" + versionName);
                versionItem.setEnabled(false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        View header = navigationView.getHeaderView(0);
        vipDownloadText = (TextView) header.findViewById(R.id.vip_download);
        vipRequestText = (TextView) header.findViewById(R.id.vip_request);
        vipVoiceRequestText = (TextView) header.findViewById(R.id.vip_voice_request);
        vipRemoveAdsText = (TextView) header.findViewById(R.id.vip_removeads);
        appNameInfoText = (TextView) header.findViewById(R.id.app_name_info);
        diemDanhTimeText = (TextView) header.findViewById(R.id.txt_diem_danh_time);
        header.findViewById(R.id.image_btn_settings).setOnClickListener(v -> openSettings());
        diemDanhTimeText.setText(getString(R.string.diem_danh_header) + getString(R.string.no_need_diem_danh));
    }

    /**
     * Builds the native ad loader and starts its load on a new thread.
     */
    private void loadNativeAdInBackground() {
        new Thread(this::loadNativeAd).start();
    }

    /**
     * Lists the keys handleMediaKey may consume; every other key goes on to the default dispatch.
     */
    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * Input is limited to digits; the OK handler passes the field to jumpToChapter, which converts
     * the 1-based number.
     */
    private void showJumpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Nh\u1ea9y \u0110\u1ebfn Ch\u01b0\u01a1ng:");
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> jumpToChapter(input));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Seek bars hold hundredths: progress 150 gives pitch 1.5 and progress 80 a rate of 0.8.
     * QUEUE_FLUSH drops any sample still speaking before the new one starts.
     */
    private void playVoiceSample(Spinner voiceSpinner, SeekBar pitchSeekBar, SeekBar speedSeekBar, View v) {
        if (settingsTts != null) {
            LabeledItem selectedItem = (LabeledItem) voiceSpinner.getSelectedItem();
            if (selectedItem != null) {
                settingsTts.setPitch(pitchSeekBar.getProgress() / 100.0F);
                settingsTts.setSpeechRate(speedSeekBar.getProgress() / 100.0F);
                settingsTts.setVoice((Voice) selectedItem.value);
                settingsTts.speak(getString(R.string.this_is_an_example_of_the_selected_voice), TextToSpeech.QUEUE_FLUSH, null,
                        "example");
            }
        }
    }

    /**
     * Shown only while the activity is alive and in the foreground and the user has not cancelled
     * it before. Cancel stores a flag that suppresses later prompts; OK opens the TTS engine's
     * store page.
     */
    private void showTtsInstallPrompt() {
        if (!isFinishing() && !isDestroyed()) {
            if (getForegroundState() && !novelStore.getCancelPopupTts()) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.common_google_play_services_update_button))
                        .setMessage(getString(R.string.tts_lang_not_supported))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTtsInPlayStore();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        novelStore.setCancelPopupTts(Boolean.TRUE);
                    }
                }).show();
            }
            return;
        }
        Log.w("MainActivity", "Activity is finishing or destroyed, cannot show dialog.");
    }

    /**
     * After confirmation, clears every key of the tts_settings preferences and reloads the list,
     * which is then empty.
     */
    private void confirmResetMappings(SharedPreferences prefs, ListView mappingListView, View v) {
        new AlertDialog.Builder(this).setTitle(R.string.confirm_reset)
                .setMessage(R.string.are_you_sure_you_want_to_delete_all_saved_tts_mappings)
                .setPositiveButton("Yes, Reset", (dialog, which) -> {
                    prefs.edit().clear().apply();
                    Toast.makeText(this, R.string.all_tts_settings_have_been_reset, Toast.LENGTH_SHORT).show();
                    loadMappingList(mappingListView, prefs);
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Opens the document picker for MP3 files. The result comes back through filePicker to
     * onOfflineFilePicked; onCreate registers that launcher.
     */
    private void launchMusicPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/mpeg");
        filePicker.launch(intent);
    }

    /**
     * The key is the language plus the app-voice position, the value the engine name and voice
     * name joined by '|': language "en", position 2 stores under "en_voice_2". Saving again for
     * the same key overwrites it. A missing selection only shows a toast.
     */
    private void saveVoiceMapping(Spinner keySpinner, Spinner voiceSpinner, Spinner engineSpinner, SeekBar pitchSeekBar,
            SeekBar speedSeekBar, SharedPreferences prefs, ListView mappingListView, View v) {
        Object selectedKey = keySpinner.getSelectedItem();
        int selectedKeyPosition = keySpinner.getSelectedItemPosition();
        Object selectedVoice = voiceSpinner.getSelectedItem();
        Object selectedEngine = engineSpinner.getSelectedItem();
        if (selectedKey != null && selectedVoice != null && selectedEngine != null) {
            LabeledItem voiceItem = (LabeledItem) selectedVoice;
            LabeledItem engineItem = (LabeledItem) selectedEngine;
            String fullKey = NovelConfig.language + "_voice_" + selectedKeyPosition;
            String value = ((TextToSpeech.EngineInfo) engineItem.value).name + "|" + ((Voice) voiceItem.value).getName();
            pitchSeekBar.getProgress();
            speedSeekBar.getProgress();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(fullKey, value);
            editor.apply();
            Toast.makeText(this, getString(R.string.saved_mapping_for) + selectedKey, Toast.LENGTH_SHORT).show();
            loadMappingList(mappingListView, prefs);
            return;
        }
        Toast.makeText(this, "Cannot save. A selection is missing.", Toast.LENGTH_SHORT).show();
    }

    /**
     * An ad that arrives after destruction is destroyed at once. Otherwise the previous ad is
     * destroyed before being replaced, so only one native ad is held.
     */
    private void onNativeAdLoaded(NativeAd loadedAd) {
        if (isDestroyed()) {
            loadedAd.destroy();
            return;
        }
        NativeAd oldAd = nativeAd;
        if (oldAd != null) {
            oldAd.destroy();
        }
        nativeAd = loadedAd;
        if (chapterAdapter != null) {
            chapterAdapter.setNativeAd(loadedAd);
        }
    }

    private void openSettings() {
        replaceFragment(new SettingsFragment(), getResources().getString(R.string.action_settings), fragmentManager);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_settings));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    /**
     * While a timer runs, the title shows the minutes left; confirming any new value replaces the
     * running countdown through setSleepTimer.
     */
    private void showSleepTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (sleepTimerActive == 1) {
            builder.setTitle(getResources().getString(R.string.se_tat_audio_trong) + sleepMinutes
                    + getResources().getString(R.string.phut));
        } else {
            builder.setTitle(getResources().getString(R.string.hen_gio_tat));
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getResources().getString(R.string.dien_so_phut_hen_gio_tat));
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> setSleepTimer(input));
        builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void openTtsInPlayStore() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=com.google.android.tts")));
    }

    /**
     * Asks the service to connect its web socket; also used after a reward when the app config
     * reports a reconnect.
     */
    public void connectWebSocket() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.APP_CONNECT_WEBSOCKET");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    /**
     * Combines the native ad loader with a state listener and default options, then starts one
     * request.
     */
    private void loadNativeAd() {
        createNativeAdLoader().withAdListener(new StateCallback(this)).withNativeAdOptions(new NativeAdOptions.Builder().build()).build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Paragraphs split on blank lines: "a\n\nb" becomes two items. A null content empties the
     * reader, and so does a missing adapter by returning early.
     */
    private void showChapterText(String content, String image) {
        if (chapterAdapter == null) {
            return;
        }
        loadReaderSettings();
        if (content == null) {
            chapterAdapter.setContent(Collections.EMPTY_LIST, image);
            return;
        }
        String[] paragraphs = content.split("\n\n");
        chapterAdapter.setContent(Arrays.asList(paragraphs), image);
    }

    /**
     * Observer of the current novel; keeps NovelConfig.selectedNovel in step and reloads the
     * favourite state for the new novel.
     */
    private void onNovelSelected(NovelItem novel) {
        if (novel != null) {
            NovelConfig.selectedNovel = novel;
            loadFavoriteState();
        }
    }

    /**
     * Fills the languages for the current settingsTts engine and wires the voice list to follow the
     * selected language. Errors from the engine leave the lists empty.
     */
    private void populateLanguages(Spinner languageSpinner, Spinner voiceSpinner) {
        if (settingsTts != null) {
            List<LabeledItem> languages = new ArrayList<>();
            try {
                if (settingsTts.getAvailableLanguages() != null) {
                    for (Locale locale : settingsTts.getAvailableLanguages()) {
                        languages.add(new LabeledItem(locale, locale.getDisplayName()));
                    }
                }
            } catch (Exception e) {
                Log.e("TTS_Settings", "Error getting available languages", e);
            }
            ArrayAdapter<LabeledItem> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    languages);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageAdapter);
            // For app language "vn", vi-VN is preselected when the engine offers it; otherwise the
            // first language stays selected.
            if ("vn".equals(NovelConfig.language)) {
                for (int i = 0; i < languages.size(); i++) {
                    if (languages.get(i).value.equals(new Locale("vi", "VN"))) {
                        languageSpinner.setSelection(i);
                        break;
                    }
                }
            }
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LabeledItem selectedLanguage = (LabeledItem) parent.getItemAtPosition(position);
                    if (settingsTts != null && selectedLanguage != null) {
                        List<LabeledItem> voices = new ArrayList<>();
                        try {
                            Set<Voice> availableVoices = settingsTts.getVoices();
                            if (availableVoices != null) {
                                for (Voice voice : availableVoices) {
                                    // Locale.equals compares language, country and variant, so a
                                    // voice counts only when its locale matches the chosen entry
                                    // exactly.
                                    if (voice.getLocale().equals(selectedLanguage.value)) {
                                        voices.add(new LabeledItem(voice, voice.getName()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TTS_Settings", "Error getting voices", e);
                        }
                        ArrayAdapter<LabeledItem> voiceAdapter = new ArrayAdapter<>(MainActivity.this,
                                android.R.layout.simple_spinner_item, voices);
                        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        voiceSpinner.setAdapter(voiceAdapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // The listener is called by hand so the voice list fills at once for the initial
            // selection, without waiting for the spinner's own callback.
            if (languageSpinner.getSelectedItem() != null) {
                languageSpinner.getOnItemSelectedListener()
                        .onItemSelected(languageSpinner, languageSpinner.getSelectedView(),
                        languageSpinner.getSelectedItemPosition(), languageSpinner.getSelectedItemId());
            }
        }
    }

    /**
     * Ignored while the loudness enhancer is off. The index picks both the label and the gain from
     * two parallel lists in the view model, and the gain goes to the service as a Serializable
     * extra.
     */
    private void onLoudnessChanged(Integer index) {
        if (index != null && loudnessEnabled) {
            List<String> labels = viewModel.getLoudnessLabels();
            if (loudnessLabel != null) {
                loudnessLabel.setText(labels.get(index.intValue()));
            }
            List levels = viewModel.getLoudnessLevels();
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.ACTION_SET_LOUDNESS");
            intent.putExtra("gain", (Serializable) levels.get(index.intValue()));
            startPlayerService(intent);
            Toast.makeText(this, "Loudness set to " + labels.get(index.intValue()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the reward server's reply. When enabled the novel replays; otherwise its label is
     * shown. A parse failure shows a fixed message instead.
     */
    private void onPaymentResult(Event event) {
        String result = (String) event.getContentIfNotHandled();
        if (result != null) {
            try {
                LabeledFlag paymentResult = ApiHelper.parseResponse(result);
                if (paymentResult.getEnabled()) {
                    Toast.makeText(this, "Success, Let Play Again", Toast.LENGTH_LONG).show();
                    playCurrentNovel(Boolean.TRUE);
                    return;
                }
                Toast.makeText(this, paymentResult.getLabel(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this,
                        "Li\u00ean h\u1ec7 v\u1edbi admin \u0111\u1ec3 ki\u1ec3m tra thanh to\u00e1n l\u1ed7i",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the TTS settings dialog around settingsTts. Dismissing it stops and shuts down the engine
     * and sets settingsTts to null, so every other path checks for null.
     */
    private void showTtsSettings() {
        if (settingsTts == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tts_settings, null);
        builder.setView(dialogView);
        builder.setOnDismissListener(dialog -> {
            if (settingsTts != null) {
                settingsTts.stop();
                settingsTts.shutdown();
                settingsTts = null;
            }
        });
        Spinner engineSpinner = (Spinner) dialogView.findViewById(R.id.spinner_tts_engine);
        Spinner languageSpinner = (Spinner) dialogView.findViewById(R.id.spinner_tts_language);
        Spinner voiceSpinner = (Spinner) dialogView.findViewById(R.id.spinner_tts_voice);
        Button listenButton = (Button) dialogView.findViewById(R.id.btn_listen_example);
        SeekBar pitchSeekBar = (SeekBar) dialogView.findViewById(R.id.seekbar_tts_pitch);
        TextView pitchValueText = (TextView) dialogView.findViewById(R.id.textview_tts_pitch_value);
        SeekBar speedSeekBar = (SeekBar) dialogView.findViewById(R.id.seekbar_tts_speed);
        TextView speedValueText = (TextView) dialogView.findViewById(R.id.textview_tts_speed_value);
        Spinner appVoiceSpinner = (Spinner) dialogView.findViewById(R.id.spinner_app_voice_to_map);
        Button saveMappingButton = (Button) dialogView.findViewById(R.id.btn_save_voice_mapping);
        ListView mappingListView = (ListView) dialogView.findViewById(R.id.listview_saved_mappings);
        Button resetButton = (Button) dialogView.findViewById(R.id.btn_reset_tts_settings);
        SharedPreferences prefs = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        List<LabeledItem> engines = new ArrayList<>();
        if (settingsTts.getEngines() != null) {
            for (TextToSpeech.EngineInfo info : settingsTts.getEngines()) {
                engines.add(new LabeledItem(info, info.label));
            }
        }
        ArrayAdapter<LabeledItem> engineAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, engines);
        engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        engineSpinner.setAdapter(engineAdapter);
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LabeledItem selectedEngine = (LabeledItem) parent.getItemAtPosition(position);
                // Choosing the engine already loaded does nothing; any other engine shuts the
                // current instance down and binds a new one, with a loading dialog until it
                // reports back.
                if (selectedEngine != null
                        && !((TextToSpeech.EngineInfo) selectedEngine.value).name.equals(ttsEngineName)) {
                    LoadingDialog loadingDialog = LoadingDialog.get(MainActivity.this);
                    loadingDialog.setMessage(getString(R.string.loading_voices_from_engine));
                    loadingDialog.show();
                    if (settingsTts != null) {
                        settingsTts.shutdown();
                    }
                    // Switching engines needs a new TextToSpeech instance bound to that engine
                    settingsTts = new TextToSpeech(MainActivity.this, status -> runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        if (status == TextToSpeech.SUCCESS) {
                            // The name is recorded only after a successful start, so a failed
                            // switch leaves the old name and the next pick of that engine is tried
                            // again.
                            ttsEngineName = ((TextToSpeech.EngineInfo) selectedEngine.value).name;
                            populateLanguages(languageSpinner, voiceSpinner);
                            return;
                        }
                        Toast.makeText(MainActivity.this, "Failed to init new engine", Toast.LENGTH_SHORT).show();
                    }), ((TextToSpeech.EngineInfo) selectedEngine.value).name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        populateLanguages(languageSpinner, voiceSpinner);
        String[] appVoices;
        // The app's voice names depend on the language: "en" and "zh" have their own lists, and
        // any other language uses the Vi list.
        switch (NovelConfig.language) {
            case "en":
                appVoices = NovelConfig.voiceLabelsEnAll;
                break;
            case "zh":
                appVoices = NovelConfig.voiceGenderLabelsZh;
                break;
            default:
                appVoices = NovelConfig.voiceGenderLabelsVi;
        }
        if (appVoices != null) {
            ArrayAdapter<String> appVoiceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    appVoices);
            appVoiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            appVoiceSpinner.setAdapter(appVoiceAdapter);
        }
        listenButton.setOnClickListener(v -> playVoiceSample(voiceSpinner, pitchSeekBar, speedSeekBar, v));
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 120 is shown as "1.2x".
                pitchValueText.setText(progress / 100.0F + "x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        resetButton.setOnClickListener(v -> confirmResetMappings(prefs, mappingListView, v));
        saveMappingButton.setOnClickListener(v -> saveVoiceMapping(appVoiceSpinner, voiceSpinner, engineSpinner,
                pitchSeekBar, speedSeekBar, prefs, mappingListView, v));
        loadMappingList(mappingListView, prefs);
        // Close has no handler; the dismiss listener set above releases the engine.
        builder.setPositiveButton("Close", null);
        builder.create().show();
    }

    /**
     * A picked file becomes background music slot 1 and its URI goes to the service as
     * url_offline; a cancelled pick or an empty result changes nothing.
     */
    private void onOfflineFilePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            NovelConfig.backgroundMusicIndex = 1;
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.APP_INIT_BACKGROUNDMUSIC");
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            intent.putExtra("url_offline", uri.toString());
            startPlayerService(intent);
        }
    }

    private void collapseSlidePanel() {
        slidePanel.hide();
    }

    /**
     * Start stores the chosen speed; a speed of 0 stops scrolling instead of starting a loop that
     * would not move.
     */
    private void showAutoScrollDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Auto Scroll Speed");
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(100);
        seekBar.setProgress(scrollSpeed);
        builder.setView(seekBar);
        builder.setPositiveButton("Start", (dialog, which) -> {
            scrollSpeed = seekBar.getProgress();
            novelStore.saveIntSetting("reader_scroll_speed", scrollSpeed);
            if (scrollSpeed > 0) {
                startAutoScroll();
                return;
            }
            cancelAutoScroll();
        });
        builder.setNegativeButton("Stop", (dialog, which) -> cancelAutoScroll());
        builder.setNeutralButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void showServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ch\u1ecdn Server");
        // Cloned so the check marks and padding do not change the labels held in NovelConfig.
        String[] options = NovelConfig.serverLabels.clone();
        Integer index = 0;
        for (String option : options) {
            String optionText = option;
            if (index == 2) {
                optionText = getString(R.string.tts_offline_audio);
            } else if (index == 3) {
                optionText = getString(R.string.server_lam_audio_truc_tiep);
            }
            // Entries 2 and 3 are listed in swapped order
            Integer selectedServer = index == 3 ? Integer.valueOf(2) : index;
            if (index == 2) {
                selectedServer = 3;
            }
            // The mark uses a text containment test on the decimal values: serverIndex 3 marks row
            // 2, since row 2 stands for server 3.
            if (("" + NovelConfig.serverIndex).contains("" + selectedServer)) {
                options[index] = "\u2714 " + optionText;
            } else {
                options[index] = "    " + optionText;
            }
            index++;
        }
        builder.setItems(options, (dialog, which) -> onServerSelected(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Observer of the app-config event; reconnects the web socket only when the event is true and
     * at least one reward has been earned.
     */
    private void onReconnectEvent(Event event) {
        Boolean reconnect = (Boolean) event.getContentIfNotHandled();
        if (reconnect != null && reconnect && rewardCount.intValue() > 0) {
            connectWebSocket();
        }
    }

    /**
     * Shares the novel's author and description with the chapter URL as plain text. It needs a
     * cursor whose count is larger than the index; a negative index is clamped to 0 first.
     */
    private void shareCurrentChapter() {
        Cursor cursor = NovelConfig.chapterCursor;
        if (cursor != null) {
            int count = cursor.getCount();
            int index = NovelConfig.chapterIndex;
            if (count > index) {
                if (index < 0) {
                    NovelConfig.chapterIndex = 0;
                }
                NovelItem novel = viewModel.getCurrentNovel().getValue();
                String category = "";
                String novelName;
                if (novel != null) {
                    novelName = novel.getAuthor();
                } else {
                    novelName = "";
                }
                if (novel != null) {
                    category = novel.getDescription();
                }
                BookDetail chapter = CursorMapper.toChapter(NovelConfig.chapterCursor, NovelConfig.chapterIndex, novelName,
                        false);
                if (chapter != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_song));
                    intent.putExtra(Intent.EXTRA_TEXT, novelName + " (" + category + ") - " + chapter.getUrl() + " - Trudio");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
                }
            }
        }
    }

    /**
     * Handles three error texts: offline shows a toast, need_update opens the update screen, and
     * need_logout clears the stored cookie, the account and the cookie handler, then refreshes the
     * header and the ad state. Other texts are ignored.
     */
    private void onErrorEvent(Event event) {
        String error = (String) event.getContentIfNotHandled();
        if (error != null) {
            if (error.equals("Offline mode")) {
                Toast.makeText(this, getResources().getString(R.string.ket_noi_internet_de_tai_them), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (error.equals("need_update")) {
                openUpdateScreen();
                return;
            }
            if (error.equals("need_logout")) {
                novelStore.saveCookie("");
                novelStore.setHasCookieStored(Boolean.FALSE);
                NovelConfig.apiClient = new ContentRequest();
                CookieHandler.setDefault(new java.net.CookieManager());
                refreshUserViews();
                loadAdsState(this);
            }
        }
    }

    /**
     * Builds the speed dialog, or shows a toast when a speed or volume dialog is already up.
     */
    private void showSpeedDialog() {
        Dialog dialog = this.activeDialog;
        if (dialog != null && dialog.isShowing()) {
            Toast.makeText(this,
                    "Nh\u1ea5n Play \u0110\u1ec3 C\u00f3 Th\u1ec3 Tu\u1ef3 Ch\u1ec9nh T\u1ed1c \u0110\u1ed9",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        this.activeDialog = new Dialog(this);
        this.activeDialog.setContentView(R.layout.layout_dailog_speed);
        SeekBar seekBar = (SeekBar) this.activeDialog.findViewById(R.id.seekBar_speed);
        speedDetailText = (TextView) this.activeDialog.findViewById(R.id.textView_speedDetail);
        // Progress holds hundredths of speed, so the bar reaches 5.0x and a speed of 1.5 starts at
        // 150.
        seekBar.setMax(500);
        String speedLabel = getResources().getString(R.string.speed);
        String text;
        if (NovelConfig.isTtsMode) {
            text = speedLabel + ": " + NovelConfig.ttsSpeed;
            seekBar.setProgress(Math.round(NovelConfig.ttsSpeed * 100.0F));
        } else {
            text = speedLabel + ": " + NovelConfig.audioSpeed;
            seekBar.setProgress(Math.round(NovelConfig.audioSpeed * 100.0F));
        }
        speedDetailText.setText(text);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Speeds below 0.5x are not allowed
                float speed = (progress < 50 ? 50 : progress) / 100.0F;
                speedDetailText.setText(getResources().getString(R.string.speed) + ": " + speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                int progress = bar.getProgress();
                float speed = Math.abs(progress < 50 ? 50 : progress) / 100.0F;
                // The speed reaches the local player only once it is ready; the TTS server also
                // gets it by intent, the mode's speed field is updated, and saveSpeedOption stores
                // it.
                if (NovelConfig.chapterPlayer != null && NovelConfig.playerReady) {
                    PlaybackParameters params = new PlaybackParameters(speed, 1.0F);
                    NovelConfig.chapterPlayer.setPlaybackParameters(params);
                }
                if (NovelConfig.isTtsMode) {
                    NovelConfig.ttsSpeed = speed;
                } else {
                    NovelConfig.audioSpeed = speed;
                }
                if (NovelConfig.serverIndex == NovelConfig.ttsServer) {
                    Intent intent = new Intent(MainActivity.this, PlayerService.class);
                    intent.putExtra("speed", speed);
                    intent.setAction("com.apps.trudio.action.ACTION_TTS_CHANGE_SPEED");
                    startPlayerService(intent);
                }
                novelStore.saveSpeedOption();
                if (speedBadgeTextView != null) {
                    // The badge shows one decimal: 1.5 is shown as "x1.5".
                    speedBadgeTextView.setText(String.format("x%.1f", Float.valueOf(speed)));
                }
            }
        });
        this.activeDialog.show();
        this.activeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs at most once per restore, because restoreLastChapter is cleared before use. The last
     * chapter comes from the novel's recent-open row and becomes the cursor index; when
     * moveToPosition fails for that index the bar is left unchanged.
     */
    private void onChaptersEvent(Event event) {
        Boolean loaded = (Boolean) event.getContentIfNotHandled();
        if (loaded != null && loaded) {
            NovelItem novel = viewModel.getCurrentNovel().getValue();
            if (NovelConfig.restoreLastChapter && novel != null) {
                NovelConfig.restoreLastChapter = Boolean.FALSE;
                this.novelStore.keyword = novel.getTitle();
                ArrayList<NovelItem> recent = this.novelStore.loadNovels("recent_open_novel");
                int lastChapter = 0;
                if (recent.size() > 0) {
                    // Without a recent-open row the novel restores at chapter 0.
                    lastChapter = recent.get(0).getUpdatedAt();
                }
                NovelDatabaseHelper store = this.novelStore;
                store.downloadMode = Boolean.FALSE;
                Cursor cursor = store.queryChapters(novel);
                if (cursor != null && cursor.getCount() > 0) {
                    NovelConfig.chapterCursor = cursor;
                    NovelConfig.chapterIndex = lastChapter;
                    if (NovelConfig.chapterCursor.moveToPosition(NovelConfig.chapterIndex)) {
                        String novelName = novel.getAuthor();
                        String image = novel.getCoverPath();
                        BookDetail chapter = CursorMapper.toChapter(NovelConfig.chapterCursor, NovelConfig.chapterIndex,
                                novelName, NovelConfig.isOfflineNovel);
                        if (chapter != null) {
                            updateTrackInfo(chapter.getUrl(), novelName, lastChapter + 1, cursor.getCount(),
                                    chapter.getStatus(), image, "cat");
                        }
                    }
                }
            }
        }
    }

    /**
     * Names and values are parallel arrays indexed by the chosen row; the colour applies to the
     * reader at once and is stored under reader_bg_color.
     */
    private void showBackgroundColorDialog() {
        final CharSequence[] colors = {"Black", "White", "Gray", "Dark Blue"};
        final int[] colorValues = {Color.BLACK, Color.WHITE, Color.DKGRAY, Color.rgb(0, 0, 50)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Background Color");
        builder.setItems(colors, (dialog, which) -> {
            backgroundColor = colorValues[which];
            if (chapterList != null) {
                chapterList.setBackgroundColor(backgroundColor);
            }
            novelStore.saveIntSetting("reader_bg_color", backgroundColor);
        });
        builder.show();
    }

    private void showVoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.chon_giong_doc);
        String[] options;
        switch (NovelConfig.language) {
            case "en":
                options = NovelConfig.voiceLabelsEnAll.clone();
                break;
            case "zh":
                options = NovelConfig.voiceGenderLabelsZh.clone();
                break;
            default:
                options = NovelConfig.voiceGenderLabelsVi.clone();
        }
        Cursor cursor = NovelConfig.chapterCursor;
        if (cursor != null && cursor.getCount() > NovelConfig.chapterIndex) {
            NovelItem novel = viewModel.getCurrentNovel().getValue();
            String novelName = novel != null ? novel.getAuthor() : "";
            BookDetail chapter = CursorMapper.toChapter(NovelConfig.chapterCursor, NovelConfig.chapterIndex, novelName,
                    NovelConfig.isOfflineNovel);
            if (chapter != null) {
                // Voices already downloaded for this chapter get a check mark
                Integer downloadedVoices = chapter.getRating();
                Integer index = 0;
                for (int i = 0; i < options.length; i++) {
                    String option = options[i];
                    // The rating's decimal digits list voices already downloaded for this chapter:
                    // rating 13 checks rows 1 and 3. Row 0 is never checked.
                    if (index.intValue() != 0 && ("" + downloadedVoices).contains("" + index)) {
                        options[index.intValue()] = "\u2714 " + option;
                    } else {
                        options[index.intValue()] = "    " + option;
                    }
                    index = index.intValue() + 1;
                }
            }
        }
        // Choosing a voice stores it under choose_voice, updates the badges and replays the
        // chapter with usePlayPos true.
        builder.setSingleChoiceItems(options, NovelConfig.voiceIndex, (dialog, which) -> {
            NovelConfig.voiceIndex = which;
            updateBadges();
            novelStore.saveIntegerSetting("choose_voice", which);
            playCurrentNovel(Boolean.TRUE);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void onUserInfoLoaded(Event event) {
        ContentRequest userInfo = (ContentRequest) event.getContentIfNotHandled();
        // Observer of user info; besides the header refresh it stores whether the account is a
        // member.
        if (userInfo != null) {
            // The reply replaced NovelConfig.apiClient, so the endpoints and tokens load into it.
            refreshCredits();
            resetPlayerStatus();
            refreshUserViews();
            loadAdsState(this);
            novelStore.setUserIsMember(userInfo.getEnabled());
        }
    }

    /**
     * Builds the volume dialog over the music stream; returns early while a speed or volume dialog
     * is showing.
     */
    private void showVolumeDialog() {
        Dialog dialog = this.activeDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        this.activeDialog = new Dialog(this);
        this.activeDialog.setContentView(R.layout.layout_dailog_volume);
        this.activeDialog.setTitle(getResources().getString(R.string.volume));
        SeekBar seekBar = (SeekBar) this.activeDialog.findViewById(R.id.seekBar_volume);
        // The bar has four steps per system volume step
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 4);
        // A system volume of 7 starts the bar at 28.
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 4);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // With the checkbox set, the bar drives only the background music player's volume
                // as a fraction: 30 out of 60 gives 0.5.
                if (((CheckBox) activeDialog.findViewById(R.id.checkbox_changeTargetVolume)).isChecked()) {
                    ExoPlayer musicPlayer = NovelConfig.musicPlayer;
                    if (musicPlayer != null) {
                        musicPlayer.setVolume(progress / (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 4.0F));
                    }
                    return;
                }
                // Otherwise integer division maps the bar back to system steps: 37 becomes 9.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress / 4, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        this.activeDialog.show();
        this.activeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Observer of the favourite flag; picks the heart drawable matching it when the bar and its
     * button exist.
     */
    private void updateFavoriteIcon(Boolean isFavorite) {
        if (isFavorite != null) {
            PlayerControls controls = this.playerBar;
            if (controls != null) {
                ImageView favoriteButton = controls.favoriteButton;
                if (favoriteButton != null) {
                    favoriteButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                            isFavorite.booleanValue() ? R.drawable.ic_heart_outline_white1
                            : R.drawable.ic_heart_outline_white, null));
                }
            }
        }
    }

    /**
     * Rows open the four reader dialogs in the order listed.
     */
    private void showSettingsDialog() {
        final CharSequence[] options = {"Change Background Color", "Change Text Color", "Auto Scroll", "Change Text Size"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Settings");
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                showBackgroundColorDialog();
                return;
            }
            if (which == 1) {
                showTextColorDialog();
                return;
            }
            if (which == 2) {
                showAutoScrollDialog();
                return;
            }
            if (which == 3) {
                showTextSizeDialog();
            }
        });
        builder.show();
    }

    /**
     * Observer of the play state; a null value is skipped.
     */
    private void onPlaybackActiveChanged(Boolean isPlaying) {
        if (isPlaying != null) {
            setPlaybackActive(isPlaying);
        }
    }

    /**
     * Same pattern as the background dialog: parallel arrays, applied at once and stored under
     * reader_text_color.
     */
    private void showTextColorDialog() {
        final CharSequence[] colors = {"White", "Black", "Light Gray", "Yellow"};
        final int[] colorValues = {Color.WHITE, Color.BLACK, Color.LTGRAY, Color.YELLOW};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Text Color");
        builder.setItems(colors, (dialog, which) -> {
            textColor = colorValues[which];
            if (chapterAdapter != null) {
                chapterAdapter.setTextColor(textColor);
                chapterAdapter.notifyDataSetChanged();
            }
            novelStore.saveIntSetting("reader_text_color", textColor);
        });
        builder.show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        dialogShowing = false;
    }

    private void showTextSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Text Size");
        SeekBar seekBar = new SeekBar(this);
        // Sizes range from 10 to 30
        seekBar.setMax(20);
        seekBar.setProgress(textSize - 10);
        builder.setView(seekBar);
        builder.setPositiveButton("Apply", (dialog, which) -> {
            // Progress 6 gives size 16, and the bar's 0 to 20 maps to 10 to 30.
            textSize = seekBar.getProgress() + 10;
            if (chapterAdapter != null) {
                chapterAdapter.setTextSize(textSize);
                chapterAdapter.notifyDataSetChanged();
            }
            novelStore.saveIntSetting("reader_text_size", textSize);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Marks the active background music slot; labels are cloned so the marks do not change
     * NovelConfig's array.
     */
    private void showBackgroundMusicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ch\u1ecdn Nh\u1ea1c N\u1ec1n:");
        String[] options = NovelConfig.backgroundMusicLabels.clone();
        Integer index = 0;
        for (String option : options) {
            if (NovelConfig.backgroundMusicIndex == index.intValue()) {
                options[index.intValue()] = "\u2714 " + option;
            } else {
                options[index.intValue()] = "    " + option;
            }
            index = index.intValue() + 1;
        }
        builder.setItems(options, (dialog, which) -> onBackgroundMusicSelected(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Always reports the finished ad first. For app language "vn" the novel replays at once. For
     * other languages the reward type and amount go to the reward URL, with the logged-in token
     * and cookie, or else the anonymous token when one exists.
     */
    private void onRewardEarned(RewardItem reward) {
        Log.i("SSV", "Reward earned by user. Server will be notified by Google.");
        notifyWatchAdsFinished();
        if (!"vn".equals(NovelConfig.language)) {
            int rewardAmount = reward.getAmount();
            String rewardType = reward.getType();
            try {
                JSONObject rewardData = new JSONObject();
                rewardData.put("rewardType", rewardType);
                rewardData.put("rewardAmount", "" + rewardAmount);
                ContentRequest account = NovelConfig.apiClient;
                if (account != null && account.getOffset().intValue() > 0
                        && !NovelConfig.apiClient.getTitle().isEmpty()) {
                    rewardData.put("websocketToken", NovelConfig.apiClient.getTitle());
                    rewardData.put("cookie", novelStore.getCookie());
                } else {
                    ContentRequest anonymousAccount = NovelConfig.apiClient;
                    if (anonymousAccount != null && !anonymousAccount.getDescription().isEmpty()) {
                        rewardData.put("websocketToken2", NovelConfig.apiClient.getDescription());
                    }
                }
                viewModel.updateWatchAds(NovelConfig.rewardUrl, rewardData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        playCurrentNovel(Boolean.TRUE);
    }

    /**
     * Entry point for the TTS settings button. ttsEngineName is cleared so onTtsInitResult records
     * the new default, and any earlier instance is shut down before a new one is created.
     */
    private void initTts() {
        LoadingDialog loadingDialog = LoadingDialog.get(this);
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.loading_tts_engines));
            loadingDialog.show();
        }
        ttsEngineName = null;
        if (settingsTts != null) {
            settingsTts.shutdown();
        }
        settingsTts = new TextToSpeech(this, status -> runOnUiThread(() -> onTtsInitResult(status)));
    }

    /**
     * Server-side verification uses the logged-in token (positive offset, non-empty title), else
     * the anonymous token, else nothing. Without a user id the ad still shows, only without
     * verification options.
     */
    private void onWatchAdsConfirmed(DialogInterface dialog, int which) {
        dialogShowing = false;
        RewardedAd rewardedAd = mRewardedAd;
        if (rewardedAd == null) {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        rewardedAd.setFullScreenContentCallback(new LoadCallback(this));
        ContentRequest account = NovelConfig.apiClient;
        String userId;
        String customData;
        if (account != null) {
            if (account.getOffset().intValue() > 0 && !NovelConfig.apiClient.getTitle().isEmpty()) {
                userId = NovelConfig.apiClient.getTitle();
                customData = "user_type=logged_in";
            } else if (!NovelConfig.apiClient.getDescription().isEmpty()) {
                userId = NovelConfig.apiClient.getDescription();
                customData = "user_type=anonymous";
            } else {
                userId = "";
                customData = "";
            }
        } else {
            userId = "";
            customData = "";
        }
        if (!userId.isEmpty()) {
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder().setUserId(userId).setCustomData(customData).build();
            mRewardedAd.setServerSideVerificationOptions(options);
            Log.i("SSV", "SSV Options set for userId");
        } else {
            Log.w("SSV", "Could not set SSV options, userId is empty.");
        }
        mRewardedAd.show(this, this::onRewardEarned);
    }

    /**
     * Any running loop is cancelled first, so two never run. Each tick scrolls scrollSpeed / 10
     * pixels and reposts itself with a 1 ms delay, so speed 50 moves 5 pixels per tick and speeds
     * under 10 move 0. The loop ends on cancel or when chapterList is null.
     */
    private void startAutoScroll() {
        cancelAutoScroll();
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                if (chapterList != null) {
                    chapterList.scrollBy(0, scrollSpeed / 10);
                    mainHandler.postDelayed(this, 1L);
                }
            }
        };
        mainHandler.post(autoScrollTask);
    }

    private void onWatchAdsCancelled(DialogInterface dialog, int which) {
        dialogShowing = false;
        dialog.dismiss();
    }

    private void onPromptDismissed(DialogInterface dialog) {
        dialogShowing = false;
    }

    private void cancelAutoScroll() {
        Runnable task = autoScrollTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
            autoScrollTask = null;
        }
    }

    /**
     * Hides the action bar, the player controls and the system bars, and disables dragging the
     * bottom sheet. A swipe shows the bars briefly.
     */
    private void enterFullscreenMode() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (playerControls != null) {
            playerControls.setVisibility(View.GONE);
        }
        if (fullscreenActionsButton != null) {
            fullscreenActionsButton.setVisibility(View.VISIBLE);
        }
        if (fullscreenButton != null) {
            fullscreenButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // The sheet view is disabled while fullscreen and enabled again in exitFullscreenMode.
        bottomSheetView.setEnabled(false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Flips the flag and calls the enter or exit routine for the new state.
     */
    private void toggleFullscreen() {
        boolean wasFullscreen = fullscreen;
        fullscreen = !wasFullscreen;
        if (!wasFullscreen) {
            enterFullscreenMode();
            return;
        }
        exitFullscreenMode();
    }

    private void exitFullscreenMode() {
        // Back and collapsing the sheet leave through here too, so the flag is cleared here.
        fullscreen = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        if (playerControls != null) {
            playerControls.setVisibility(View.VISIBLE);
        }
        if (fullscreenActionsButton != null) {
            fullscreenActionsButton.setVisibility(View.GONE);
        }
        if (fullscreenButton != null) {
            fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        }
        bottomSheetView.setEnabled(true);
        // Leaving fullscreen also stops any auto-scroll started from the fullscreen settings
        // button.
        cancelAutoScroll();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * The TTS server shows as #4 and the live server as #3 whatever their index values; any other
     * server shows its index. The speed badge shows the current mode's speed to one decimal.
     */
    private void updateBadges() {
        if (serverBadge != null) {
            String label = NovelConfig.serverIndex == NovelConfig.ttsServer ? "#4"
                    : NovelConfig.serverIndex == NovelConfig.liveServer ? "#3"
                    : "#" + String.valueOf(NovelConfig.serverIndex);
            serverBadge.setText(label);
        }
        if (voiceBadgeTextView != null) {
            voiceBadgeTextView.setText(String.valueOf(NovelConfig.voiceIndex));
        }
        if (speedBadgeTextView != null) {
            speedBadgeTextView.setText(String.format("x%.1f",
                    Float.valueOf(NovelConfig.isTtsMode ? NovelConfig.ttsSpeed : NovelConfig.audioSpeed)));
        }
    }

    /**
     * Sends a seek to the service. The TTS server takes the raw progress. Other servers turn
     * progress into a position using the player duration, or the buffered position when the duration is negative. If
     * there is no player, the intent is sent without a "seekto" extra.
     */
    @Override
    public void seekTo(int progress) {
        try {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.ACTION_SEEKTO");
            if (NovelConfig.serverIndex == NovelConfig.ttsServer) {
                intent.putExtra("seekto", progress);
            } else {
                ExoPlayer player = NovelConfig.chapterPlayer;
                if (player != null) {
                    if (player.getDuration() < 0L) {
                        intent.putExtra("seekto", ApiHelper.percentToMillis(progress, NovelConfig.chapterPlayer.getBufferedPosition()));
                    } else {
                        intent.putExtra("seekto", ApiHelper.percentToMillis(progress, NovelConfig.chapterPlayer.getDuration()));
                    }
                }
            }
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            startPlayerService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes NovelConfig.isFavorite as the current state and keys the favourite table by novel
     * title, then flips both the config flag and the view model flag.
     */
    public void toggleFavoriteState() {
        NovelItem novel = viewModel.getCurrentNovel().getValue();
        if (novel != null) {
            boolean isFavorite = NovelConfig.isFavorite;
            if (isFavorite) {
                novelStore.removeFavorite(novel.getTitle());
                Toast.makeText(this, getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
            } else {
                novelStore.insertNovelIntoTable(novel, "fav_novel");
                Toast.makeText(this, getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
            }
            NovelConfig.isFavorite = !isFavorite;
            viewModel.updateIsFavorite(!isFavorite);
            return;
        }
        Toast.makeText(this, "Please choose one novel", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches audio-focus handling on or off when the manager exists.
     */
    public void setBypassAudioFocus(boolean bypass) {
        AudioFocusManager manager = this.audioFocusManager;
        if (manager != null) {
            manager.setFocusIgnored(bypass);
        }
    }

    /**
     * Asks the service to resend player information; onResume calls it when the bar shows no song
     * name.
     */
    public void requestMoreInfo() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.ACTION_NEED_MORE_INFO");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    /**
     * Reloads user info only when a cookie is stored.
     */
    public void refreshUserData() {
        if (novelStore.getHasCookieStored()) {
            viewModel.loadUserInfo(NovelConfig.urlUserInfo, novelStore.getCookie());
        }
    }

    /**
     * Reloads the app config with the stored cookie.
     */
    @Override
    public void refreshCredits() {
        viewModel.loadAppConfig(NovelConfig.urlAppDetail, novelStore.getCookie());
    }

    public void openUpdateScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("need_update", "true");
        startActivity(intent);
    }

    /**
     * Reads the enhancer setting into loudnessEnabled, which also gates onLoudnessChanged; running
     * it on each resume picks up a change made in settings.
     */
    public void updateLoudnessVisibility() {
        NovelDatabaseHelper store = this.novelStore;
        if (store != null && loudnessContainer != null) {
            boolean enabled = loudnessEnabled = store.getLoudnessEnhancerEnabled();
            loudnessContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the speed of the current mode to the local player once it is ready, with pitch left
     * at 1.0.
     */
    public void applyPlaybackSpeed() {
        float speedToApply = NovelConfig.isTtsMode ? NovelConfig.ttsSpeed : NovelConfig.audioSpeed;
        if (NovelConfig.chapterPlayer != null && NovelConfig.playerReady) {
            PlaybackParameters params = new PlaybackParameters(speedToApply, 1.0F);
            NovelConfig.chapterPlayer.setPlaybackParameters(params);
        }
    }

    /**
     * A lasting focus loss stops the service's playback rather than pausing it.
     */
    @Override
    public void onFocusLoss() {
        Timber.i("AudioFocus: Lost");
        Log.i("WebSocket", "Stop Playback");
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.STOP");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    @Override
    public void togglePlay() {
        Timber.d("PlayerAction: onPlayPauseClicked");
        togglePlayback();
    }

    /**
     * Does nothing until the drawer has inflated its view. Fills the header from
     * NovelConfig.apiClient; a positive offset shows the checked-in text and, after at least one
     * reward, replays the novel.
     */
    public void refreshUserViews() {
        if (navigationView == null) {
            return;
        }
        vipRequestText.setText(NovelConfig.apiClient.getLimit().toString());
        vipDownloadText.setText(NovelConfig.apiClient.getCount().toString());
        vipVoiceRequestText.setText(NovelConfig.apiClient.getIndex().toString());
        vipRemoveAdsText.setText(NovelConfig.apiClient.getEnabled().booleanValue() ? "Yes" : "No");
        appNameInfoText.setText(getResources().getString(R.string.app_name) + " " + NovelConfig.apiClient.getName());
        String header = getString(R.string.diem_danh_header);
        String status;
        if (NovelConfig.apiClient.getOffset().intValue() > 0) {
            status = header + getString(R.string.ok_diem_danh);
            if (rewardCount.intValue() > 0) {
                playCurrentNovel(Boolean.TRUE);
            }
        } else {
            status = header + getString(R.string.no_need_diem_danh);
        }
        String text = status + " - " + NovelConfig.apiClient.getUrl();
        diemDanhTimeText.setText(text);
    }

    @Override
    public void openTtsConfig() {
        initTts();
    }

    /**
     * Pauses playback before the reward prompt so audio does not run under the ad.
     */
    @Override
    public void showAd() {
        Timber.d("PlayerAction: onWatchAdClicked");
        pauseIfPlaying();
        showRewardedAdPrompt();
    }

    /**
     * Resumes the chapter player and the background music when each is not already playing; on the
     * TTS server a play intent is sent to the service too.
     */
    @Override
    public void onFocusGain() {
        Timber.i("AudioFocus: Gained");
        Log.i("WebSocket", "Resume Playback");
        ExoPlayer player = NovelConfig.chapterPlayer;
        if (player != null && !player.isPlaying()) {
            NovelConfig.chapterPlayer.play();
        }
        if (NovelConfig.serverIndex == NovelConfig.ttsServer) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.ACTION_PLAY");
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            startPlayerService(intent);
        }
        ExoPlayer musicPlayer = NovelConfig.musicPlayer;
        if (musicPlayer != null && !musicPlayer.isPlaying()) {
            NovelConfig.musicPlayer.play();
        }
    }

    @Override
    public void toggleSpeed() {
        Timber.d("PlayerAction: onSpeedClicked");
        showSpeedDialog();
    }

    @Override
    public void stopTimer() {
        Timber.d("PlayerAction: onStopTimerClicked");
        showSleepTimerDialog();
    }

    @Override
    public void share() {
        Timber.d("PlayerAction: onShareClicked");
        shareCurrentChapter();
    }

    /**
     * Swaps the main fragment using the open transition. If clearBackStack was set, the back
     * stack is popped first, and the flag is then cleared. An expanded bottom sheet is collapsed.
     */
    public void replaceFragment(Fragment fragment, String tag, FragmentManager manager) {
        if (NovelConfig.clearBackStack) {
            FragmentManager supportManager = getSupportFragmentManager();
            // The loop bound is read again on every pass, but popBackStack pops asynchronously, so the count
            // does not drop during the loop.
            for (int i = 0; i < supportManager.getBackStackEntryCount(); i++) {
                manager.popBackStack();
            }
            NovelConfig.clearBackStack = Boolean.FALSE;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment, fragment, tag);
        transaction.commit();
        getSupportActionBar().setTitle(tag);
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void toggleServer() {
        Timber.d("PlayerAction: onServerClicked");
        showServerDialog();
    }

    /**
     * Boxes the static flag; callers unbox it for their checks.
     */
    public Boolean getForegroundState() {
        return foreground;
    }

    /**
     * Returns at once while an ad is held, so at most one interstitial is cached. A failed load
     * clears the field, so the next call retries.
     */
    public void loadInterstitialAd() {
        if (mInterstitialAd != null) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.admob_intertestial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                onLoaded(ad);
            }

            public void onLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
        });
    }

    @Override
    public void onFocusLossTransient() {
        Timber.i("AudioFocus: Lost Transient");
        Log.i("WebSocket", "Pause Playback");
        ExoPlayer player = NovelConfig.chapterPlayer;
        if (player != null && player.isPlaying()) {
            NovelConfig.chapterPlayer.pause();
        }
        if (NovelConfig.serverIndex == NovelConfig.ttsServer) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.PAUSE");
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            startPlayerService(intent);
        }
        ExoPlayer musicPlayer = NovelConfig.musicPlayer;
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            NovelConfig.musicPlayer.pause();
        }
    }

    /**
     * Buffering counts as not playing: isBuffer true sets isPlaying false. Posted to the UI thread
     * since it may be called from a service result.
     */
    public void updateBufferingState(Boolean isBuffer) {
        runOnUiThread(() -> {
            viewModel.updateIsPlaying(!isBuffer);
            PlayerControls controls = this.playerBar;
            if (controls != null) {
                controls.updateBufferingState(isBuffer);
            }
        });
    }

    /**
     * Loads a rewarded ad with a 10-second HTTP timeout; on success it is kept in mRewardedAd
     * until shown.
     */
    public void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(10000).build();
        // The "Prepare Ads" dialog appears only while a user is waiting for an ad, and is reused
        // if one already exists.
        if (pendingRewardedAd && !isFinishing()) {
            if (adLoadingDialog == null) {
                adLoadingDialog = LoadingDialog.create(this);
                adLoadingDialog.setMessage("Prepare Ads");
                adLoadingDialog.setProgress(0);
            }
            adLoadingDialog.show();
        }
        RewardedAd.load(this, getString(R.string.admob_reward_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                mRewardedAd = null;
                // Mode 0 is a silent preload. In mode 1 a waiting request is cleared and the panel
                // and loading dialog close.
                if (rewardedAdMode != 0) {
                    Log.i("WebSocket", adError.getResponseInfo().toString());
                    if (pendingRewardedAd) {
                        pendingRewardedAd = Boolean.FALSE;
                        collapseSlidePanel();
                        mRewardedAd = null;
                        LoadingDialog dialog = adLoadingDialog;
                        if (dialog != null) {
                            dialog.close();
                            adLoadingDialog = null;
                        }
                    }
                }
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                onLoaded(ad);
            }

            public void onLoaded(RewardedAd ad) {
                mRewardedAd = ad;
                LoadingDialog dialog = adLoadingDialog;
                if (dialog != null) {
                    dialog.close();
                    adLoadingDialog = null;
                }
                // A waiting user gets the prompt once the ad arrives, but only while in the
                // foreground; otherwise the request stays pending.
                if (pendingRewardedAd && getForegroundState()) {
                    showRewardedAdPrompt();
                    pendingRewardedAd = Boolean.FALSE;
                }
            }
        });
    }

    /**
     * Scans at most 50 running services for PlayerService by class name, logging each one seen.
     */
    public boolean isPlayerServiceRunning() {
        String serviceName = PlayerService.class.getName();
        boolean running = false;
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(50)) {
            Log.i("WebSocket", service.service.getClassName());
            if (service.service.getClassName().equals(serviceName)) {
                running = true;
            }
        }
        return running;
    }

    public void trackMenuSelect(String itemId, String name) {
        logEvent(itemId, name, "select_content");
    }

    /**
     * With a panel that is hidden, collapses the bottom sheet; with the panel visible it hides the
     * panel. When there is no panel nothing is done.
     */
    @Override
    public void collapseSlidingPanel() {
        SlideUp panel = slidePanel;
        if (panel != null && !panel.isVisible()) {
            if (bottomSheetView != null) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
        } else {
            SlideUp openPanel = slidePanel;
            if (openPanel != null) {
                openPanel.hide();
            }
        }
    }

    /**
     * Builds a new bundle per event and keeps the last one in mFirebaseAnalyticsBundle.
     */
    public void logEvent(String itemId, String name, String event) {
        mFirebaseAnalyticsBundle = new Bundle();
        mFirebaseAnalyticsBundle.putString("item_id", itemId);
        mFirebaseAnalyticsBundle.putString("item_name", name);
        mFirebaseAnalytics.logEvent(event, mFirebaseAnalyticsBundle);
    }

    @Override
    public void toggleBackgroundMusic() {
        Timber.d("PlayerAction: onBackgroundMusicClicked");
        showBackgroundMusicDialog();
    }

    /**
     * Asks the service for the next track; also used by the next and fast-forward media keys and
     * by code 1019.
     */
    public void skipTrack() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.SKIP");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    @Override
    public void skipForward() {
        Timber.d("PlayerAction: onNextClicked");
        skipTrack();
    }

    public boolean handleNavigationItem(MenuItem item) {
        int id = item.getItemId();
        // Offline, the novel, VIP purchase and login items do nothing and the drawer stays open.
        if (!ApiHelper.isNetworkAvailable(this) && Arrays.asList(new Integer[]{R.id.nav_novel, R.id.nav_buyvip,
                R.id.nav_login_logout}).contains(id)) {
            return true;
        }
        if (id == R.id.nav_home) {
            replaceFragment(new FragmentHome(), getResources().getString(R.string.home), fragmentManager);
            trackMenuSelect("menu_select", "Menu Home");
            item.setCheckable(true);
        } else if (id == R.id.nav_novel) {
            replaceFragment(new FragmentNovel(), getResources().getString(R.string.novels), fragmentManager);
            trackMenuSelect("menu_select", "Menu Novel");
            item.setCheckable(true);
        } else if (id == R.id.nav_down) {
            replaceFragment(new FragmentFav(), getResources().getString(R.string.downloadNovel), fragmentManager);
            trackMenuSelect("menu_select", "Menu Download Novel");
            item.setCheckable(true);
        } else if (id == R.id.nav_fav) {
            Fragment favFragment = new FragmentFav();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "fav_novel");
            favFragment.setArguments(bundle);
            replaceFragment(favFragment, getResources().getString(R.string.novel_fav), fragmentManager);
            trackMenuSelect("menu_select", "Menu Fav Novel");
            item.setCheckable(true);
        } else if (id == R.id.nav_recent) {
            Fragment recentFragment = new FragmentFav();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "recent_novel");
            recentFragment.setArguments(bundle);
            replaceFragment(recentFragment, getResources().getString(R.string.recently_played), fragmentManager);
            trackMenuSelect("menu_select", "Menu Download Novel");
            item.setCheckable(true);
        } else {
            // The rate item opens the reward prompt and returns before the drawer is closed.
            if (id == R.id.nav_rate) {
                showRewardedAdPrompt();
                return true;
            }
            if (id == R.id.nav_request_vip) {
                // The VIP request page lives under the base URL with its "api-app/" part removed.
                String url = (NovelConfig.baseUrl + "vip/request").replace("api-app/", "");
                trackMenuSelect("menu_select", "Menu Request VIP");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_chat) {
                String url = NovelConfig.language.equals("vn") ? "https://m.me/examplepagevn"
                        : "https://m.me/examplepageen";
                trackMenuSelect("menu_select", "Menu Chat Apps");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_buyvip) {
                trackMenuSelect("menu_select", "Menu About Apps");
                startActivity(new Intent(this, BuyVIPActivity.class));
            } else if (id == R.id.nav_login_logout) {
                trackMenuSelect("menu_select", "Menu Login / Logout");
                // A stored cookie without a purchase token counts as logged in, so this item logs
                // out by clearing the cookie, the account, the Java cookie handler and the WebView
                // cookies; otherwise it opens the login fragment.
                if (novelStore.getHasCookieStored() && novelStore.getPurchaseToken().isEmpty()) {
                    novelStore.saveCookie("");
                    novelStore.setHasCookieStored(Boolean.FALSE);
                    NovelConfig.apiClient = new ContentRequest();
                    CookieHandler.setDefault(new java.net.CookieManager());
                    CookieManager.getInstance().removeAllCookies(null);
                    refreshUserViews();
                } else {
                    replaceFragment(new FragmentLogin(), getResources().getString(R.string.login), fragmentManager);
                }
            } else if (id == R.id.nav_enable_notifications) {
                new AlertDialog.Builder(this).setTitle(R.string.enable_notifications)
                        .setMessage(R.string.post_notification_message)
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13; on
                        // earlier versions Allow does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                        }
                    }
                }).setNegativeButton("Not Now", null).show();
            }
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Animates the like view, flips the favourite and like buttons together, then flips the stored
     * favourite.
     */
    @Override
    public void toggleFavorite() {
        Timber.d("PlayerAction: onFavoriteClicked");
        PlayerControls controls = this.playerBar;
        if (controls != null) {
            ApiHelper.animateTransition(controls.likeBackgroundView, controls.likeButton);
            ImageView favoriteButton = this.playerBar.favoriteButton;
            favoriteButton.setSelected(!favoriteButton.isSelected());
            this.playerBar.likeButton.setSelected(this.playerBar.favoriteButton.isSelected());
            toggleFavoriteState();
        }
    }

    /**
     * Builds the dictionary dialog: the current novel's rules are listed, tapping one loads it for
     * editing, and Add, Apply and Close buttons act on it. Edit state lives in ruleIds[0] and in
     * the button text and visibility.
     */
    @Override
    public void openDictionary() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_dictionary, null);
        builder.setView(dialogView);
        final EditText searchBox = (EditText) dialogView.findViewById(R.id.edittext_search_term);
        final EditText replaceBox = (EditText) dialogView.findViewById(R.id.edittext_replace_term);
        final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_search_mode);
        final CheckBox allNovelsCheck = (CheckBox) dialogView.findViewById(R.id.checkbox_apply_all);
        final Button addButton = (Button) dialogView.findViewById(R.id.btn_add_rule);
        final ListView rulesList = (ListView) dialogView.findViewById(R.id.listview_dictionary_rules);
        final Button applyButton = (Button) dialogView.findViewById(R.id.btn_apply_changes);
        final Button closeButton = (Button) dialogView.findViewById(R.id.btn_close_dictionary);
        // Added at child index 6 of the root LinearLayout and shown only while a rule is being
        // edited.
        final Button cancelEditButton = new Button(this);
        cancelEditButton.setText(R.string.h_y_s_a);
        ((LinearLayout) dialogView).addView(cancelEditButton, 6);
        cancelEditButton.setVisibility(View.GONE);
        // Holds the id of the rule being edited, -1 when adding a new one
        final long[] ruleIds = {-1L};
        final String[] searchModes = {getString(R.string.ch_nh_x_c), getString(R.string.ch_a),
                getString(R.string.b_t_u_b_ng), getString(R.string.k_t_th_c_b_ng)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, searchModes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);
        final AlertDialog dialog = builder.create();
        // Kept in a field because saveRule reads it.
        caseInsensitiveBox = (CheckBox) dialogView.findViewById(R.id.checkbox_case_insensitive);
        ruleRefreshTask = new Runnable() {
            @Override
            public void run() {
                NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
                if (currentNovel != null) {
                    // Rules are queried by the current novel's title; with no current novel the
                    // list keeps its old adapter.
                    Cursor cursor = novelStore.queryDictionary(currentNovel.getTitle());
                    if (cursor != null) {
                        String[] fromColumns = {"search_term", "replace_term"};
                        int[] toViews = {R.id.textview_rule_search, R.id.textview_rule_replace};
                        SimpleCursorAdapter adapter = new SimpleCursorAdapter(MainActivity.this,
                                R.layout.list_item_dictionary_rule, cursor, fromColumns, toViews, 0) {
                            @Override
                            public void bindView(View view, Context context, Cursor rowCursor) {
                                super.bindView(view, context, rowCursor);
                                TextView searchText = (TextView) view.findViewById(R.id.textview_rule_search);
                                TextView replaceText = (TextView) view.findViewById(R.id.textview_rule_replace);
                                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.btn_delete_rule);
                                // Each row captures its own rule id for the delete button, because
                                // the cursor moves on to other rows after binding.
                                final long ruleId = rowCursor.getLong(rowCursor.getColumnIndexOrThrow("_id"));
                                String searchTerm = rowCursor.getString(rowCursor.getColumnIndexOrThrow("search_term"));
                                String replaceTerm = rowCursor.getString(rowCursor.getColumnIndexOrThrow("replace_term"));
                                int searchMode = rowCursor.getInt(rowCursor.getColumnIndexOrThrow("search_mode"));
                                switch (searchMode) {
                                    case 0:
                                        searchText.setText(getString(R.string.ch_nh_x_c) + ": " + searchTerm);
                                        break;
                                    case 1:
                                        searchText.setText(getString(R.string.ch_a) + ": " + searchTerm);
                                        break;
                                    case 2:
                                        searchText.setText(getString(R.string.b_t_u_b_ng) + ": " + searchTerm);
                                        break;
                                    case 3:
                                        searchText.setText(getString(R.string.k_t_th_c_b_ng) + ": " + searchTerm);
                                        break;
                                    default:
                                        // Modes outside 0 to 3 get a generic label.
                                        searchText.setText(getString(R.string.t_m) + ": " + searchTerm);
                                        break;
                                }
                                // An empty replacement is shown as a deletion label.
                                if (replaceTerm.isEmpty()) {
                                    replaceText.setText("-> " + getString(R.string.x_a));
                                } else {
                                    replaceText.setText("-> " + replaceTerm);
                                }
                                deleteButton.setOnClickListener(deleteView -> deleteRule(ruleId, deleteView));
                            }

                            private void deleteRule(long ruleId, View deleteView) {
                                novelStore.deleteDictionaryEntry(ruleId);
                                runOnUiThread(ruleRefreshTask);
                            }
                        };
                        rulesList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        ruleRefreshTask.run();
        rulesList.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            ruleIds[0] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String searchTerm = cursor.getString(cursor.getColumnIndexOrThrow("search_term"));
            String replaceTerm = cursor.getString(cursor.getColumnIndexOrThrow("replace_term"));
            String novelId = cursor.getString(cursor.getColumnIndexOrThrow("novel_id"));
            int mode = cursor.getInt(cursor.getColumnIndexOrThrow("search_mode"));
            boolean isInsensitive = cursor.getInt(cursor.getColumnIndexOrThrow("case_insensitive")) == 1;
            // Novel id "0" marks a rule that applies to every novel.
            if (novelId.equals("0")) {
                allNovelsCheck.setChecked(true);
            } else {
                allNovelsCheck.setChecked(false);
            }
            searchBox.setText(searchTerm);
            replaceBox.setText(replaceTerm);
            typeSpinner.setSelection(mode);
            caseInsensitiveBox.setChecked(isInsensitive);
            addButton.setText("Update Rule");
            cancelEditButton.setVisibility(View.VISIBLE);
        });
        cancelEditButton.setOnClickListener(v -> {
            ruleIds[0] = -1L;
            searchBox.setText("");
            replaceBox.setText("");
            addButton.setText("Add Rule");
            cancelEditButton.setVisibility(View.GONE);
        });
        addButton.setOnClickListener(v -> saveRule(searchBox, allNovelsCheck, replaceBox, typeSpinner, ruleIds,
                addButton, cancelEditButton, v));
        applyButton.setOnClickListener(v -> applyChanges(dialog, v));
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shared by the watch-ad button and the rate menu item. Offline it shows a message; with no
     * loaded ad it marks the request pending in mode 1 and loads, and loadRewardedAd calls back
     * here once the ad arrives.
     */
    public void showRewardedAdPrompt() {
        if (dialogShowing) {
            return;
        }
        if (!ApiHelper.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ket_noi_internet_de_tai_them);
            builder.setPositiveButton(R.string.ok, null);
            Dialog dialog = builder.create();
            dialog.setOnDismissListener(this::onDialogDismissed);
            dialogShowing = true;
            dialog.show();
            return;
        }
        // Reloads the app config on the first prompt after each resume.
        if (downloadPromptCount.intValue() == 0) {
            downloadPromptCount = downloadPromptCount.intValue() + 1;
            viewModel.loadAppConfig(NovelConfig.urlAppDetail, novelStore.getCookie());
        }
        if (mRewardedAd == null) {
            pendingRewardedAd = Boolean.TRUE;
            rewardedAdMode = 1;
            loadRewardedAd();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Users with and without a stored cookie see different title and message strings.
        if (novelStore.getHasCookieStored()) {
            builder.setTitle(R.string.download_too_much);
            builder.setMessage(R.string.continue_download_by_watch_ads);
        } else {
            builder.setTitle(R.string.download_too_much_anonymous);
            builder.setMessage(R.string.continue_download_by_watch_ads_anonymous);
        }
        builder.setPositiveButton(R.string.ok, this::onWatchAdsConfirmed);
        builder.setNegativeButton(R.string.cancel, this::onWatchAdsCancelled);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(this::onPromptDismissed);
        dialogShowing = true;
        dialog.show();
    }

    @Override
    public void toggleVolume() {
        Timber.d("PlayerAction: onVolumeClicked");
        showVolumeDialog();
    }

    /**
     * togglePlayback would start playback when stopped, so it is called only while playing.
     */
    public void pauseIfPlaying() {
        if (Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())) {
            togglePlayback();
        }
    }

    /**
     * Media keys reach handleMediaKey before the views; a consumed key never reaches the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleMediaKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void expandSlidingPanel() {
        if (bottomSheetView != null) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Playing: sends PAUSE and gives up audio focus. Not playing: requests focus first and does
     * nothing when it is denied, then sends ACTION_PLAY once playback has started or ACTION_FIRST
     * with the novel title, chapter index and offline flag.
     */
    public void togglePlayback() {
        if (Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.PAUSE");
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            startPlayerService(intent);
            audioFocusManager.abandonFocus();
            return;
        }
        if (audioFocusManager.requestFocus()) {
            Intent intent = new Intent(this, PlayerService.class);
            if (NovelConfig.playbackStarted) {
                intent.setAction("com.apps.trudio.action.ACTION_PLAY");
            } else {
                intent.setAction("com.apps.trudio.action.ACTION_FIRST");
                NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
                if (currentNovel == null) {
                    Toast.makeText(this, "No novel selected to play.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("com.apps.trudio.extra.NOVEL_ID", currentNovel.getTitle());
                intent.putExtra("com.apps.trudio.extra.START_POSITION", NovelConfig.chapterIndex);
                intent.putExtra("com.apps.trudio.extra.IS_OFFLINE", NovelConfig.isOfflineNovel);
            }
            intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
            startPlayerService(intent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Timber.d("NavigationItemSelected: %s", item.getTitle());
        menuViewId = item.getItemId();
        return handleNavigationItem(item);
    }

    /**
     * Records the novel in the download table only when its cover value is set.
     */
    public void downloadNovel(NovelItem novel) {
        if (novel != null && novel.getCover() != null) {
            novelStore.insertNovelIntoTable(novel, "download_novel");
        }
    }

    /**
     * Queues a download for each chapter marked by getFavorite, at most 20 in stream mode and 1000
     * otherwise, skipping chapters already saved with the current voice. Each queued chapter
     * lowers the account's download count by one.
     */
    public void downloadChapters(ArrayList allDetails, ArrayList savedDetails, NovelItem novel, Boolean isStream) {
        Integer downloadedCount = 0;
        int maxDownloads;
        if (isStream) {
            maxDownloads = 20;
        } else {
            maxDownloads = 1000;
        }
        for (Object item : allDetails) {
            BookDetail detail = (BookDetail) item;
            if (!detail.getFavorite()) {
                continue;
            }
            if (downloadedCount.intValue() >= maxDownloads) {
                Toast.makeText(this,
                        getResources().getString(R.string.already_download) + " " + maxDownloads,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            // Voice 0 is replaced by a default voice, 1 for English and 3 otherwise, so the link
            // and the saved digits name a real voice.
            int selectedVoice = NovelConfig.voiceIndex;
            Integer currentVoice = selectedVoice;
            if (selectedVoice == 0) {
                if (NovelConfig.language.equals("en")) {
                    currentVoice = 1;
                } else {
                    currentVoice = 3;
                }
            }
            BookDetail saved = new BookDetail();
            for (Object savedItem : savedDetails) {
                BookDetail candidate = (BookDetail) savedItem;
                if (candidate.getDescription().equals(detail.getDescription())) {
                    saved = candidate;
                    break;
                }
            }
            // Saved voices are the decimal digits of the rating: rating 13 with voice 3 is already
            // present, so only a toast appears.
            if (!("" + saved.getRating()).contains("" + currentVoice)) {
                boolean alreadySaved = saved.getTitle() != null;
                String link = detail.getJoinedNames();
                String linkDownload;
                // A link that already holds a query string takes its parameters after '&',
                // otherwise after '?'.
                if (link.contains("?s=")) {
                    linkDownload = link + "&voice=" + currentVoice + "&id=" + detail.getDescription() + "&novel_slug="
                            + novel.getCover() + "&lang=" + NovelConfig.language;
                } else {
                    linkDownload = link + "?voice=" + currentVoice + "&id=" + detail.getDescription() + "&novel_slug="
                            + novel.getCover() + "&lang=" + NovelConfig.language;
                }
                // The type parameter is audiobook for streams and download otherwise, and "/cdn/"
                // is rewritten to the download path.
                String finalLink = (isStream.booleanValue() ? linkDownload + "&type=audiobook"
                        : linkDownload + "&type=download").replace("/cdn/", "/api-app/download_reduce/");
                String uniqueId = novelStore.buildDownloadSongStatement(detail, finalLink, currentVoice, alreadySaved);
                Log.i("CachedDownLoadLink3", finalLink);
                DownloadHelper request = DownloadHelper.forMediaItem(this, MediaItem.fromUri(finalLink));
                String chapterId = detail.getDescription();
                String chapterTitle = detail.getTitle();
                String chapterName = detail.getUrl();
                // The custom data joins the row id from buildDownloadSongStatement, the chapter
                // id, and the title plus name with "____", as UTF-8 bytes.
                DownloadService.sendAddDownload(this, TrudioDownloadService.class,
                        request.getDownloadRequest(Util.getUtf8Bytes(uniqueId + "____" + chapterId + "____" + chapterTitle + " " + chapterName)),
                        false);
                downloadedCount = downloadedCount.intValue() + 1;
                NovelConfig.apiClient.setCount(NovelConfig.apiClient.getCount() - 1);
            } else {
                Toast.makeText(this, getResources().getString(R.string.already_download) + " " + detail.getUrl(),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Resumes the download queue once, after all requests have been added.
        DownloadService.sendResumeDownloads(this, TrudioDownloadService.class, false);
    }

    /**
     * Resets the bar's status text to its ready string.
     */
    public void resetPlayerStatus() {
        playerBar.progressStatusText.setText(R.string.san_sang);
    }

    /**
     * Removes every saved voice download for each marked chapter. A marked chapter with no saved
     * entry is skipped.
     */
    public void deleteChapters(ArrayList allDetails, ArrayList savedDetails) {
        for (Object item : allDetails) {
            BookDetail detail = (BookDetail) item;
            if (!detail.getFavorite()) {
                continue;
            }
            BookDetail saved = new BookDetail();
            for (Object savedItem : savedDetails) {
                BookDetail candidate = (BookDetail) savedItem;
                if (candidate.getDescription().equals(detail.getDescription())) {
                    saved = candidate;
                    break;
                }
            }
            if (saved.getTitle() == null) {
                continue;
            }
            Integer voices = saved.getRating();
            // Stored links hold one download per saved voice, separated by "___"
            String[] links = saved.getJoinedNames().split("___");
            String voiceDigits = "" + voices;
            int length = voiceDigits.length();
            // Rating digits and stored links are walked in step: rating 13 removes the first two
            // links.
            for (int i = 0; i < length; i++) {
                Log.i("deleteVoice", "" + Integer.valueOf(Integer.parseInt(String.valueOf(voiceDigits.charAt(i)))));
                String link = links[i];
                Log.i("CachedDownLoadLink1", link);
                DownloadService.sendRemoveDownload(this, TrudioDownloadService.class, link, false);
            }
            // After the downloads are removed, the chapter's row is deleted and a toast confirms
            // it.
            novelStore.deleteDownload("" + detail.getDescription());
            Toast.makeText(this, getResources().getString(R.string.finish_delete), Toast.LENGTH_SHORT).show();
        }
    }

    public void rewindTrack() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.apps.trudio.action.REWIND");
        intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
        startPlayerService(intent);
    }

    @Override
    public void toggleWebsocket() {
        Timber.d("PlayerAction: onConnectWebSocketClicked");
        connectWebSocket();
    }

    public void updateTtsTotal(Bundle resultData) {
        PlayerControls controls = this.playerBar;
        if (controls != null) {
            controls.updateTotalChunks(resultData);
        }
    }

    @Override
    public void skipBackward() {
        Timber.d("PlayerAction: onPreviousClicked");
        rewindTrack();
    }

    // Polls the player every second; very short audio falls back to the TTS server
    public void startPlaybackCheck() {
        // Any pending poll is cancelled first, so only one loop runs.
        playbackHandler.removeCallbacksAndMessages(null);
        if (getForegroundState()) {
            Boolean isPlaying = viewModel.getIsPlaying().getValue();
            boolean playing = Boolean.TRUE.equals(isPlaying);
            PlayerControls controls = this.playerBar;
            if (controls != null) {
                controls.updatePlaybackProgress(playing);
            }
            if (playing && NovelConfig.chapterPlayer != null && NovelConfig.mainActivityActive
                    && NovelConfig.serverIndex != NovelConfig.ttsServer) {
                // Durations are in milliseconds: 12000 gives 12 s, under 15, so on server 0 or 1
                // without a direct URL the TTS server is chosen and polling ends, since
                // selectServer replays the chapter.
                if (NovelConfig.chapterPlayer.getDuration() / 1000L < 15L) {
                    if (NovelConfig.serverIndex < 2 && NovelConfig.directAudioUrl.isEmpty()) {
                        selectServer(NovelConfig.ttsServer);
                        return;
                    }
                } else if (NovelConfig.chapterPlayer.getDuration() / 1000L < 30L) {
                    if (NovelConfig.serverIndex < 2) {
                        this.playerBar.fadeInView();
                        NovelConfig.shortAudio = true;
                        NovelConfig.shortAudioNotified = true;
                    }
                } else {
                    NovelConfig.shortAudio = false;
                }
                // Posted only while playing on a non-TTS server with the activity alive, so the
                // loop ends once playback stops.
                playbackHandler.postDelayed(playbackCheckTask, 1000L);
            }
        }
    }

    /**
     * Forwards the chapter details to the bar when it exists.
     */
    public void updateTrackInfo(String title, String description, int page, int totalPages, String status,
            String thumbnail, String thumbnailType) {
        PlayerControls controls = this.playerBar;
        if (controls != null) {
            controls.updateChapterInfo(title, description, page, totalPages, status, thumbnail, thumbnailType);
        }
    }

    public void updatePlayerBundle(Bundle data) {
        PlayerControls controls = this.playerBar;
        if (controls != null) {
            controls.updateCurrentChunk(data);
        }
    }

    @Override
    public int getRewardCount() {
        return rewardCount;
    }

    /**
     * Stopping playback also cancels the progress poll.
     */
    public void setPlaybackActive(Boolean isPlaying) {
        PlayerControls controls = this.playerBar;
        if (controls != null) {
            controls.updatePlayPauseIcon(isPlaying);
        }
        if (!isPlaying) {
            playbackHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setRewardCount(int count) {
        rewardCount = count;
    }

    /**
     * Stores the server under choose_server, stops the local player when playing, and replays the
     * chapter with usePlayPos true on the new server.
     */
    public void selectServer(int server) {
        NovelConfig.serverIndex = server;
        updateBadges();
        novelStore.saveIntegerSetting("choose_server", server);
        if (NovelConfig.chapterPlayer != null && Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())) {
            NovelConfig.chapterPlayer.stop();
        }
        playCurrentNovel(Boolean.TRUE);
    }

    /**
     * getEnabled true means no ads: the banner and native ad are destroyed and the reader's ad
     * slot is cleared. Otherwise ads start, a rewarded ad preloads in silent mode 0, an
     * interstitial loads when the heap limit tops 16 MB, the banner loads, and a native ad loads
     * in the background.
     */
    public void loadAdsState(Context context) {
        if (!NovelConfig.apiClient.getEnabled()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            rewardedAdMode = 0;
            loadRewardedAd();
            if (Runtime.getRuntime().maxMemory() / 1024L / 1024L > 16L) {
                loadInterstitialAd();
            }
            if (mAdView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.setVisibility(View.VISIBLE);
            }
            loadNativeAdInBackground();
            return;
        }
        if (mAdView != null) {
            mAdView.destroy();
            mAdView.setVisibility(View.GONE);
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (chapterAdapter != null) {
            chapterAdapter.setNativeAd(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.v("Lifecycle: onCreate");
        super.onCreate(savedInstanceState);
        Log.i("WebSocket", "MainActivity move to create State");
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.background, null));
        // Marks the activity live; startPlaybackCheck keeps polling only while this flag is true.
        NovelConfig.mainActivityActive = Boolean.TRUE;
        networkHelper = new ApiHelper();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        mAdView = (AdView) findViewById(R.id.adView);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        collapsedTopView = findViewById(R.id.slidepanelchildtwo_topviewone);
        expandedTopView = findViewById(R.id.slidepanelchildtwo_topviewtwo);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View sheet, float slideOffset) {
                if (collapsedTopView != null) {
                    // The top views cross-fade with the sheet offset: at 0.3 the collapsed view is
                    // 0.7 opaque and the expanded one 0.3.
                    collapsedTopView.setAlpha(1.0F - slideOffset);
                }
                if (expandedTopView != null) {
                    expandedTopView.setAlpha(slideOffset);
                }
            }

            @Override
            public void onStateChanged(View sheet, int newState) {
                // Leave fullscreen when the sheet is collapsed or hidden
                if (fullscreen && (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)) {
                    exitFullscreenMode();
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (collapsedTopView != null) {
                        collapsedTopView.setVisibility(View.INVISIBLE);
                    }
                    if (expandedTopView != null) {
                        expandedTopView.setVisibility(View.VISIBLE);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (collapsedTopView != null) {
                        collapsedTopView.setVisibility(View.VISIBLE);
                    }
                    if (expandedTopView != null) {
                        expandedTopView.setVisibility(View.INVISIBLE);
                    }
                    // Only the tab currently shown is refreshed, and only when it is a
                    // ChapterListFragment; errors while finding it are ignored.
                    if (needsFragmentRefresh) {
                        needsFragmentRefresh = false;
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                        if (fragment instanceof NovelTabFragment) {
                            try {
                                ViewPager pager = fragment.getView()
                                        .findViewById(R.id.viewpager);
                                TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
                                if (adapter != null) {
                                    Fragment currentFragment = adapter.getItem(pager.getCurrentItem());
                                    if (currentFragment instanceof ChapterListFragment) {
                                        ((ChapterListFragment) currentFragment).refreshList();
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fragmentManager = getSupportFragmentManager();
        // The store is prepared before anything reads from it; a failure is only printed.
        NovelDatabaseHelper store = novelStore = new NovelDatabaseHelper(this);
        try {
            store.prepareDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navViewStub = (ViewStub) findViewById(R.id.stub_nav_view);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The NavigationView is inflated the first time the drawer opens
                if (navigationView == null) {
                    long startTime = SystemClock.uptimeMillis();
                    // Inflation is timed and logged; later openings reuse the same view.
                    navigationView = (NavigationView) navViewStub.inflate();
                    Log.d("MainActivityPerf",
                            "NavigationView inflated in " + (SystemClock.uptimeMillis() - startTime) + "ms");
                    setupNavigationMenu();
                }
                updateLoginMenuItem();
            }

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {}

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}
        });
        if (savedInstanceState == null) {
            // Allows an interstitial to show right away
            lastAdShownTime = System.currentTimeMillis() - 900000L;
            // Only a fresh start adds the home fragment; after recreation the fragment manager
            // restores the previous one.
            replaceFragment(new FragmentHome(), getResources().getString(R.string.home), fragmentManager);
            getSupportActionBar().setTitle(getResources().getString(R.string.home));
        }
        // The bar is built before the view model and gets this activity as its listener.
        playerBar = new PlayerControls(bottomSheetView, findViewById(R.id.slideView), this);
        MainViewModel model = viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        adHandler = new AdEventHandler(playerBar, model, this);
        fullscreenButton = (ImageButton) findViewById(R.id.button_fullscreen);
        fullscreenActionsButton = (ImageButton) findViewById(R.id.button_fullscreen_actions);
        playerControls = findViewById(R.id.player_controls_container);
        chapterList = (RecyclerView) findViewById(R.id.recyclerView_chapter_content);
        chapterAdapter = new TabPagerAdapter.ChapterContentAdapter(this);
        chapterList.setLayoutManager(new LinearLayoutManager(this));
        chapterList.setAdapter(chapterAdapter);
        webViewStub = (ViewStub) findViewById(R.id.webview_stub);
        serverBadge = (TextView) findViewById(R.id.btn_server_badge);
        voiceBadgeTextView = (TextView) findViewById(R.id.btn_voice_badge);
        speedBadgeTextView = (TextView) findViewById(R.id.btn_speed_badge);
        loudnessContainer = findViewById(R.id.btn_loudness_container);
        loudnessLabel = (TextView) findViewById(R.id.btn_loudness_badge);
        if (loudnessContainer != null) {
            loudnessContainer.setOnClickListener(v -> viewModel.cycleLoudness());
        }
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        }
        if (fullscreenActionsButton != null) {
            fullscreenActionsButton.setOnClickListener(v -> showSettingsDialog());
        }
        viewModel.getAppConfigLoaded().observe(this, event -> onReconnectEvent(event));
        viewModel.getError().observe(this, event -> onErrorEvent(event));
        viewModel.getRecentChapters().observe(this, event -> onChaptersEvent(event));
        viewModel.getUserInfo().observe(this, event -> onUserInfoLoaded(event));
        viewModel.getIsFavorite().observe(this, isFavorite -> updateFavoriteIcon(isFavorite));
        viewModel.getIsPlaying().observe(this, isPlaying -> onPlaybackActiveChanged(isPlaying));
        viewModel.getCurrentNovel().observe(this, novel -> onNovelSelected(novel));
        viewModel.getLoudnessIndex().observe(this, index -> onLoudnessChanged(index));
        viewModel.getWatchAds().observe(this, event -> onPaymentResult(event));
        viewModel.init(novelStore);
        // The account and the audio servers' endpoints load at start, so a chapter plays before
        // the drawer is ever opened (the user info reply reloads them into the new account).
        refreshUserData();
        refreshCredits();
        // restorePlayerState reads reader settings from the store here, so the saved-state values
        // below override them after recreation.
        restorePlayerState();
        // registerForActivityResult must run before the activity is started, so the launcher is
        // set up here rather than when the picker opens.
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOfflineFilePicked(result));
        audioFocusManager = new AudioFocusManager(this, this);
        // The bypass setting comes from the trudio_settings preferences, default false; onResume
        // repeats this when the manager is missing.
        boolean bypassRequested = getSharedPreferences("trudio_settings", Context.MODE_PRIVATE)
                .getBoolean("bypass_audio_focus", false);
        audioFocusManager.setFocusIgnored(bypassRequested);
        if (savedInstanceState != null) {
            menuViewId = savedInstanceState.getInt("MenuCurrentViewId", R.id.nav_home);
            fullscreen = savedInstanceState.getBoolean("isFullscreen", false);
            textSize = savedInstanceState.getInt("currentTextSize", 16);
            textColor = savedInstanceState.getInt("currentTextColor", Color.WHITE);
            scrollSpeed = savedInstanceState.getInt("scrollSpeed", 5);
            if (fullscreen) {
                // Posted so fullscreen is entered again after the current setup pass has finished.
                new Handler(Looper.getMainLooper()).post(() -> enterFullscreenMode());
            }
        }
        // Back closes layers in order: fullscreen, drawer, slide panel, expanded sheet, back
        // stack. At the root it needs two presses within two seconds and then moves the task back
        // instead of finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fullscreen) {
                    exitFullscreenMode();
                    return;
                }
                DrawerLayout drawer = (DrawerLayout) MainActivity.this.findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                    return;
                }
                if (slidePanel.isVisible()) {
                    slidePanel.hide();
                    return;
                }
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return;
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    return;
                }
                if (exitPending) {
                    uiHandler.removeCallbacks(exitResetTask);
                    exitPending = Boolean.FALSE;
                    moveTaskToBack(true);
                    return;
                }
                exitPending = Boolean.TRUE;
                Toast.makeText(MainActivity.this, getResources().getString(R.string.press_again_exit),
                        Toast.LENGTH_SHORT).show();
                uiHandler.postDelayed(exitResetTask, 2000L);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Timber.v("Lifecycle: onDestroy");
        Log.i("WebSocket", "MainActivity move to Destroy State");
        // The service is stopped only when the play state is known and false, so playback in
        // progress outlives the activity.
        if (viewModel.getIsPlaying().getValue() != null && !viewModel.getIsPlaying().getValue()) {
            stopService(new Intent(getApplicationContext(), PlayerService.class));
        }
        Dialog dialog = adLoadingDialog;
        if (dialog != null) {
            dialog.dismiss();
            adLoadingDialog = null;
        }
        // The shared chapter cursor is closed here, along with the ads and audio focus.
        Cursor cursor = NovelConfig.chapterCursor;
        if (cursor != null) {
            cursor.close();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        NovelConfig.mainActivityActive = Boolean.FALSE;
        foreground = false;
        audioFocusManager.abandonFocus();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Timber.v("Lifecycle: onPause");
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        Log.i("WebSocket", "MainActivity move to onPause State");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("WebSocket", permissions.toString());
    }

    /**
     * Repairs members that may be missing, logs in when needed, and when the bar shows no song
     * name rebuilds the player state and asks the service for details; the poll restarts when
     * playing.
     */
    @Override
    protected void onResume() {
        Timber.v("Lifecycle: onResume");
        super.onResume();
        downloadPromptCount = 0;
        updateLoudnessVisibility();
        if (mAdView != null) {
            mAdView.resume();
        }
        Log.i("WebSocket", "MainActivity move to Resume State");
        foreground = true;
        PlayerControls controls = this.playerBar;
        if (controls == null || controls.progressStatusText == null) {
            NovelConfig.restoreLastChapter = Boolean.FALSE;
            this.playerBar = new PlayerControls(bottomSheetView, findViewById(R.id.slideView), this);
        }
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(MainViewModel.class);
            viewModel.init(novelStore);
        }
        if (NovelConfig.needsLogin) {
            loginIfNeeded();
        }
        if (adHandler == null) {
            adHandler = new AdEventHandler(this.playerBar, viewModel, this);
        }
        if (audioFocusManager == null) {
            audioFocusManager = new AudioFocusManager(this, this);
            boolean bypassRequested = getSharedPreferences("trudio_settings", Context.MODE_PRIVATE)
                    .getBoolean("bypass_audio_focus", false);
            audioFocusManager.setFocusIgnored(bypassRequested);
        }
        if (this.playerBar.songNameSmallText.getText() == "") {
            restorePlayerState();
            requestMoreInfo();
        }
        if (Boolean.TRUE.equals(viewModel.getIsPlaying().getValue())) {
            startPlaybackCheck();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MenuCurrentViewId", menuViewId);
        outState.putBoolean("isFullscreen", fullscreen);
        outState.putInt("currentTextSize", textSize);
        outState.putInt("currentTextColor", textColor);
        outState.putInt("scrollSpeed", scrollSpeed);
    }

    @Override
    protected void onStart() {
        Timber.v("Lifecycle: onStart");
        Log.i("WebSocket", "MainActivity move to start State");
        super.onStart();
        foreground = true;
    }

    @Override
    protected void onStop() {
        Timber.v("Lifecycle: onStop");
        Log.i("WebSocket", "MainActivity move to stop State");
        super.onStop();
        foreground = false;
    }

    /**
     * callback.proceed runs once on each path: at once when ads are off, within the 15-minute
     * window, or with no ad loaded, and otherwise after the ad is dismissed or fails to show.
     */
    public void showInterstitialAd(Activity activity, final AdProceedCallback callback) {
        if (NovelConfig.apiClient.getEnabled()) {
            callback.proceed();
            return;
        }
        // At most one interstitial every 15 minutes
        if (System.currentTimeMillis() - lastAdShownTime < 900000L) {
            callback.proceed();
            return;
        }
        InterstitialAd interstitialAd = mInterstitialAd;
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialAd = null;
                    loadInterstitialAd();
                    callback.proceed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    loadInterstitialAd();
                    callback.proceed();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    lastAdShownTime = System.currentTimeMillis();
                }
            });
            mInterstitialAd.show(activity);
            return;
        }
        loadInterstitialAd();
        callback.proceed();
    }

    /**
     * For a novel whose cover value is set, reads the favourite table by title and mirrors the
     * result into NovelConfig and the view model.
     */
    public void loadFavoriteState() {
        NovelItem novel = viewModel.getCurrentNovel().getValue();
        if (novel != null && novel.getCover() != null) {
            Boolean isFavorite = novelStore.isInFavorite(novel.getTitle());
            NovelConfig.isFavorite = isFavorite;
            viewModel.updateIsFavorite(isFavorite);
        }
    }

    /**
     * With a stored cookie, user info is reloaded; otherwise the ad state loads directly.
     */
    public void loginIfNeeded() {
        if (novelStore.getHasCookieStored()) {
            viewModel.loadUserInfo(NovelConfig.urlUserInfo, novelStore.getCookie());
            return;
        }
        loadAdsState(this);
    }

    @Override
    public int getMaxReward() {
        return maxReward;
    }

    public void pickBackgroundMusic() {
        launchMusicPicker();
    }

    @Override
    public void toggleVoice() {
        Timber.d("PlayerAction: onVoiceClicked");
        showVoiceDialog();
    }

    /**
     * In the background with no running service, the start is skipped and recorded as an
     * exception, since such a start can be refused. From Android 12 the not-allowed exception is
     * caught and recorded; before Android 8 a plain startService is used.
     */
    public void startPlayerService(Intent intent) {
        if (!getForegroundState() && !isPlayerServiceRunning()) {
            Exception exception = new Exception("Wrong Calling StartForegroundService");
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    startForegroundService(intent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return;
            }
            startForegroundService(intent);
            return;
        }
        startService(intent);
    }

    /**
     * Clears the reader and starts the current novel from chapterIndex. usePlayPos is passed on
     * as the playback position flag. Nothing happens if audio focus is denied.
     */
    public void playCurrentNovel(Boolean usePlayPos) {
        if (chapterAdapter != null) {
            // The reader is emptied before focus is requested, so it stays empty even when focus
            // is denied or no novel is set.
            chapterAdapter.setContent(Collections.EMPTY_LIST, "");
        }
        if (audioFocusManager.requestFocus()) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("com.apps.trudio.action.ACTION_FIRST");
            NovelItem currentNovel = viewModel.getCurrentNovel().getValue();
            intent.putExtra("com.apps.trudio.extra.USE_PLAYPOS_PLAYSERVICE_IF_NEED", usePlayPos);
            if (currentNovel != null) {
                intent.putExtra("com.apps.trudio.extra.NOVEL_ID", currentNovel.getTitle());
                intent.putExtra("com.apps.trudio.extra.START_POSITION", NovelConfig.chapterIndex);
                intent.putExtra("com.apps.trudio.extra.IS_OFFLINE", NovelConfig.isOfflineNovel);
                intent.putExtra("com.apps.trudio.listener", playerResultReceiver);
                startPlayerService(intent);
                return;
            }
            Toast.makeText(this, "No novel selected to play.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Media keys are consumed only while a player exists. Fast-forward skips unless playback
     * has ended. Rewind and repeated presses are consumed without action. Play, pause and headset
     * hook all toggle playback.
     */
    public boolean handleMediaKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        ExoPlayer player = NovelConfig.chapterPlayer;
        if (player != null && isMediaKey(keyCode)) {
            // Only key-down events act; the matching key-up is still consumed by the return below,
            // so MEDIA_NEXT skips once per press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    if (player.getPlaybackState() != Player.STATE_ENDED) {
                        skipTrack();
                    }
                } else if (keyCode != KeyEvent.KEYCODE_MEDIA_REWIND && event.getRepeatCount() == 0) {
                    if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            skipTrack();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            rewindTrack();
                            return true;
                        }
                        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            return true;
                        }
                    }
                    togglePlayback();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void jumpChapterIndex() {
        Timber.d("PlayerAction: onJumpClicked");
        showJumpDialog();
    }

    /**
     * Continuation for showInterstitialAd, run once the ad flow is over.
     */
    public interface AdProceedCallback {
        void proceed();
    }

    /**
     * Spinner item pairing a value (engine info, locale or voice) with its label; toString
     * supplies the text ArrayAdapter shows.
     */
    private static class LabeledItem {
        public final Object value;
        public final String label;

        public LabeledItem(Object value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * toString puts the key and value on two lines for the mapping list.
     */
    private static class MappingEntry {
        final String key;
        final String value;

        MappingEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + " -> \n" + value;
        }
    }

    /**
     * Rows show one saved mapping each; delete asks first, then removes the key from preferences
     * and the row from the adapter.
     */
    private class MappingAdapter extends ArrayAdapter<MappingEntry> {
        private final SharedPreferences prefs;

        public MappingAdapter(Context context, List<MappingEntry> mappings, SharedPreferences prefs) {
            super(context, 0, mappings);
            this.prefs = prefs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_mapping, parent, false);
            }
            MappingEntry entry = getItem(position);
            TextView mappingText = (TextView) convertView.findViewById(R.id.textview_mapping_item);
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete_mapping_item);
            if (entry != null) {
                mappingText.setText(entry.toString());
                deleteButton.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_mapping)
                        .setMessage(getContext().getString(R.string.are_you_sure_you_want_to_delete_the_mapping_for) + entry.key + "'?")
                        .setPositiveButton("Delete", (dialog, which) -> {
                            prefs.edit().remove(entry.key).apply();
                            remove(entry);
                            notifyDataSetChanged();
                            Toast.makeText(getContext(), "Deleted mapping for " + entry.key, Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("Cancel", null)
                        .show());
            }
            return convertView;
        }
    }
}
