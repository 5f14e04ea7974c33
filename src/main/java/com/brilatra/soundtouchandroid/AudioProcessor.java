/*
 * Contract for an audio processing stage: callers set the stream format and tempo, rate or pitch
 * values, feed raw bytes in through putBytes and read processed bytes back through getBytes.
 */
package com.brilatra.soundtouchandroid;

public interface AudioProcessor {

    /**
     * Integer codes naming kinds of processor; nothing in this interface takes or returns them.
     */
    static final int TYPE_MEDIA_PLAYER = 0;
    static final int TYPE_SOUND_TOUCH = 1;
    static final int TYPE_ZTX = 2;

    public void setEnabled(boolean enabled);
    public void setSettings(int sampleRate, int channels, int sampleSize);

    public void setTempo(float newTempo);
    public void setTempoChange(float newTempo);
    public void setRate(float newRate);
    public void setPitchSemi(float newPitch);

    /**
     * Input and output are separate calls, so output is pulled through getBytes into a
     * caller-supplied buffer.
     */
    public void putBytes(byte[] inBuff);
    public int getBytes(byte[] outBuff);

    public String getVersion();
    public long getOutputBufferSize();
    public void clearBuffer();
    public int getChannels();

    public float getTempo();
    public float getPitchSemi();
    public float getRate();
    public int getTrackId();
    public int getSamplingRate();
    public void finish();


}
