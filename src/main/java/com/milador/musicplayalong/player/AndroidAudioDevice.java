/*
 * Creates and starts a streaming AudioTrack in the constructor, so every writeSamples call is
 * simply a conversion followed by a write. Each float block is clamped, scaled to 16 bits in a
 * reused short buffer, and handed to the track, where a streaming write waits until the track has
 * room for it.
 */
package com.milador.musicplayalong.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams mono float samples (-1..1) at 44.1 kHz to the speaker as 16-bit PCM.
 */
public class AndroidAudioDevice {
    private static final int SAMPLE_RATE = 44100;
    private final AudioTrack track;
    private short[] buffer = new short[1024];

    public AndroidAudioDevice() {
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is at least 44100 / 10 * 2 = 8820 bytes, a tenth of a second of 16-bit
        // mono, or the platform minimum if that is larger.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE / 10 * 2), AudioTrack.MODE_STREAM);
        track.play();
    }

    public void writeSamples(float[] samples) {
        // The buffer grows to the largest block seen so far and is reused afterwards; it never
        // shrinks.
        if (buffer.length < samples.length) {
            buffer = new short[samples.length];
        }
        for (int i = 0; i < samples.length; i++) {
            // The clamp keeps the cast in range: 1.5 gives 32767, and -0.5 gives -16383 because
            // the cast truncates toward zero.
            float sample = Math.max(-1f, Math.min(1f, samples[i]));
            buffer[i] = (short) (sample * Short.MAX_VALUE);
        }
        // Only the first samples.length entries are written, since a larger reused buffer may
        // still hold older data.
        track.write(buffer, 0, samples.length);
    }
}
