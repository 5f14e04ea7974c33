/*
 * Makes each AudioTrack write block for a quarter of the duration of the bytes it accepted and
 * counts those bytes only after that wait, so the playback head trails the writes as on a device;
 * flush resets the count.
 */
package com.milador.musicplayalong.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output for the tests: a write takes as long as the sound it holds (at a
 * quarter of the real time), and the playback head counts only what has been played, as on a
 * device. Robolectric's own AudioTrack takes any amount at once.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    static final int SPEED = 4;

    @RealObject
    private AudioTrack track;
    private volatile long playedBytes;

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
        int written = super.native_write_byte(data, offset, size, format, isBlocking);
        if (written > 0) {
            // At 8000 Hz stereo, 16-bit, this is 32000 bytes per second, so a 4096-byte write
            // sleeps 4096 * 1000 / 32000 / 4 = 32 ms, with integer division.
            long bytesPerSecond = track.getSampleRate() * track.getChannelCount() * 2L;
            try {
                Thread.sleep(written * 1000L / bytesPerSecond / SPEED);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            playedBytes += written;
        }
        return written;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        // Frames are bytes over channels * 2: 64000 played bytes of stereo give 16000 frames.
        return (int) (playedBytes / (track.getChannelCount() * 2L));
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedBytes = 0;
    }
}
