/*
 * Makes the playback head advance with the clock. Each query adds the frames that the elapsed
 * uptime covers at the sample rate while the track plays, then caps the total at what
 * Robolectric's track reports.
 */
package com.valdavio.devotionalsongsfortamil;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's speaker: Robolectric's AudioTrack plays each frame the moment it is written, so a song
 * would end at once. This one plays the written frames at their sample rate on the app's clock.
 */
@Implements(AudioTrack.class)
public class PlayingAudioTrack extends ShadowAudioTrack {

    @RealObject
    AudioTrack track;
    private long played;
    private long last;

    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && last > 0)
            played += (now - last) * track.getSampleRate() / 1000;
        last = now;
        // The head cannot pass the frames written, so a song never plays past its data.
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }
}
