package com.apps.trudio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.model.BookDetail;
import app.model.NovelItem;
import app.model.TtsPlayer;
import app.novel.ui.NotificationChannelFactory;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;
import app.util.SearchReplacer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground playback service. It plays the chapters of one novel from NovelConfig.chapterCursor:
 * from the WebSocket audio servers through AudioDataSource behind the application's cache data
 * source (so downloaded chapters play from the download cache) on NovelConfig.chapterPlayer, kept
 * in the application's media cache while NovelConfig.storeListenAudio is on, or,
 * on the TTS server, by speaking the chapter text with TtsPlayer. It takes the
 * com.apps.trudio.action.* intents and answers on the ResultReceiver sent under
 * com.apps.trudio.listener with the result codes MainActivity.playerResultReceiver handles.
 */
public class PlayerService extends Service implements Player.Listener {

    private static final String ACTION = "com.apps.trudio.action.";
    private static final String CHANNEL_ID = "Trudio_player_channel";
    private static final int NOTIFICATION_ID = 1011;
    /** Polls of NovelConfig.downloadedTexts while a chapter text is awaited, 100 ms apart. */
    private static final int TEXT_WAIT_POLLS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ResultReceiver listener;
    private NovelDatabaseHelper store;
    private LoudnessEnhancer loudnessEnhancer;
    private TtsPlayer ttsPlayer;

    private NovelItem novel;
    private boolean offline;
    private int chapterIndex = -1;
    private String chapterId = "";
    private String chapterName = "";
    private String chapterText = "";
    /** Text of the next chapter loaded ahead for the TTS server (LOAD_NEXT_CHAPTER_CONTENT). */
    private String nextChapterId = "";
    private String nextChapterText = "";
    /**
     * Raised on every chapter start and on destroy, so late text replies for an older chapter are
     * dropped.
     */
    private int generation = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new NovelDatabaseHelper(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(NotificationChannelFactory.createNotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        TruyenAudioCV application = (TruyenAudioCV) getApplication();
        DataSource.Factory streamed = application.createSourceFactory();
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new ChapterDataSource.Factory(streamed,
                        () -> new CacheDataSource.Factory().setCache(application.getMediaCache())
                                .setUpstreamDataSourceFactory(streamed).createDataSource())))
                .build();
        player.addListener(this);
        NovelConfig.chapterPlayer = player;
        try {
            // The effect is bound to the chapter player's audio session.
            loudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
            loudnessEnhancer.setEnabled(store.getLoudnessEnhancerEnabled());
        } catch (RuntimeException e) {
            // Devices without the effect play on without it.
            Log.e("PlayerService", "LoudnessEnhancer: " + e);
            loudnessEnhancer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any return, so every start, including a restart with a null intent, puts
        // the service in the foreground with a notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // A new receiver replaces the old one for both the service and the TTS player. An intent
        // without one keeps the last.
        ResultReceiver receiver = intent.getParcelableExtra("com.apps.trudio.listener");
        if (receiver != null) {
            listener = receiver;
            if (ttsPlayer != null) {
                ttsPlayer.receiver = receiver;
            }
        }
        ExoPlayer player = NovelConfig.chapterPlayer;
        // Actions are matched with the com.apps.trudio.action. prefix removed.
        switch (intent.getAction().replace(ACTION, "")) {
            case "ACTION_FIRST":
                startNovel(intent.getStringExtra("com.apps.trudio.extra.NOVEL_ID"),
                        intent.getIntExtra("com.apps.trudio.extra.START_POSITION", 0),
                        intent.getBooleanExtra("com.apps.trudio.extra.IS_OFFLINE", false),
                        intent.getBooleanExtra("com.apps.trudio.extra.USE_PLAYPOS_PLAYSERVICE_IF_NEED", false));
                break;
            case "ACTION_PLAY":
                if (NovelConfig.isTtsMode) {
                    if (ttsPlayer != null) {
                        ttsPlayer.resume();
                        sendPlaying(true);
                    }
                } else {
                    player.play();
                    send(1015, new Bundle());
                }
                break;
            case "PAUSE":
                if (NovelConfig.isTtsMode) {
                    if (ttsPlayer != null) {
                        ttsPlayer.stop();
                    }
                    sendPlaying(false);
                } else {
                    player.pause();
                }
                break;
            case "STOP":
                stopPlayback();
                break;
            case "SKIP":
                playChapter(chapterIndex + 1, 0, 0);
                break;
            case "REWIND":
                // At the first chapter a rewind does nothing.
                if (chapterIndex > 0) {
                    playChapter(chapterIndex - 1, 0, 0);
                }
                break;
            case "ACTION_SEEKTO":
                // The TTS server takes a chunk index (int), the others a position in ms (long).
                if (NovelConfig.isTtsMode) {
                    if (ttsPlayer != null) {
                        ttsPlayer.seekToChunk(intent.getIntExtra("seekto", 0));
                    }
                } else if (intent.hasExtra("seekto")) {
                    player.seekTo(intent.getLongExtra("seekto", 0L));
                }
                break;
            case "ACTION_NEED_MORE_INFO":
                sendTrackInfo();
                // In TTS mode, playing means the engine is speaking right now.
                sendPlaying(NovelConfig.isTtsMode ? ttsPlayer != null && ttsPlayer.engine != null
                        && ttsPlayer.engine.isSpeaking() : player.isPlaying());
                break;
            case "LOAD_NEXT_CHAPTER_CONTENT":
                preloadNextChapter();
                break;
            case "APP_CONNECT_WEBSOCKET":
                // Opens a new socket for the current chapter by starting it again where it was.
                playChapter(chapterIndex, player.getCurrentPosition(),
                        ttsPlayer != null ? ttsPlayer.currentChunk : 0);
                break;
            case "APP_INIT_BACKGROUNDMUSIC":
                initBackgroundMusic(intent.getStringExtra("url_offline"));
                break;
            case "ACTION_SET_LOUDNESS":
                if (loudnessEnhancer != null) {
                    // The gain may arrive as any boxed Number; its int value is used.
                    loudnessEnhancer.setTargetGain(((Number) intent.getSerializableExtra("gain")).intValue());
                }
                break;
            case "ACTION_TOGGLE_LOUDNESS_ENHANCER":
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnabled(intent.getBooleanExtra("is_enabled", false));
                }
                break;
            case "ACTION_TTS_CHANGE_SPEED":
                if (ttsPlayer != null && ttsPlayer.engine != null) {
                    ttsPlayer.engine.setSpeechRate(intent.getFloatExtra("speed", NovelConfig.ttsSpeed));
                    // Speaking again from the current chunk makes the new rate heard at once.
                    if (ttsPlayer.engine.isSpeaking()) {
                        ttsPlayer.resume();
                    }
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * ACTION_FIRST: reads the novel and its chapters (recent, or download_song when offline) into
     * NovelConfig.chapterCursor and plays the chapter at startPosition. With usePlayPos, a restart
     * of the chapter already playing keeps its position.
     */
    private void startNovel(String novelId, int startPosition, boolean isOffline, boolean usePlayPos) {
        long positionMs = 0;
        int chunk = 0;
        // Position and chunk are read before anything is reset. They are kept only when the same
        // novel, chapter and offline mode are asked for again.
        if (usePlayPos && novel != null && novel.getTitle().equals(novelId) && chapterIndex == startPosition
                && offline == isOffline) {
            positionMs = NovelConfig.chapterPlayer.getCurrentPosition();
            chunk = ttsPlayer != null ? ttsPlayer.currentChunk : 0;
        }
        store.keyword = novelId;
        store.downloadMode = isOffline;
        ArrayList<NovelItem> novels = store.loadNovels("recent_open_novel");
        // The novel is looked up in recent novels, then by id, then in offline recent novels, and
        // the first match is used.
        if (novels.isEmpty()) {
            novels = store.loadNovels("by_id");
        }
        if (novels.isEmpty()) {
            novels = store.loadNovels("offline_recent_open_novel");
        }
        if (novels.isEmpty()) {
            Log.e("PlayerService", "Novel not found: " + novelId);
            // An unknown novel leaves the current one and its playback as they were.
            return;
        }
        novel = novels.get(0);
        offline = isOffline;
        NovelConfig.isOfflineNovel = isOffline;
        NovelConfig.chapterCursor = store.queryChapters(novel);
        NovelConfig.playbackStarted = true;
        playChapter(startPosition, positionMs, chunk);
    }

    /**
     * Plays the chapter at index of the cursor, on the TTS server by its text, otherwise by its
     * audio link. Past the last chapter playback stops.
     */
    private void playChapter(int index, long positionMs, int chunk) {
        Cursor cursor = NovelConfig.chapterCursor;
        // An index outside the cursor stops the service, as do a missing novel and a closed
        // cursor. That covers SKIP or STATE_ENDED past the last chapter, and -1 before any
        // chapter.
        if (novel == null || cursor == null || cursor.isClosed() || !cursor.moveToPosition(index)) {
            stopPlayback();
            return;
        }
        // This is raised before anything else, so a text reply or a waitForText poll started for
        // the previous chapter sees a stale generation and stops.
        generation++;
        chapterIndex = index;
        chapterId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        chapterName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // Cleared so the track info sent below carries no text of the previous chapter.
        chapterText = "";
        NovelConfig.chapterIndex = index;
        NovelConfig.playPosition = index;
        NovelConfig.playerReady = false;
        // Recomputed for each chapter, so a server change counts from the next chapter start.
        NovelConfig.isTtsMode = NovelConfig.serverIndex == NovelConfig.ttsServer;
        NovelConfig.playbackState = NovelConfig.isTtsMode ? NovelConfig.chunkPlaybackState : 0;
        store.updateCurrentPlayPos(novel, offline, index);
        // Called again to put the new chapter name into the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        sendTrackInfo();

        ExoPlayer player = NovelConfig.chapterPlayer;
        if (NovelConfig.isTtsMode) {
            // Stops the audio of an audio-server chapter before speaking.
            player.stop();
            if (ttsPlayer != null) {
                ttsPlayer.stop();
            }
            // The seek bar counts TTS chunks, so the time poll stops.
            send(1025, new Bundle());
            sendBuffering(true);
            // The text preloaded for this chapter is reused instead of asking the server again.
            if (chapterId.equals(nextChapterId) && !nextChapterText.isEmpty()) {
                speak(nextChapterText, chunk);
            } else {
                loadText(chapterId, chapterLink(cursor, "listen"), generation, false, chunk);
            }
            return;
        }
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
        String link = offline ? offlineLink(cursor) : chapterLink(cursor, "audiobook");
        player.setMediaItem(MediaItem.fromUri(link), positionMs);
        player.prepare();
        player.play();
        // The audio plays at once; the text is polled for separately and shown when it arrives.
        waitForText(generation, 0);
    }

    /**
     * The streaming link, built the way MainActivity.downloadChapters builds it, so a chapter
     * cached for streaming is read from the cache: the chapter's audio link with voice, id,
     * novel_slug, lang and type, "/cdn/" turned into "/api-app/download_reduce/". A downloaded
     * chapter's link already carries that query; it is replaced.
     */
    private String chapterLink(Cursor cursor, String type) {
        // Only the first of the ___-separated links is used. An existing query from voice= on is
        // dropped, together with the character before it.
        String link = cursor.getString(cursor.getColumnIndexOrThrow("url")).split("___")[0];
        if (link.indexOf("voice=") > 0) {
            link = link.substring(0, link.indexOf("voice=") - 1);
        }
        String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        String query = "voice=" + currentVoice() + "&id=" + id + "&novel_slug=" + novel.getCover()
                + "&lang=" + NovelConfig.language + "&type=" + type;
        // A link already holding ?s= gets the query appended with &; otherwise the query starts
        // with ?.
        return (link + (link.contains("?s=") ? "&" : "?") + query).replace("/cdn/", "/api-app/download_reduce/");
    }

    /**
     * download_song keeps one link per saved voice, newest first ("link___link"), and the voice
     * digits in the same order ("31"). The link of the chosen voice is played, else the newest.
     */
    private String offlineLink(Cursor cursor) {
        String[] links = cursor.getString(cursor.getColumnIndexOrThrow("url")).split("___");
        String voices = cursor.getString(cursor.getColumnIndexOrThrow("voice"));
        // The voice's position in the digit string picks the link. Voices "31" with voice 1 gives
        // index 1, the second link. A voice not found, a null column or an index beyond the links
        // falls back to the first link.
        int at = voices == null ? -1 : voices.indexOf("" + currentVoice());
        return links[at >= 0 && at < links.length ? at : 0];
    }

    /**
     * Voice 0 means the default voice: 1 for "en", 3 for the other languages.
     */
    private int currentVoice() {
        if (NovelConfig.voiceIndex != 0) {
            return NovelConfig.voiceIndex;
        }
        return NovelConfig.language.equals("en") ? 1 : 3;
    }

    /**
     * Asks the WebSocket server for a chapter's text (AudioDataSource in "listen" mode) on the
     * worker thread and waits until it lands in NovelConfig.downloadedTexts, or an error.
     */
    private void loadText(String id, String link, int gen, boolean preload, int chunk) {
        // Loads run on the single worker thread, one at a time and in order of request. The result
        // goes back to the main thread, where all the service's fields are used.
        executor.execute(() -> {
            AudioDataSource source = new AudioDataSource();
            String text = null;
            String error = null;
            try {
                source.open(new DataSpec(Uri.parse(link)));
                byte[] probe = new byte[1];
                // At most TEXT_WAIT_POLLS checks are made 100 ms apart, about 30 seconds, before
                // giving up with "No chapter text".
                for (int i = 0; i < TEXT_WAIT_POLLS && text == null; i++) {
                    text = findText(id);
                    if (text == null) {
                        // read() raises the error the socket reported, if any.
                        source.read(probe, 0, 1);
                        Thread.sleep(100);
                    }
                }
                if (text == null) {
                    error = "No chapter text";
                }
            } catch (IOException | InterruptedException e) {
                error = e.getMessage();
            } finally {
                // The socket is closed whatever the outcome.
                source.close();
            }
            String result = text;
            String message = error;
            handler.post(() -> onTextLoaded(id, result, message, gen, preload, chunk));
        });
    }

    private void onTextLoaded(String id, String text, String error, int gen, boolean preload, int chunk) {
        // A preload skips the generation check. Its text is kept under its chapter id and is
        // spoken only when playChapter reaches that id. A failed preload is dropped without a
        // message.
        if (preload) {
            if (text != null) {
                nextChapterId = id;
                nextChapterText = text;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isWebsocketPreLoad", true);
                bundle.putString("chapterContent", applyRules(text));
                send(1016, bundle);
            }
            return;
        }
        // A reply for an earlier chapter, or one arriving after a stop or destroy, is ignored.
        if (gen != generation) {
            return;
        }
        if (text == null) {
            sendBuffering(false);
            sendError(error);
            return;
        }
        speak(text, chunk);
    }

    /**
     * Speaks the chapter text, with the dictionary rules applied, from the given chunk.
     */
    private void speak(String text, int chunk) {
        // showText sets chapterText to the text with the rules applied. splitText must follow it,
        // so the TTS player speaks the same text that is shown.
        showText(text);
        sendBuffering(false);
        prepareTtsPlayer();
        ttsPlayer.splitText(chapterText);
        ttsPlayer.currentChunk = chunk;
        ttsPlayer.preloadNext = true;
        // A new engine speaks once it is ready (resumeAfterInit); a ready one speaks now.
        if (ttsPlayer.ready) {
            ttsPlayer.play();
        }
        sendPlaying(true);
    }

    /**
     * Makes the TTS player for the voice mapped in the TTS settings ("<language>_voice_<voice>"
     * holds "<engine>|<voice name>"), again when that mapping changed.
     */
    private void prepareTtsPlayer() {
        String mapping = getSharedPreferences("tts_settings", MODE_PRIVATE)
                .getString(NovelConfig.language + "_voice_" + NovelConfig.voiceIndex, "");
        // Limit 2 keeps any further | inside the voice name. An empty or unmapped entry gives null
        // for both engine and voice.
        String[] parts = mapping.split("\\|", 2);
        String engine = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : null;
        String voice = parts.length == 2 ? parts[1] : null;
        // The player is recreated only when the engine or the voice changed. Otherwise the
        // existing one is reused with its ready state.
        if (ttsPlayer != null && equal(engine, ttsPlayer.enginePackage) && equal(voice, ttsPlayer.voiceName)) {
            return;
        }
        if (ttsPlayer != null) {
            ttsPlayer.release();
        }
        ttsPlayer = new TtsPlayer(this, true, listener, engine, voice, 1.0f, NovelConfig.ttsSpeed);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * LOAD_NEXT_CHAPTER_CONTENT (TtsPlayer past 70% of a chapter): loads the next chapter's text.
     */
    private void preloadNextChapter() {
        Cursor cursor = NovelConfig.chapterCursor;
        if (novel == null || cursor == null || cursor.isClosed() || !cursor.moveToPosition(chapterIndex + 1)) {
            return;
        }
        loadText(cursor.getString(cursor.getColumnIndexOrThrow("id")), chapterLink(cursor, "listen"), generation,
                true, 0);
    }

    /**
     * On the audio servers the text of the chapter comes with its audio (receive_text); it is shown
     * once AudioDataSource has put it into NovelConfig.downloadedTexts.
     */
    private void waitForText(int gen, int polls) {
        // Polls run from 0 to TEXT_WAIT_POLLS on the main thread, about 30 seconds. A new chapter
        // or a stop ends the loop through the generation.
        if (gen != generation || polls > TEXT_WAIT_POLLS) {
            return;
        }
        String text = findText(chapterId);
        if (text != null) {
            showText(text);
            return;
        }
        handler.postDelayed(() -> waitForText(gen, polls + 1), 100);
    }

    /**
     * The newest text AudioDataSource kept for the chapter (BookDetail title = chapter id,
     * description = text), or null.
     */
    private static String findText(String id) {
        ArrayList<BookDetail> texts = NovelConfig.downloadedTexts;
        // Searched from the end, so the newest entry for a chapter wins over older ones.
        for (int i = texts.size() - 1; i >= 0; i--) {
            BookDetail text = texts.get(i);
            if (text != null && id.equals(text.getTitle())) {
                return text.getDescription();
            }
        }
        return null;
    }

    private String applyRules(String text) {
        return SearchReplacer.applyRules(store, novel.getTitle(), text);
    }

    private void showText(String text) {
        chapterText = applyRules(text);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isWebsocketPreLoad", false);
        bundle.putString("chapterContent", chapterText);
        send(1016, bundle);
    }

    /**
     * APP_INIT_BACKGROUNDMUSIC: index 0 turns the music off; a picked file (url_offline) plays in
     * a loop on NovelConfig.musicPlayer.
     */
    private void initBackgroundMusic(String url) {
        if (NovelConfig.musicPlayer != null) {
            NovelConfig.musicPlayer.release();
            NovelConfig.musicPlayer = null;
        }
        // The previous music player is always released first. Index 0 or no file leaves no music
        // playing.
        if (NovelConfig.backgroundMusicIndex == 0 || url == null) {
            return;
        }
        ExoPlayer music = new ExoPlayer.Builder(this).build();
        music.setRepeatMode(Player.REPEAT_MODE_ALL);
        music.setMediaItem(MediaItem.fromUri(url));
        music.prepare();
        music.play();
        NovelConfig.musicPlayer = music;
    }

    private void stopPlayback() {
        // Raised so pending text replies and polls stop before the service goes.
        generation++;
        NovelConfig.chapterPlayer.stop();
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
        NovelConfig.playbackStarted = false;
        NovelConfig.playerReady = false;
        send(1012, new Bundle());
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                sendBuffering(true);
                break;
            case Player.STATE_READY:
                NovelConfig.playerReady = true;
                sendBuffering(false);
                // MainActivity then applies the saved speed.
                send(1022, new Bundle());
                break;
            case Player.STATE_ENDED:
                // Moves on to the next chapter; after the last one, playChapter stops the service.
                playChapter(chapterIndex + 1, 0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        sendPlaying(isPlaying);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The cause's message is reported when there is a cause.
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        sendBuffering(false);
        sendPlaying(false);
        sendError(cause.getMessage());
    }

    /**
     * 1013: chapter and novel names, the text so far, the 1-based chapter number of the total and
     * the cover.
     */
    private void sendTrackInfo() {
        if (novel == null || NovelConfig.chapterCursor == null || NovelConfig.chapterCursor.isClosed()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("chapterName", chapterName);
        bundle.putString("novelName", novel.getAuthor());
        bundle.putString("chapterContent", chapterText);
        // 1-based: the first chapter goes out as 1 of the cursor's count.
        bundle.putInt("currentTrack", chapterIndex + 1);
        bundle.putInt("totalTracks", NovelConfig.chapterCursor.getCount());
        bundle.putString("novelImage", novel.getCoverPath());
        send(1013, bundle);
    }

    private void sendPlaying(boolean isPlaying) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlaying", isPlaying);
        send(1011, bundle);
    }

    private void sendBuffering(boolean isBuffer) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBuffer", isBuffer);
        send(1014, bundle);
    }

    /**
     * Server errors go out as a 1017 bundle (message, trunk, totalTrunk) for the status line.
     */
    private void sendError(String message) {
        Bundle bundle = new Bundle();
        // A null message goes out as "error".
        bundle.putString("message", message == null ? "error" : message);
        bundle.putInt("trunk", 0);
        bundle.putInt("totalTrunk", 0);
        send(1017, bundle);
    }

    private void send(int code, Bundle bundle) {
        // Messages sent before any receiver arrived are dropped.
        if (listener != null) {
            listener.send(code, bundle);
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(chapterName.isEmpty() ? getString(R.string.app_name) : chapterName)
                .setContentText(novel != null ? novel.getAuthor() : "")
                .setContentIntent(content)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // The generation is raised and the main-thread queue cleared first, so no queued text
        // reply or poll runs against released players.
        generation++;
        handler.removeCallbacksAndMessages(null);
        // This interrupts a running text load, whose sleep then ends with an error.
        executor.shutdownNow();
        if (ttsPlayer != null) {
            ttsPlayer.release();
            ttsPlayer = null;
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }
        if (NovelConfig.musicPlayer != null) {
            NovelConfig.musicPlayer.release();
            NovelConfig.musicPlayer = null;
        }
        NovelConfig.chapterPlayer.release();
        // Cleared so nothing uses the released player through NovelConfig.
        NovelConfig.chapterPlayer = null;
        NovelConfig.playerReady = false;
        NovelConfig.playbackStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * AudioDataSource opens one socket per instance and streams a chapter from its start, while
     * ExoPlayer closes and reopens a source at a byte position to seek (or to start a chapter
     * where it was). Each open here takes a fresh source from the application's cache factory at
     * the chapter's start and skips to the position asked for. A streamed chapter goes through
     * the media cache (stored) while NovelConfig.storeListenAudio is on.
     */
    private static final class ChapterDataSource implements DataSource {

        static final class Factory implements DataSource.Factory {
            private final DataSource.Factory upstream;
            private final DataSource.Factory stored;

            Factory(DataSource.Factory upstream, DataSource.Factory stored) {
                this.upstream = upstream;
                this.stored = stored;
            }

            @Override
            public DataSource createDataSource() {
                // The factory is chosen at each creation, so a change of storeListenAudio counts
                // from the next open. Downloaded novels never go through the media cache.
                return new ChapterDataSource(
                        NovelConfig.storeListenAudio && !NovelConfig.isOfflineNovel ? stored : upstream);
            }
        }

        private final DataSource.Factory upstream;
        private final ArrayList<TransferListener> transferListeners = new ArrayList<>();
        private DataSource source;

        ChapterDataSource(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            transferListeners.add(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // A fresh source is taken on every open, because an AudioDataSource streams a chapter
            // only once and only from its start. The listeners ExoPlayer registered are handed to
            // each new source.
            source = upstream.createDataSource();
            for (TransferListener transferListener : transferListeners) {
                source.addTransferListener(transferListener);
            }
            // The streamed audio's length is unknown until its end; the media cache keeps it all the same.
            long length = source.open(dataSpec.buildUpon().setPosition(0).setLength(C.LENGTH_UNSET)
                    .setFlags(dataSpec.flags & ~DataSpec.FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN).build());
            // Skipping example: a seek to byte 20000 reads 8192, 8192 and then 3616 bytes from the
            // chapter's start before open returns, all through the same source that later serves
            // the reads.
            byte[] skipped = new byte[8192];
            long left = dataSpec.position;
            while (left > 0) {
                int read = source.read(skipped, 0, (int) Math.min(skipped.length, left));
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                if (read == 0) {
                    // AudioDataSource answers 0 while the part is still on its way.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                // A read of 0 takes nothing off left, so the loop keeps waiting for those bytes.
                // End of input before the position leaves the source at its end.
                left -= read;
            }
            // The length counts from the position asked for. A 50000-byte chapter opened at 20000
            // gives 30000, and a position past the end gives 0 rather than a negative length.
            return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : Math.max(0, length - dataSpec.position);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return source.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            // Null before the first open and after close.
            return source == null ? null : source.getUri();
        }

        @Override
        public void close() throws IOException {
            if (source != null) {
                source.close();
                source = null;
            }
        }
    }
}
