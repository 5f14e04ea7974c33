/*
 * Binds one audio track to the native ztx library for tempo and pitch-shift processing. Each
 * instance keeps its settings in Java fields and passes its track id to static native methods, so
 * the native side keeps per-track state, and the setters update the field and the native value
 * together. Native code pulls input audio through readDataCallback, which reads from the
 * SoundStreamRunnable, and processed bytes come back through getBytes.
 */
package com.milador.musicplayalong.player;

public class Ztx implements AudioProcessor
{
	private static final int DEFAULT_BUFFER_SIZE = 2048;
    private static final String TAG = "Ztx";
	private int channels;
	private int samplingRate;
	private int bytesPerSample;
	private float tempo, pitchSemi;
    private float rate;
	private boolean enabled;
	private SoundStreamRunnable audioPlayer;
    private int track;

	public Ztx(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi, SoundStreamRunnable audioPlayer)
    {
        this.channels = channels;
        this.samplingRate = samplingRate;
        this.bytesPerSample = bytesPerSample;
        this.tempo = tempo;
        this.pitchSemi = pitchSemi;
        this.track = track;
        this.rate = 1.0f;
        this.enabled = true;
        this.audioPlayer = audioPlayer;
        // setup runs last so the Java fields and audioPlayer are already set by the time native
        // code may call back.
        setup(track, channels, samplingRate, bytesPerSample, tempo, pitchSemi);
    }

    // Called from native code to pull input audio.
    public byte[] readDataCallback(long length)
    {
        // The requested length is narrowed to int before reading.
        return audioPlayer.readData((int)length);
    }

    @Override
    public void setSettings(int channels, int samplingRate, int bytesPerSample) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setEnabled(track, enabled);
    }

    public int getBytesPerSample() {
        return this.bytesPerSample;
    }

    @Override
    public int getChannels() {
        return this.channels;
    }

    @Override
    public int getSamplingRate() {
        return this.samplingRate;
    }

    @Override
    public float getPitchSemi() {
        return this.pitchSemi;
    }

    @Override
    public float getTempo() {
        return this.tempo;
    }

    public float getRate() {
        return this.rate;
    }

    @Override
    public int getTrackId() {
        return this.track;
    }

    /**
     * Changes only the Java value; unlike the other setters it calls no native method.
     */
    public void setChannels(int channels) {
        this.channels = channels;
    }

    @Override
    public void setPitchSemi(float pitchSemi) {
        this.pitchSemi = pitchSemi;
        setPitchSemi(track, pitchSemi);
    }

    @Override
    public void setTempo(float tempo) {
        this.tempo = tempo;
        setTempo(track, tempo);
    }

    @Override
    public void clearBuffer() {
        clearBytes(track);
    }

    @Override
    public int getBytes(byte[] buf) {
        // The whole buffer length is offered as the maximum; the return value is the native byte
        // count.
        return getBytes(track, buf, buf.length);
    }

    @Override
    public void finish() {
        // Passes DEFAULT_BUFFER_SIZE, 2048, to the native finish call.
        finish(track, DEFAULT_BUFFER_SIZE);
    }

    @Override
    public String getVersion() {
        return getVersionString();
    }

    /**
     * setup is the only instance native method, so it is the one that receives this object,
     * through which native code can reach readDataCallback.
     */
    private final native void setup(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi);
	private static final native void setEnabled(int track, boolean enabled);
	private static final native void setTempo(int track, float tempo);
	private static final native void setPitchSemi(int track, float pitchSemi);
	private static final native int getBytes(int track, byte[] out, int maxReturn);
    private static final native String getVersionString();
	private static final native void clearBytes(int track);
	private static final native void finish(int track, int bufferSize);
	
	static
	{
		// Loads the library when the class is initialized, before any constructor can call setup.
		System.loadLibrary("ztx");
	}
}
