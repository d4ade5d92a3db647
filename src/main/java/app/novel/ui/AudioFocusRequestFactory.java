/*
 * Wraps the creation of an AudioFocusRequest builder for a given focus gain in one static call.
 */
package app.novel.ui;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestFactory {
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
