/*
 * Java side of a native, per-track audio processor that can change tempo and pitch. The static
 * block loads the "audio-processor" library before any native call. The constructor stores the
 * settings and calls the native setup with the same values. Setters update the Java field and then
 * send the new value to the native code for this track.
 */
package com.milador.musicplayalong.player;

public class NativeAudioProcessor implements AudioProcessor {

	private static final int DEFAULT_BUFFER_SIZE = 2048;
	private static final String TAG = "NativeAudioProcessor";

	private int samplingRate;
	private int channels;
	private int bytesPerSample; // 2 for PCM 16 bit 3 for PCM 24 bit 4 for PCM 32 bit
	/**
	 * Key passed to every static native call, so that per-track state on the native side is picked
	 * by this id.
	 */
	private int track;
	private float pitchSemi; // Pitch shift, in semitones (1 semitone = 100 cents)	
	private float tempo;
	private float rate; // base rate 1.0	
	private boolean enabled;
	private SoundStreamRunnable audioPlayer;

	static {
		// Runs once when the class is first used; if the library is missing, the class fails to
		// load.
		System.loadLibrary("audio-processor");
	}
	
	public NativeAudioProcessor(int track, int channels, int samplingRate, int bytesPerSample, float tempo, float pitchSemi, SoundStreamRunnable audioPlayer) {
		this.channels = channels;
		this.samplingRate = samplingRate;
		this.bytesPerSample = bytesPerSample;
		this.tempo = tempo;
		this.pitchSemi = pitchSemi;
		this.track = track;
		this.rate = 1f;
		this.enabled = true;
		this.audioPlayer = audioPlayer;
		// The fields are assigned first, so the getters match the values setup receives.
		setup(track, channels, samplingRate, bytesPerSample, tempo, pitchSemi);
	}
	
	public byte[] readDataCallback(long desiredLength) {
		// Asks the stream for bytes, narrowing the requested length from long to int.
		return audioPlayer.readData((int) desiredLength);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		setEnabled(track, enabled);
	}
	

	public int getBytesPerSample() {
		return bytesPerSample;
	}
	
	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getSamplingRate() {
		return samplingRate;
	}


	@Override
	public void setSettings(int channels, int samplingRate, int bytesPerSample) {
		// do nothing
	}
	
	@Override
	public float getPitchSemi() {
		return pitchSemi;
	}

	@Override
	public float getTempo() {
		return tempo;
	}

	public float getRate() {
		return rate;
	}

	@Override
	public int getTrackId() {
		return track;
	}

	public void setChannels(int channels) {
		// Changes only the Java field; the native side keeps the channel count it got in setup.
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
	public int getBytes(byte[] data) {
		// The whole array length is the limit; the return value is the byte count the native call
		// reports.
		return getBytes(track, data, data.length);
	}

	@Override
	public void finish() {
		// Sends the fixed 2048 as the desired length.
		finish(track, DEFAULT_BUFFER_SIZE);
	}

	@Override
	public String getVersion() {
		return getVersionString();
	}

	
	private final native void setup(int track, int channels, int samplingRate, int bytesPerSample,
          float tempo, float pitchSemi);
	
	private static final native void clearBytes(int track);
	private static final native void finish(int track, int desiredLength);
	private static final native void setEnabled(int track, boolean enabled);
	private static final native void setPitchSemi(int track, float pitchSemi);
	private static final native void setTempo(int track, float tempo);
	private static final native int getBytes(int track, byte[] data, int maxBytes);
	private static final native String getVersionString();
	
}
