/*
 * Drives the player sheet through MainActivity. Each test launches the app, opens a novel's
 * chapter list from its home card and taps a row; then it presses sheet buttons, answers dialogs
 * and moves seek bars. It checks NovelConfig.chapterPlayer, the sheet's views and the text spoken
 * through TextToSpeech. The system does not start PlayerService here: serve hands it each start
 * intent the app sent and advances the main looper in 20 ms steps until a condition holds, keeping
 * one ServiceController in a field for the whole test. FailingTtsEngine replaces the TextToSpeech
 * shadow in one test so that the first chunk fails every time.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.download.MainViewModel;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/** The player sheet's controls, through MainActivity and PlayerService, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule public TrudioRule app = new TrudioRule();

    /**
     * Built by serve on the first PlayerService intent and destroyed after the test; set to null
     * when a test tears it down early.
     */
    private ServiceController<PlayerService> service;
    private MainActivity main;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void aChapterOpenedFromTheListPlaysAndTheSheetShowsIt() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        assertEquals("Chương 1: Vua Hùng kén rể", sheetText(R.id.textView_songname_full));
        // "1/3" is the tapped first row out of the novel's three chapters.
        assertEquals("1/3", sheetText(R.id.textView_song_count));
        // The reader view fills with the chapter's text while it plays.
        serve(() -> readerText().contains("Mị Nương"));
    }

    @Test
    public void pauseAndPlay() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        // btn_play toggles: the first click pauses both the player and the sheet's state, and the
        // second resumes.
        click(R.id.btn_play);
        serve(() -> !player().getPlayWhenReady() && !sheetPlaying());
        click(R.id.btn_play);
        serve(() -> player().isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheChapterIndex() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_forward);
        serve(() -> "2/3".equals(sheetText(R.id.textView_song_count)) && player().isPlaying());
        assertEquals("Chương 2: Lễ vật", sheetText(R.id.textView_songname_full));
        // chapterIndex is zero-based, while the sheet counts from one, so "2/3" is index 1.
        assertEquals(1, NovelConfig.chapterIndex);
        click(R.id.btn_backward);
        serve(() -> "1/3".equals(sheetText(R.id.textView_song_count)) && player().isPlaying());
        assertEquals(0, NovelConfig.chapterIndex);
    }

    @Test
    public void theSeekBarMovesThePlayer() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_play);
        // Paused so the position holds still for the check; a duration over 20 s leaves room for a
        // seek to the middle.
        serve(() -> !player().getPlayWhenReady() && player().getDuration() > 20_000);
        // Half the duration, floored to whole seconds: a 45,678 ms chapter gives 45678 / 2000 =
        // 22, times 1000 = 22,000 ms.
        long target = player().getDuration() / 2000 * 1000;
        SeekBar bar = main.findViewById(R.id.audio_progress_control);
        bar.setProgress(50);
        // Progress 50 is the middle of the bar; stopTracking then tells the bar's listener the
        // drag ended there.
        stopTracking(bar);
        serve(() -> player().getCurrentPosition() == target);
    }

    @Test
    public void theSpeedDialogChangesThePlayersSpeedAndSavesIt() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_speed);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekBar_speed);
        // Progress 150 stands for speed 1.5, as the checks below show.
        bar.setProgress(150);
        stopTracking(bar);
        // At once, or when the next chapter the player moved to is ready.
        serve(() -> player().getPlaybackParameters().speed == 1.5f);
        // getSpeed(false) reads the saved speed back from the database.
        assertEquals(1.5f, new NovelDatabaseHelper(main).getSpeed(false), 0.001f);
    }

    @Test
    public void theSleepTimerStopsPlaybackAfterItsMinutes() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_stopTimer);
        answer("1");
        // The one-minute timer started when the dialog was answered, so the minute is counted from
        // here.
        long minute = SystemClock.uptimeMillis() + 60_000;
        while (SystemClock.uptimeMillis() < minute - 1000) { // playing on through the minute
            serve(() -> player().isPlaying());
            // Steps at most 1 s at a time and never past one second before the minute ends,
            // checking each step that playback goes on.
            long left = minute - 1000 - SystemClock.uptimeMillis();
            if (left > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
        }
        // One second before the minute ends, both the sheet and the player still play.
        assertTrue(sheetPlaying() && player().isPlaying());
        // Moves the clock to the end of the minute; playWhenReady must then turn false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minute - SystemClock.uptimeMillis()));
        serve(() -> !player().getPlayWhenReady());
    }

    @Test
    public void theSleepTimerLeavesAPausedChapterPaused() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_stopTimer);
        answer("1");
        click(R.id.btn_play);
        serve(() -> !player().getPlayWhenReady() && !sheetPlaying());
        // A full minute passes while paused; serve(() -> true) runs one round of intents and clock
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        serve(() -> true);
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void jumpToAnOutOfRangeNumberDoesNothing() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        click(R.id.btn_play);
        serve(() -> !player().getPlayWhenReady() && !sheetPlaying());
        click(R.id.btn_jumpChapterIndex);
        // 4 is past the three chapters: no intent reaches the service, and the count and index
        // stay on the first chapter.
        answer("4");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals("1/3", sheetText(R.id.textView_song_count));
        assertEquals(0, NovelConfig.chapterIndex);
        click(R.id.btn_jumpChapterIndex);
        // 3 jumps to the last chapter, whose stream uri holds id=1003.
        answer("3");
        serve(() -> "3/3".equals(sheetText(R.id.textView_song_count))
                && player().getCurrentMediaItem().localConfiguration.uri.toString().contains("id=1003"));
    }

    @Test
    public void theVoiceAndServerChoicesRestartTheChapterOnTheNewSource() throws Exception {
        playChapter("Sơn Tinh Thủy Tinh", 0);
        // Records each media item's uri as the player moves to it.
        List<String> opened = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                opened.add(item.localConfiguration.uri.toString());
            }
        });
        click(R.id.btn_voice);
        // Row 2 of the voice dialog yields voice=2 in the stream uri.
        pick(2);
        serve(() -> opened.stream().anyMatch(uri -> uri.contains("voice=2&")));
        // Read before the server change, so the spoken text can be matched to the chapter playing.
        String chapter = sheetText(R.id.textView_songname_full);
        click(R.id.btn_server);
        pick(2); // listed in place of entry 3: the TTS server
        engineReady();
        serve(() -> spoken().startsWith(chapter));
        // On the TTS server the chapter's text is spoken, and the ExoPlayer stays idle.
        assertEquals(NovelConfig.ttsServer, NovelConfig.serverIndex);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test
    public void theTtsServerSpeaksTheTextWithTheDictionaryRulesAndMovesOn() throws Exception {
        // A dictionary rule, stored before launch, that replaces "Mị Nương" with "Công chúa".
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).insertDictionaryEntry("1", "Mị Nương", "Công chúa", 0, false);
        // Saving the TTS server as the chosen one makes the first play use it.
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).saveIntegerSetting("choose_server", NovelConfig.ttsServer);
        launch();
        openAndTap("Sơn Tinh Thủy Tinh", 0);
        engineReady();
        serve(() -> spoken().contains("Công chúa"));
        // The original name is not spoken, and the reader view shows the replacement too.
        assertFalse(spoken().contains("Mị Nương"));
        assertTrue(readerText().contains("Công chúa"));
        // The engine stand-in reports each utterance done at once, so the chapter ends and the next one is spoken.
        serve(() -> spoken().contains("Chương 2: Lễ vật"));
        // The next chapter's title comes after the replaced text of the first chapter.
        assertTrue(spoken().indexOf("Chương 2") > spoken().indexOf("Công chúa"));
    }

    @Test
    @Config(shadows = FailingTtsEngine.class)
    public void aChunkTheEngineAlwaysFailsOnReachesTheStatusLineAfterThreeRestarts() throws Exception {
        // made is static, so it is reset before the app makes the first engine.
        FailingTtsEngine.made = 0;
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).saveIntegerSetting("choose_server", NovelConfig.ttsServer);
        launch();
        openAndTap("Sơn Tinh Thủy Tinh", 0);
        // Once the restarts are spent, the status line shows the key tts_lang_missing_data.
        serve(() -> "tts_lang_missing_data".equals(sheetText(R.id.txt_progress_bar_status)));
    }

    @Test
    public void withStoreListenedAudioOnAChapterPlaysAgainAfterTheServerIsClosed() throws Exception {
        // With this preference on, played audio is kept, so the chapter plays again after it was
        // fully buffered, the service was destroyed and the server was closed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("trudio_store_listen_audio", true).commit();
        playChapter("Sơn Tinh Thủy Tinh", 0);
        // Waits until the whole chapter is buffered, not just the part played.
        serve(() -> !player().isLoading() && player().getBufferedPosition() == player().getDuration());
        service.destroy();
        service = null;
        app.server.close();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new tap, not a double tap
        TrudioRule.tapRow(chapters().recyclerView, 0);
        // More than 2 s of playback shows the kept audio plays past the start.
        serve(() -> player() != null && player().isPlaying() && player().getCurrentPosition() > 2000);
    }

    @Test
    public void aServerErrorReachesTheStatusLine() throws Exception {
        launch();
        // With apiClient's description set to "expired-token", the status line ends at
        // authen_fail.
        NovelConfig.apiClient.setDescription("expired-token");
        openAndTap("Sơn Tinh Thủy Tinh", 0);
        serve(() -> "authen_fail".equals(sheetText(R.id.txt_progress_bar_status)));
    }

    @Test
    public void aStreamLinkWithoutAVoiceFailsWithItsMessage() throws Exception {
        launch();
        AudioDataSource source = new AudioDataSource();
        // The link has no voice parameter.
        source.open(new DataSpec(Uri.parse("https://audio.example/chapter?id=1001&novel_slug=son-tinh-thuy-tinh&lang=vn&type=audiobook")));
        String[] error = {null};
        // read is retried on each poll until it throws; the IOException's message is kept for the
        // check.
        TrudioRule.waitFor(() -> {
            try {
                source.read(new byte[1], 0, 1);
            } catch (IOException e) {
                error[0] = e.getMessage();
            }
            return error[0] != null;
        }, 10000);
        source.close();
        assertEquals("Not Found Chapter To Download", error[0]);
    }

    /** An engine that binds right after it is made and fails the first chunk each time it is spoken. */
    @Implements(TextToSpeech.class)
    public static class FailingTtsEngine extends ShadowTextToSpeech {
        /**
         * Static so it counts every engine the test makes; the test resets it before launch.
         */
        static int made;

        @Implementation
        protected int initTts() {
            if (++made > 4) throw new AssertionError("a fourth restart"); // the first engine and three restarts
            // onInit is posted to the main looper rather than called here, so it runs after
            // initTts returns.
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Only utterance id "0" fails, so each engine errors on its first chunk and no other.
            if ("0".equals(utteranceId)) {
                new Handler(Looper.getMainLooper()).post(() -> getUtteranceProgressListener().onError(utteranceId));
            }
            return TextToSpeech.SUCCESS;
        }
    }

    // ---- the user's steps

    private void launch() throws Exception {
        main = app.launch();
        // Waits until apiClient's items are filled, before any home card is looked for.
        TrudioRule.waitFor(() -> !NovelConfig.apiClient.getItems().isEmpty(), 5000);
    }

    /** Opens the novel's chapter list from its home card, taps the row and waits until it plays. */
    private void playChapter(String novel, int row) throws Exception {
        launch();
        openAndTap(novel, row);
        // Both the player and the sheet's play state must show playing.
        serve(() -> player() != null && player().isPlaying() && sheetPlaying());
    }

    /** The play state MainActivity took from the service's replies. */
    private boolean sheetPlaying() {
        return Boolean.TRUE.equals(new ViewModelProvider(main).get(MainViewModel.class).getIsPlaying().getValue());
    }

    private void openAndTap(String novel, int row) throws Exception {
        View home = main.findViewById(R.id.fragment);
        // Lays out the home list on each poll so its card views exist.
        TrudioRule.waitFor(() -> { layout(home); return find(home, novel) != null; }, 5000);
        click(find(home, novel));
        TrudioRule.waitFor(() -> main.findViewById(R.id.tabs) != null, 3000);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Waits until the list holds more items than the row index, so the row exists before it is
        // laid out and tapped.
        TrudioRule.waitFor(() -> chapters() != null && chapters().getView() != null
                && chapters().recyclerView.getAdapter() != null && chapters().recyclerView.getAdapter().getItemCount() > row, 5000);
        layout(chapters().recyclerView);
        TrudioRule.tapRow(chapters().recyclerView, row);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // The idle runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the open list dialog. */
    private static void pick(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open dialog's field and presses OK. */
    private static void answer(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // TrudioRule.find with a class locates the dialog's EditText.
        TrudioRule.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a drag of the seek bar where its progress stands. */
    private static void stopTracking(SeekBar bar) {
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener")).onStopTrackingTouch(bar);
        // The idle runs whatever the listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExoPlayer player() {
        // The player is held in the static NovelConfig.chapterPlayer; tests check it for null
        // until the service has made it.
        return NovelConfig.chapterPlayer;
    }

    private static TextToSpeech tts() {
        // The last TextToSpeech created in the test, as Robolectric's shadow records it.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** The engine stand-in reports ready once the player made it. */
    private void engineReady() throws Exception {
        serve(() -> tts() != null);
        // Calls onInit on the listener the app registered, with SUCCESS.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String spoken() {
        // All spoken utterances joined by spaces, so one check can span several.
        return String.join(" ", shadowOf(tts()).getSpokenTextList());
    }

    private String sheetText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String readerText() {
        RecyclerView reader = main.findViewById(R.id.recyclerView_chapter_content);
        layout(reader);
        return texts(reader).toString();
    }

    /**
     * Hands each intent the app sent PlayerService to one running service, as the system would,
     * and lets the clock run until the condition holds.
     */
    private void serve(BooleanSupplier done) throws Exception {
        // Each round drops intents for other services, creates the service once on the first
        // PlayerService intent and starts each intent with start id 1.
        TrudioRule.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (!intent.getComponent().getClassName().equals(PlayerService.class.getName())) continue;
                if (service == null) service = Robolectric.buildService(PlayerService.class, intent).create();
                service.withIntent(intent).startCommand(0, 1);
            }
            // Advances the clock 20 ms per round before checking the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, 30000);
    }

    private ChapterListFragment chapters() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // getChildFragmentManager is read only for added fragments; returns the first
            // ChapterListFragment found, or null.
            for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (c instanceof ChapterListFragment) return (ChapterListFragment) c;
            }
        }
        return null;
    }

    // ---- views

    private static View find(View view, String text) {
        // Exact text match on a TextView, depth-first; the first match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // view is now the nearest view, the given one or an ancestor, with a click listener.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // An exact 480 by 1600 measure and layout, so lists and home cards bind their views
        // without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Adds the text of every TextView, shown or hidden alike, in depth-first order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
