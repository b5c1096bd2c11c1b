package com.soldelia.baseradio;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, for the host: Robolectric's AudioTrack counts every byte written as played at once,
 * while a device plays them in real time; without this a live stream is played faster than the server sends it.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    /**
     * played holds the frames counted up to the last pause; started is the uptime of the last
     * start, or -1 while paused.
     */
    private long played, started = -1;

    @Implementation
    protected void native_start() {
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        // Freezes the count at the moment of the pause.
        played = played();
        started = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        // After a flush, the position starts over along with the written data.
        played = 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        // Takes the smaller of the frames written and the frames due by the clock. For example,
        // 500 ms after a start at 44100 Hz, at most 22050 frames count as played.
        return (int) Math.min(super.getPlaybackHeadPosition(), played());
    }

    private long played() {
        // Uses SystemClock, which AppHost moves forward in step with real time.
        return played + (started < 0 ? 0 : (SystemClock.uptimeMillis() - started) * track.getSampleRate() / 1000);
    }
}
