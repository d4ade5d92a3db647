package com.apps.trudio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import app.novel.ui.AudioFocusRequestFactory;

public class AudioFocusManager {

    public interface AudioFocusCallback {
        void onFocusLoss();
        void onFocusLossTransient();
        void onFocusGain();
    }

    private static final String TAG = "AudioFocusManager";

    private final AudioFocusCallback  callback;

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;

    private AudioFocusRequest focusRequest;
    private boolean focusIgnored = false;

    /**
     * Construct the manager to support version dependent audio focus behaviour.
     *
     * @param context required to fetch the audio manager.
     * @param callback notifies changes.
     */
    public AudioFocusManager(Context context, AudioFocusCallback callback) {

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback=callback;

        // While focus is ignored, every focus change is dropped and no callback fires. Both
        // ducking and plain transient loss are reported as a transient loss; other change codes
        // are ignored.
        focusListener = focusChange -> {

            if (focusIgnored) {
                return;
            }

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                callback.onFocusLossTransient();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.i(TAG, "AUDIOFOCUS_LOSS");
                callback.onFocusLoss();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.i(TAG, "AUDIOFOCUS_GAIN");
                callback.onFocusGain();
            }
        };

        // The request object exists only on API 26+, where the focus-change listener is attached
        // to it rather than passed per call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildFocusRequest();
        }
    }

    /**
     * Abandon focus request.
     */
    private void abandonFocusRequest() {
        // Safe to call before any request; with no built request nothing is abandoned.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * Utilize legacy method to abandon audio focus.
     */
    private void abandonLegacyFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Request focus to get access to exclusive use of media resources.
     *
     * @return true if focus is granted, false otherwise.
     */
    private boolean requestFocusRequest() {
        // Returns false rather than failing when no request was built, such as when running below
        // API 26.
        return focusRequest != null &&
                audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Utilize legacy method to request audio focus.
     *
     * @return true if request is granted, false otherwise.
     */
    private boolean requestLegacyFocus() {
        // Pre-API 26 path: the listener is registered with the request itself, and the same
        // listener instance must be passed to abandon it.
        return audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void buildFocusRequest() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        focusRequest = AudioFocusRequestFactory.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    /**
     * Release and abandon all audio focus.
     */
    public void abandonFocus() {

        // Matches requestFocus: while ignored, focus was never requested here, so nothing is
        // abandoned.
        if (focusIgnored) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandonFocusRequest();
        } else {
            abandonLegacyFocus();
        }
    }

    /**
     * Request focus for media playback.
     *
     * @return true if successful, false otherwise.
     */
    public boolean requestFocus() {

        // Reports success without touching the audio manager, so callers proceed with playback
        // while focus is ignored.
        if (focusIgnored) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return requestFocusRequest();
        } else {
            return requestLegacyFocus();
        }
    }

    /**
     * Sets whether audio focus requests and changes are ignored.
     *
     * @param focusIgnored true to ignore focus, false otherwise.
     */
    public void setFocusIgnored(boolean focusIgnored) {
        // Toggling this does not request or abandon focus; a focus already held stays held until
        // abandonFocus runs with ignoring off.
        this.focusIgnored = focusIgnored;
    }
}
