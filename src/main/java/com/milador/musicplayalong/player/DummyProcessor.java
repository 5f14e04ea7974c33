/*
 * Tempo and pitch are only stored and returned, never applied to the data. The audio format is
 * read from the decoder once at construction, and together with the running byte count it is
 * turned into the reported playback time.
 */
package com.milador.musicplayalong.player;

import java.nio.ByteBuffer;

// Pass-through processor: reads data unchanged from the media source and only counts the bytes read.
public class DummyProcessor extends MediaProcessor {
    private static final String TAG = "DummyProcessor";

    private MediaSource mediaSource;

    private float tempo;
    private float pitchSemi;

    private int channels;
    private int samplingRate;
    private int bytesPerSample;

    // Number of bytes read total.
    private long totalInputBytes;

    // Whether the object is enabled
    private boolean enabled = false;

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    boolean isEnabled() {
        return enabled;
    }

    @Override
    public float getTempo() {
        return tempo;
    }

    @Override
    public void setTempo(float newTempo) {
        tempo = newTempo;
    }

    @Override
    public float getPitchSemi() {
        return pitchSemi;
    }

    @Override
    public void setPitchSemi(float newPitch) {
        pitchSemi = newPitch;
    }

    @Override
    public void stopAndRelease() {
    }

    @Override
    public void flush() {
        // Restarts the reported time at 0.
        totalInputBytes = 0L;
    }

    @Override
    long getCurrentTime() {
        // t = size / bytesPerSample / channels * 1000 / samplingRate;
        return (totalInputBytes / bytesPerSample / channels * 1000) / samplingRate;
    }

    @Override
    public int readData(byte[] buffer) {
        int readCount = mediaSource.readData(buffer);
        totalInputBytes += readCount;
        return readCount;
    }

    @Override
    public int readData(ByteBuffer buffer) {
        int readCount = mediaSource.readData(buffer);
        // Zero or negative counts from the source are returned but not added to the total.
        if (readCount > 0) {
            totalInputBytes += readCount;
        }
        return readCount;
    }

    @Override
    public String getVersion() {
        return "DummyProcessor 1.0";
    }

    public DummyProcessor(float tempo, float pitchSemi, MediaDecoder decoder) {
        this.tempo = tempo;
        this.pitchSemi = pitchSemi;
        // Format values are taken once, and getCurrentTime divides by all three.
        channels = decoder.getChannels();
        samplingRate = decoder.getSamplingRate();
        bytesPerSample = decoder.getBytesPerSample();
        totalInputBytes = 0L;
    }
}
