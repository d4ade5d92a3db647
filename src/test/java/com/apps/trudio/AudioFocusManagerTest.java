/*
 * Checks that AudioFocusManager requests focus through AudioManager and turns each focus change
 * into one callback. It also checks that focus is abandoned, and that changes stop reaching the
 * callback once it is set to ignore them. events records the callback names in order.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusManagerTest {

    private final List<String> events = new ArrayList<>();

    private AudioFocusManager manager(Context context) {
        return new AudioFocusManager(context, new AudioFocusManager.AudioFocusCallback() {
            @Override public void onFocusLoss() { events.add("loss"); }
            @Override public void onFocusLossTransient() { events.add("transient"); }
            @Override public void onFocusGain() { events.add("gain"); }
        });
    }

    @Test
    public void focusIsRequestedAbandonedAndEachChangeReachesTheCallbackUnlessIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioFocusManager focus = manager(context);

        assertTrue(focus.requestFocus());
        // The listener handed to AudioManager is taken from the shadow, so focus changes can be
        // delivered by hand.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A duckable loss is reported as transient, the same as a plain transient loss.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(List.of("transient", "transient", "loss", "gain"), events);

        focus.abandonFocus();
        assertTrue(audio.getLastAbandonedAudioFocusRequest() != null);

        // While focus is ignored, a loss adds nothing, so events stays at the 4 entries from
        // before.
        focus.setFocusIgnored(true);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(4, events.size());
    }
}
