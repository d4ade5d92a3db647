/*
 * Plays text through the Android TextToSpeech engine. The text is cut into chunks, and each chunk
 * is queued as an utterance whose id is its decimal index. Progress goes back over the
 * ResultReceiver: 1018 for the current chunk, 1023 for the total, 1019 when the last chunk is
 * done, and 1020 for every error or status code. Engine start is asynchronous: only the init
 * callback sets ready, and play refuses with 1021 until then. An utterance error shuts the engine
 * down and rebuilds it up to three times, resuming from currentChunk. Once playback passes 70% of
 * the chunks, PlayerService is asked once to load the next chapter. The expected order is:
 * construct with a context, split text, then play or seekToChunk, and release at the end.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.apps.trudio.PlayerService;

import app.util.NovelConfig;
import app.util.TextNormalizer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class TtsPlayer {
    public TextToSpeech engine;
    /**
     * Becomes true only in a successful init callback; restartEngine and release set it back to
     * false.
     */
    public Boolean ready = false;
    public Boolean audioAvailable = false;
    /**
     * Never cleared here, so it makes every later successful init start playback, not only the
     * first.
     */
    public Boolean resumeAfterInit = false;
    /**
     * One-shot gate for the next-chapter request. It is cleared when the request is sent and set
     * again when the last chunk finishes, on reset and on release.
     */
    public Boolean preloadNext = true;

    public ResultReceiver receiver;
    public String text = "";
    /**
     * Index play starts queuing from. The audio callback moves it as speech advances, so resume
     * and restarts continue at the chunk that last produced audio.
     */
    public Integer currentChunk = 0;
    public ArrayList<String> chunks = new ArrayList<>();
    private Context context;
    public String enginePackage;
    public String voiceName;
    public float pitch = 1.0f;
    public float speechRate = 1.0f;

    private int retryCount = 0;
    private static final int MAX_RETRIES = 3;
    private boolean recovering = false;

    /**
     * Relies on every utterance id being a decimal number: play uses chunk indexes, plus
     * chunks.size() for the trailing silence.
     */
    UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            int chunkId = Integer.parseInt(utteranceId);
            // Only the last real chunk counts as finished. For 5 chunks that is id "4"; the
            // silence queued after it, with id "5", never matches.
            if (chunkId == (chunks.size() - 1)) {
                preloadNext = true;
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("command", "finish");
                    receiver.send(1019, bundle);
                }
            }
        }

        @Override
        public void onError(String utteranceId) {
            Log.e("TTS_PERF", "onError for utterance " + utteranceId + ". Retry count: " + retryCount);
            // Each error restarts the whole engine, up to three times, and a restart that comes up
            // again keeps the count; after that the counter is cleared so a later failure gets a
            // fresh set of attempts.
            if (retryCount < MAX_RETRIES) {
                retryCount++;
                restartEngine();
            } else {
                Log.e("TTS_RECOVERY", "Max retries reached for utterance " + utteranceId + ". Reporting error to UI.");
                retryCount = 0;
                sendError(TextToSpeech.ERROR);
            }
        }

        @Override
        public void onAudioAvailable(String utteranceId, byte[] audio) {
            super.onAudioAvailable(utteranceId, audio);
            // Reports 1018 only when the index changes. Playing from chunk 0 therefore sends no
            // 1018 for the first chunk, since currentChunk is already 0.
            audioAvailable = true;
            int index = Integer.parseInt(utteranceId);
            if (currentChunk != index) {
                currentChunk = index;
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("currentChunk", currentChunk);
                    receiver.send(1018, bundle);

                    // The preload check sits inside the receiver test, so without a receiver the
                    // next chapter is never requested.
                    if (preloadNext) {
                        // Percent of chunks reached, counting the current one. With 10 chunks,
                        // index 6 gives 70, which does not trigger; index 7 gives 80, which does.
                        int progress = (int) ((currentChunk + 1) * 100.0f / chunks.size());
                        if (progress > 70) {
                            preloadNext = false;
                            Intent svc = new Intent(context, PlayerService.class);
                            svc.setAction("com.apps.trudio.action.LOAD_NEXT_CHAPTER_CONTENT");
                            context.startService(svc);
                        }
                    }
                }
            }
        }
    };


    public TtsPlayer(Context context, Boolean resumeAfterInit, ResultReceiver receiver,
                     String enginePackage, String voiceName, float pitch, float speechRate) {
        this.context = context;
        this.resumeAfterInit = resumeAfterInit;
        this.receiver = receiver;
        this.enginePackage = enginePackage;
        this.voiceName = voiceName;
        // Non-positive pitch or rate falls back to 1.0. play replaces speechRate from NovelConfig
        // on every call, so only pitch keeps the value given here.
        this.pitch = (pitch > 0) ? pitch : 1.0f;
        this.speechRate = (speechRate > 0) ? speechRate : 1.0f;
        // Starts asynchronous initialization; nothing can be spoken until onEngineInit has run
        // with success.
        initEngine(context);
    }

    /**
     * Builds a player with no context, engine or receiver; it only fills chunks through splitText.
     * stop and release need an engine and fail on such a player, while play just reports 1021 to
     * nobody.
     */
    public TtsPlayer(String text) {
        splitText(text);
    }

    /**
     * On success, the listener and voice are set before any resume, so replayed utterances report
     * progress. On failure, the status itself is sent as the error code, and any recovery in
     * progress ends with its counter cleared.
     */
    private void onEngineInit(int status) {
        Log.d("TTS_PERF", "TextToSpeech onInit at " + System.currentTimeMillis());
        Log.i("TTS_CONFIG", "TTS Engine Status: " + status);
        if (status == TextToSpeech.SUCCESS) {
            ready = true;
            engine.setOnUtteranceProgressListener(listener);
            applyVoice();

            if (recovering || resumeAfterInit) {
                Log.i("TTS_RECOVERY", "TTS service re-initialized. Resuming playback.");
                recovering = false;
                play();
            }
        } else {
            sendError(status);
            if (recovering) {
                recovering = false;
                retryCount = 0;
            }
        }
    }

    /**
     * Runs on the listener callback. ready is cleared first so play called during the restart
     * reports 1021 instead of speaking on a dead engine.
     */
    private void restartEngine() {
        Log.i("TTS_RECOVERY", "Attempting to recover TTS service. Attempt #" + retryCount);
        // Tells the next successful init to call play, which requeues from currentChunk.
        recovering = true;
        ready = false;
        if (engine != null) {
            engine.shutdown();
        }
        initEngine(context);
    }

    /**
     * An exact match on the configured voice name wins. Otherwise selectLanguageVoice decides:
     * result 0 is reported as ERROR_NOT_INSTALLED_YET, and result 1 (language set, voice name not
     * found) as LANG_NOT_SUPPORTED. Result 2 sends nothing.
     */
    public void applyVoice() {
        if (voiceName != null && !voiceName.isEmpty()) {
            Set<Voice> voices = engine.getVoices();
            if (voices != null) {
                for (Voice v : voices) {
                    if (v.getName().equals(voiceName)) {
                        engine.setVoice(v);
                        Log.i("TTS_CONFIG", "Applied custom mapped voice: " + voiceName);
                        return;
                    }
                }
            }
        }
        Log.i("TTS_CONFIG", "No custom voice mapping found, falling back to default logic.");
        int selection = selectLanguageVoice();
        if (selection == 0) {
            sendError(TextToSpeech.ERROR_NOT_INSTALLED_YET);
        }
        if (selection == 1) {
            sendError(TextToSpeech.LANG_NOT_SUPPORTED);
        }
    }

    public void initEngine(Context context) {
        Log.d("TTS_PERF", "initTTSService started at " + System.currentTimeMillis());
        // The callback reads the engine field, which is assigned here from the constructor's
        // return value; restartEngine reuses this to swap in a new engine.
        engine = new TextToSpeech(context, (int status) -> onEngineInit(status), enginePackage);
    }

    // Returns 0 if no matching language was found, 1 if only the language was set,
    // 2 if the configured voice was set as well.
    public Integer selectLanguageVoice() {
        Boolean languageSelected = false;
        Set<Locale> languages = engine.getAvailableLanguages();
        int selectedOption = 0;
        // Switching on a String throws NullPointerException if NovelConfig.language is null. A
        // language other than "en", "vn" or "zh" matches no case and returns 0.
        switch (NovelConfig.language) {
            case "en":
                if (languages == null || languages.isEmpty()) {
                    break;
                }

                // The first locale whose three-letter code matches is used, so which regional
                // variant is picked depends on the set's iteration order.
                for (Locale locale : languages) {
                    if (locale.getISO3Language().equals("eng")) {
                        Log.i("WebSocket", locale.getISO3Language());
                        engine.setLanguage(locale);
                        languageSelected = true;
                        break;
                    }
                }

                if (!languageSelected) {
                    break;
                }

                String voiceLanguage = "";
                // Indexes 0 and 1 map to the same name, and any index outside 0 to 9 takes the
                // default branch.
                switch (NovelConfig.voiceIndex) {
                    case 0:
                    case 1:
                        voiceLanguage = "en-us-x-iog-local";
                        break;
                    case 2:
                        voiceLanguage = "en-gb-x-fis-local";
                        break;
                    case 3:
                        voiceLanguage = "en-us-x-iol-local";
                        break;
                    case 4:
                        voiceLanguage = "en-gb-x-gba-local";
                        break;
                    case 5:
                        voiceLanguage = "en-us-x-iom-local";
                        break;
                    case 6:
                        voiceLanguage = "en-gb-x-gbb-local";
                        break;
                    case 7:
                        voiceLanguage = "en-us-x-sfg-local";
                        break;
                    case 8:
                        voiceLanguage = "en-gb-x-gbc-local";
                        break;
                    case 9:
                        voiceLanguage = "en-us-x-tpc-local";
                        break;
                    default:
                        voiceLanguage = "en-us-x-iob-local";
                        break;
                }
                Set<Voice> voices = engine.getVoices();
                if (voices == null || voices.isEmpty()) {
                    break;
                }
                for (Voice v : voices) {
                    if (v.getName().equals(voiceLanguage)) {
                        Log.i("WebSocket", v.getName());
                        engine.setVoice(v);
                        selectedOption = 1;
                        break;
                    }
                }
                break;
            case "vn":
                if (languages == null || languages.isEmpty()) {
                    break;
                }
                for (Locale lang : languages) {
                    if (lang.getISO3Language().equals("vie")) {
                        Log.i("WebSocket", lang.getISO3Language());
                        engine.setLanguage(lang);
                        languageSelected = true;
                        break;
                    }
                }

                if (!languageSelected) {
                    break;
                }

                // This starting value stays for voiceIndex 0, 3 and any index not listed below.
                voiceLanguage = "vi-vn-x-vic-local";
                switch (NovelConfig.voiceIndex) {
                    case 1:
                        voiceLanguage = "vi-vn-x-gft-local";
                        break;
                    case 2:
                        voiceLanguage = "vi-vn-x-vid-local";
                        break;
                    case 4:
                        voiceLanguage = "vi-vn-x-vie-local";
                        break;
                    case 5:
                        voiceLanguage = "vi-vn-x-vib-local";
                        break;
                    case 6:
                        voiceLanguage = "vi-vn-x-vif-local";
                        break;
                }

                voices = engine.getVoices();
                if (voices == null || voices.isEmpty()) {
                    break;
                }
                for (Voice v : voices) {
                    if (v.getName().equals(voiceLanguage)) {
                        Log.i("WebSocket", v.getName());
                        engine.setVoice(v);
                        selectedOption = 1;
                        break;
                    }
                }
                break;
            case "zh":
                if (languages == null || languages.isEmpty()) {
                    break;
                }
                for (Locale lang : languages) {
                    if (lang.getISO3Language().equals("zho")) {
                        Log.i("WebSocket", lang.getISO3Language());
                        engine.setLanguage(lang);
                        languageSelected = true;
                        break;
                    }
                }

                if (!languageSelected) {
                    break;
                }

                // This starting value stays for voiceIndex 0, 1 and any index above 6.
                voiceLanguage = "zh-CN-language";
                switch (NovelConfig.voiceIndex) {
                    case 2:
                        voiceLanguage = "yue-hk-x-yud-local";
                        break;
                    case 3:
                        voiceLanguage = "zh-TW-language";
                        break;
                    case 4:
                        voiceLanguage = "yue-hk-x-jar-local";
                        break;
                    case 5:
                        voiceLanguage = "yue-hk-x-yuc-local";
                        break;
                    case 6:
                        voiceLanguage = "yue-hk-x-yue-local";
                        break;
                }

                voices = engine.getVoices();
                if (voices == null || voices.isEmpty()) {
                    break;
                }
                for (Voice v : voices) {
                    if (v.getName().equals(voiceLanguage)) {
                        Log.i("WebSocket", v.getName());
                        engine.setVoice(v);
                        selectedOption = 1;
                        break;
                    }
                }
                break;
        }

        // For example, English found with its voice gives 1+1=2; English found without the voice
        // gives 0+1=1; no English locale gives 0.
        if (languageSelected) {
            selectedOption += 1;
        }

        return selectedOption;
    }

    public void stop() {
        engine.stop();
    }

    public void play() {
        Log.d("TTS_PERF", "play() called at " + System.currentTimeMillis());
        // An empty chunk list returns without sending any code to the receiver.
        if (chunks == null || chunks.isEmpty()) {
            Log.i("WebSocket", "ERROR: NO TEXT TO READ");
            return;
        }

        if (engine == null || !ready) {
            sendError(1021);
            return;
        }

        // Sent on the error channel under code 1020 each time playback actually starts, so
        // receivers see it as a status, not a failure.
        sendError(1026);

        // The rate is re-read from NovelConfig on every play, so a speed change takes effect on
        // the next play or seek.
        if (NovelConfig.isTtsMode) {
            speechRate = NovelConfig.ttsSpeed;
        } else {
            speechRate = NovelConfig.audioSpeed;
        }

        engine.setPitch(pitch);
        engine.setSpeechRate(speechRate);

        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("totalChunk", chunks.size());
            receiver.send(1023, bundle);
        }

        Log.d("TTS_PERF", "start queuing utterances at " + System.currentTimeMillis());
        // Chunks before currentChunk are skipped. The first queued one flushes whatever the engine
        // still had queued, and the rest are appended. For 5 chunks from index 3, that gives "3"
        // flushed, "4" added, then silence "5". An index at or past the end queues only the
        // silence.
        for (int i = 0; i < chunks.size(); i++) {
            if (i < currentChunk) {
                continue;
            }
            engine.speak(chunks.get(i), (i == currentChunk) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, i + "");
        }

        engine.playSilentUtterance(100, TextToSpeech.QUEUE_ADD, chunks.size() + "");

        Log.d("TTS_PERF", "finish queuing utterances at " + System.currentTimeMillis());
    }

    /**
     * No bounds check: the index is stored, reported as 1018, then handed to play as it is.
     */
    public void seekToChunk(int chunk) {
        currentChunk = chunk;
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("currentChunk", currentChunk);
            receiver.send(1018, bundle);
        }
        play();
    }

    /**
     * Builds chunks of up to 399 characters. The field keeps the raw text, while splitting works
     * on the normalized copy. Outside Chinese, runs of 30 or more non-space characters are deleted
     * first. Sentences split at spaces that follow . ? ! , " or ) and precede an ASCII letter.
     */
    public void splitLongText(String text) {
        this.text = text;
        chunks.clear();

        text = TextNormalizer.normalize(text);
        if (!"zh".equals(NovelConfig.language)) {
            text = text.replaceAll("[^ ]{30,}", "");
        }

        String regex = "(?<=[.?!,\"\\)]) +(?=[a-zA-Z])";
        String[] sentences = text.split(regex);
        StringBuilder currentChunk = new StringBuilder();

        for (String sentence : sentences) {
            // Turns a carriage return or line feed, with or without a following period, into a
            // space.
            String cleanedSentence = sentence.trim().replaceAll("\r\\.|\r|\n\\.|\n", " ").trim();
            if (cleanedSentence.isEmpty()) continue;

            ArrayList<String> partsToProcess = new ArrayList<>();
            if (cleanedSentence.length() > 399) {
                String remaining = cleanedSentence;
                while (remaining.length() > 399) {
                    // Cuts at the last space at or before index 399; with no space, or one only at
                    // index 0, it cuts hard at 399. A 500-character part with no spaces becomes
                    // 399 plus 101.
                    int splitAt = remaining.lastIndexOf(' ', 399);
                    if (splitAt <= 0) splitAt = 399;
                    String part = remaining.substring(0, splitAt);
                    partsToProcess.add(part);
                    remaining = remaining.substring(splitAt).trim();
                }
                if (!remaining.isEmpty()) {
                    partsToProcess.add(remaining);
                }
            } else {
                partsToProcess.add(cleanedSentence);
            }

            for (String part : partsToProcess) {
                String trimmedPart = part.trim();
                if (trimmedPart.isEmpty()) continue;

                // Drops stray fragments such as a lone closing quote or bracket left by the
                // sentence split.
                if (trimmedPart.length() < 3 && trimmedPart.matches(".*[”\"\\]\\[»].*")) {
                    continue;
                }

                if (trimmedPart.startsWith(",")) {
                    trimmedPart = trimmedPart.substring(1).trim();
                    if (trimmedPart.isEmpty()) continue;
                }

                // Điều kiện đếm ký tự:
                // - Nếu currentChunk trống, kiểm tra length của trimmedPart
                // - Nếu không, kiểm tra tổng length (bao gồm dấu cách)
                int projectedLength = currentChunk.length() == 0 ? trimmedPart.length() : currentChunk.length() + trimmedPart.length() + 1;

                // The strict less-than keeps joined chunks at 398 characters or fewer. A single
                // part can still reach 399, because it starts a new chunk without this check.
                if (projectedLength < 399) { // Đảm bảo không vượt quá giới hạn đếm ký tự
                    if (currentChunk.length() > 0) currentChunk.append(" ");
                    currentChunk.append(trimmedPart);
                } else {
                    if (currentChunk.length() > 0) chunks.add(currentChunk.toString());
                    currentChunk.setLength(0);
                    currentChunk.append(trimmedPart);
                }
            }
        }

        if (currentChunk.length() > 0) {
            chunks.add(currentChunk.toString());
        }

        for (int i = 0; i < chunks.size(); i++) {
            Log.d("TTS_CHUNK_DEBUG", "Chunk " + i + " (" + chunks.get(i).length() + "): " + chunks.get(i));
        }
    }

    /**
     * Same algorithm as splitLongText, but with a 199-character limit. Its patterns use \s, so
     * tabs and line breaks also end long runs and separate sentences. For example, a 150-character
     * chunk plus a 60-character part gives 211, so the 150 is stored and the 60 starts a new
     * chunk.
     */
    public void splitText(String text) {
        this.text = text;
        chunks.clear();

        text = TextNormalizer.normalize(text);
        if (!"zh".equals(NovelConfig.language)) {
            text = text.replaceAll("[^\\s]{30,}", "");
        }
        String regex = "(?<=[.?!,\")])\\s+(?=[a-zA-Z])";
        String[] sentences = text.split(regex);
        StringBuilder currentChunk = new StringBuilder();
        final int MAX_CHUNK_LENGTH = 199;
        for (String sentence : sentences) {
            String cleanedSentence = sentence.trim().replaceAll("\\r\\.|\\r|\\n\\.|\\n", " ").trim();
            if (cleanedSentence.isEmpty()) continue;
            ArrayList<String> partsToProcess = new ArrayList<>();
            if (cleanedSentence.length() > MAX_CHUNK_LENGTH) {
                String remaining = cleanedSentence;
                while (remaining.length() > MAX_CHUNK_LENGTH) {
                    int splitAt = remaining.lastIndexOf(' ', MAX_CHUNK_LENGTH);
                    if (splitAt <= 0) splitAt = MAX_CHUNK_LENGTH;
                    String part = remaining.substring(0, splitAt);
                    partsToProcess.add(part);
                    remaining = remaining.substring(splitAt).trim();
                }
                if (!remaining.isEmpty()) {
                    partsToProcess.add(remaining);
                }
            } else {
                partsToProcess.add(cleanedSentence);
            }
            for (String part : partsToProcess) {
                String trimmedPart = part.trim();
                if (trimmedPart.isEmpty()) continue;
                if (trimmedPart.length() < 3 && trimmedPart.matches(".*[”\"\\]\\[»].*")) {
                    continue;
                }
                if (trimmedPart.startsWith(",")) {
                    trimmedPart = trimmedPart.substring(1).trim();
                    if (trimmedPart.isEmpty()) continue;
                }
                // Điều kiện đếm ký tự: Nếu currentChunk trống, kiểm tra length của trimmedPart.
                // Nếu không, kiểm tra tổng length (bao gồm dấu cách).
                int projectedLength = currentChunk.length() == 0 ? trimmedPart.length() : currentChunk.length() + trimmedPart.length() + 1;
                if (projectedLength < MAX_CHUNK_LENGTH) {
                    if (currentChunk.length() > 0) currentChunk.append(" ");
                    currentChunk.append(trimmedPart);
                } else {
                    if (currentChunk.length() > 0) chunks.add(currentChunk.toString());
                    currentChunk.setLength(0);
                    currentChunk.append(trimmedPart);
                }
            }
        }
        if (currentChunk.length() > 0) {
            chunks.add(currentChunk.toString());
        }
        Log.d("TTS_CHUNK_DEBUG", "Total chunks: " + chunks.size());
    }

    /**
     * Stops the engine only while it is speaking. It clears the text and position, re-arms
     * preloading and ends any recovery, but keeps the engine and receiver.
     */
    public void reset() {
        if (engine != null && engine.isSpeaking()) {
            engine.stop();
        }
        currentChunk = 0;
        text = "";
        chunks.clear();
        // ready is left as it is: only a successful engine init sets it, so play still reports
        // 1021 while the engine is starting, failed or released.
        preloadNext = true;
        retryCount = 0;
        recovering = false;
    }

    /**
     * Requeues the chunk that last produced audio from its start, and reports it as 1018 on the
     * way.
     */
    public void resume() {
        if (engine == null)
            return;

        seekToChunk(currentChunk);
    }

    /**
     * The engine field is not set to null, so a later resume still reaches play, which then
     * reports 1021.
     */
    public void release() {
        engine.shutdown();
        ready = false;
        preloadNext = true;
    }

    /**
     * Every error and status, whether a TextToSpeech constant, 1021 or 1026, travels under code
     * 1020 with key error_tts_code. Without a receiver it is dropped.
     */
    public void sendError(int error) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("error_tts_code", error);
            receiver.send(1020, bundle);
        }
    }
}
