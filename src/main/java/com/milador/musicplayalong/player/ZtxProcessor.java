/*
 * MediaProcessor that runs decoded audio through the native ztx-processor library to change tempo
 * and pitch. Native code pulls input through nativeReadDataCallback, which reads from the
 * MediaSource and remembers its status. readData(ByteBuffer) returns processed bytes and keeps a
 * tempo-scaled byte count that getCurrentTime turns into milliseconds. setMediaSource must be
 * called before reading, because the callback uses mediaSource directly.
 */
package com.milador.musicplayalong.player;

import java.nio.ByteBuffer;

class ZtxProcessor extends MediaProcessor
{
    private static final String TAG = "ZtxProcessor";
    private int channels;
    private int samplingRate;
    private int bytesPerSample;
    private float tempo, pitchSemi;
    private boolean enabled;
    private long totalProcessedBytes;
    private MediaSource mediaSource;
    private int sourceMediaStatus;

    // Called from native code to pull input audio.
    public long nativeReadDataCallback(ByteBuffer buf)
    {
        sourceMediaStatus = mediaSource.readData(buf);
        return sourceMediaStatus;
    }

    ZtxProcessor(float tempo, float pitchSemi, MediaDecoder decoder)
    {
        // The audio format comes from the decoder and stays fixed for the life of this processor.
        this.channels = decoder.getChannels();
        this.samplingRate = decoder.getSamplingRate();
        this.bytesPerSample = decoder.getBytesPerSample();
        this.tempo = tempo;
        this.pitchSemi = pitchSemi;
        this.enabled = true;
        this.totalProcessedBytes = 0;

        nativeSetup(channels, samplingRate, bytesPerSample, tempo, pitchSemi);
    }

    @Override
    void setMediaSource(MediaSource source)
    {
        mediaSource = source;
    }

    @Override
    boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public int readData(byte[] buf)
    {
        return 0;
    }

    @Override
    float getTempo()
    {
        return tempo;
    }

    @Override
    void setTempo(float tempo)
    {
        this.tempo = tempo;
        nativeSetTempo(tempo);
    }

    @Override
    float getPitchSemi()
    {
        return pitchSemi;
    }

    @Override
    void setPitchSemi(float pitchSemi)
    {
        this.pitchSemi = pitchSemi;
        nativeSetPitchSemi(pitchSemi);
    }

    @Override
    void stopAndRelease()
    {
        // Buffered output is cleared before the native finish.
        nativeClearBuffer();
        nativeFinish();
    }

    @Override
    void flush()
    {
        // flush also resets the time base to 0.
        nativeClearBuffer();
        totalProcessedBytes = 0;
    }

    @Override
    String getVersion()
    {
        return getVersionString();
    }

    @Override
    long getCurrentTime()
    {
        // Example: at 44100 Hz, 2 channels and 2 bytes per sample, 176400 counted bytes give
        // 176400/2/2 = 44100 frames, then 44100*1000/44100 = 1000 ms; integer division truncates
        // at each step.
        return totalProcessedBytes / bytesPerSample / channels * 1000 / samplingRate;
    }

    @Override
    public int readData(ByteBuffer buf)
    {
        int readBytes = nativeReadData(buf);
        // Bytes are scaled by tempo, so 4096 bytes at tempo 1.5 add 6144 and the reported time
        // advances faster than the output at higher tempo; the float result is narrowed back to
        // long.
        totalProcessedBytes += readBytes * tempo;
        // An empty read is taken as an end signal, chosen from the last status the source
        // returned.
        if (readBytes == 0) {
            // -2: invalid media, -1: no more data
            if (sourceMediaStatus == -2) {
                return -2;
            }
            else {
                return -1;
            }
        }
        return readBytes;
    }

    private native void nativeSetup(int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi);
    private native void nativeSetTempo(float tempo);
    private native void nativeSetPitchSemi(float pitchSemi);
    private native int nativeReadData(ByteBuffer buf);
    private native String getVersionString();
    private native void nativeClearBuffer();
    private native void nativeFinish();
	
	static
	{
		System.loadLibrary("ztx-processor");
	}
}
