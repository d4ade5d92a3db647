package com.apps.trudio;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output. Robolectric's track counts every written frame as played at once, so
 * ExoPlayer ends a chapter as soon as its audio has arrived; this one plays the written frames at
 * the track's sample rate only as the test's clock (SystemClock) runs, as a device's output does
 * in real time.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;

    private long playedFrames;
    private long lastTick = SystemClock.uptimeMillis();

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // Frames since the last call at the track's rate, e.g. 200 ms at 44100 Hz gives 8820
            // frames; time not playing adds nothing.
            playedFrames += (now - lastTick) * track.getSampleRate() / 1000;
        }
        lastTick = now;
        // Never ahead of the frames written, which the base track counts as played at once.
        playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
        return (int) playedFrames;
    }
}
