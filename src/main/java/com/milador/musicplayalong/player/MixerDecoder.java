/*
 * Mixes several audio tracks into one stereo stream of two-byte samples through native code. The
 * constructor sets up one MixerTrack per TrackInfo, keeps the shortest duration and lowest sample
 * rate, then calls nativeSetup and marks the mixer ready. If any track fails, ready stays false.
 * readData repeatedly decodes on all tracks and takes the smallest available byte count, counting
 * mono tracks double. It packs each track's bytes back to back into mixInput, lets awsMix write
 * the mix into mixOutput, and copies that into the caller's buffer. Volume, pan and enable changes
 * each call nativeSetup again. stopAndRelease closes the tracks and nulls trackList, after which
 * the setters, seek and setStopTime return early.
 */
package com.milador.musicplayalong.player;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class MixerDecoder extends MediaDecoder {

    private static final String TAG = "MixerDecoder";

    private boolean ready;
    private int trackCount;
    private MixerTrack[] trackList;
    private long duration;
    private int sampleRate;
    private int channelCount;

    /**
     * With two bytes per sample, one stereo frame is four bytes.
     */
    private static final int BYTES_PER_SAMPLE = 2;

    /**
     * Reused across reads and reallocated only when a chunk needs more capacity.
     */
    private ByteBuffer mixInput;
    private ByteBuffer mixOutput;

    static {
        // Loaded when the class is first initialized, before any native method can be called.
        System.loadLibrary("mixer-decoder");
    }

    private native void nativeSetup();

    private native void awsMix(ByteBuffer input, ByteBuffer output, int size);

    private float getLeftVolume(int track) {
        return trackList[track].getLeftVolume();
    }

    private float getRightVolume(int track) {
        return trackList[track].getRightVolume();
    }

    private int getChannelCount(int track) {
        return trackList[track].getChannelCount();

    }

    public int getTrackCount() {
        return trackCount;
    }

    private int getChannelCount() {
        return channelCount;
    }

    public MixerDecoder(ArrayList<MixerTrack.TrackInfo> tracks) {
        trackCount = tracks.size();
        trackList = new MixerTrack[trackCount];
        // Starting at the maximum values lets the first track's values replace them. For example,
        // tracks of 180 s and 175 s give a duration of 175 s.
        duration = Long.MAX_VALUE;
        sampleRate = Integer.MAX_VALUE;

        // setup each track
        for (int track = 0; track < trackCount; ++track) {

            MixerTrack mixTrack = new MixerTrack();

            // if we fail to setup any one track, the whole thing fails
            if (!mixTrack.setup(track, tracks.get(track))) {
                // Returning here skips nativeSetup, so ready stays false and the slots from this
                // track on stay null.
                return;
            }

            // get min length of all tracks
            duration = Math.min(duration, mixTrack.getDuration());

            // get min sample rate of all tracks
            sampleRate = Math.min(sampleRate, mixTrack.getSampleRate());

            // output is always stereo
            channelCount = 2;

            // if we made it this far, save the track class for later
            trackList[track] = mixTrack;
        }

        // Runs only after every track is stored, and again after each volume, pan or enable
        // change.
        nativeSetup();

        // ready to go
        ready = true;
    }

    boolean isReady() {
        return ready;
    }

    void setStopTime(long timeUS) {
        if (trackList == null) {
            return;
        }

        for (MixerTrack track : trackList) {
            if (track != null) {
                track.setStopTime(timeUS);
            }
        }
    }

    public int getChannels() {
        return channelCount;
    }

    public long getDuration() {
        return duration;
    }

    public int getSamplingRate() {
        return sampleRate;
    }

    @Override
    public int getBytesPerSample() {
        return BYTES_PER_SAMPLE;
    }

    public void stopAndRelease() {
        if (trackList == null) {
            return;
        }

        for (MixerTrack track : trackList) {
            if (track != null) {
                track.close();
            }
        }

        trackList = null;
    }

    public void setVolume(int track, float volume) {
        if (trackList == null) {
            return;
        }

        trackList[track].setVolume(volume);
        nativeSetup();
    }

    float getVolume(int track) {
        if (trackList == null) {
            return 0.0f;
        }

        return trackList[track].getVolume();
    }

    void setPan(int track, float pan) {
        if (trackList == null) {
            return;
        }

        trackList[track].setPan(pan);
        nativeSetup();
    }

    void setEnabled(int track, boolean enabled) {

        // An index past the array or a slot without a track is ignored instead of throwing.
        if (trackList == null || trackList.length < track+1 || trackList[track] == null) {
            return;
        }

        trackList[track].setEnabled(enabled);
        nativeSetup();
    }

    boolean isEnabled(int track) {
        // A negative track index, or a released mixer, reports false.
        if (track < 0 || trackList == null) {
            return false;
        }
        return trackList[track].isEnabled();
    }

    public long seek(long seekTimeUs) {

        long seekTimePicked = 0;
        if (trackList == null) {
            // nothing to do
            return 0;
        }

        // seek to the same time on all tracks
        for (MixerTrack track : trackList) {
            if (track != null) {
                // Returns the largest point any track actually landed on. For example, a request
                // for 10 s that lands at 9.98 s and 10.02 s returns 10.02 s.
                seekTimePicked = Math.max(seekTimePicked, track.seek(seekTimeUs));
            }
        }

        // return the actual seek point
        Log.i(TAG, "seek time max. = " + seekTimePicked);
        return seekTimePicked;
    }

    public int readData(byte[] sampleBuf) {
        // not supported
        Log.i(TAG, "Reading by byte array is not supported.");
        // Byte-array reads always return 0 bytes; only the ByteBuffer form mixes.
        return 0;
    }

    public int readData(ByteBuffer outByteBuf) {
        return processData(outByteBuf);
    }

    private int processData(ByteBuffer outByteBuf) {

        // Mixes chunk after chunk until the buffer is full or some track has no decoded data.
        while (outByteBuf.hasRemaining()) {
            // how much decoded data is available from each track?
            int size = decode();
            if (size <= 0) {
                // nothing more decoded right now
                break;
            }

            // mix the data into the output buffer
            mixSample(outByteBuf, size);
        }

        // The end codes are returned only when nothing was written in this call, so partial data
        // is delivered first. This relies on the buffer arriving at position 0.
        if (outByteBuf.position() == 0) {
            if (sawEOS()) {
                return MEDIA_SOURCE_EOS;
            }

            if (reachStopTime()) {
                return MEDIA_SOURCE_STR;
            }
        }

        // This equals the bytes written when the caller passes the buffer at position 0.
        return outByteBuf.position();
    }

    private int decode() {

        // how much data is available?
        int size = Integer.MAX_VALUE;

        // The minimum across tracks ensures that each mixed chunk has data from every track.
        for (MixerTrack track : trackList) {

            // accumulate min of available sample size among all tracks
            int count = track.decode();

            // A mono track's bytes are doubled to their stereo output size; 1000 mono bytes count
            // as 2000.
            if ((channelCount == 2) && (track.getChannelCount() == 1)) {
                count = count * 2;
            }

            size = Math.min(size, count);
        }

        // return minimum
        return size;
    }

    private void mixSample(ByteBuffer outSampleBuf, int size) {

        // The chunk is capped by the space left; for example, 4096 available with 1024 remaining
        // gives 1024.
        int sampleSize = Math.min(size, outSampleBuf.remaining());
        int processed;

        int totalSize = 0;
        // With one stereo and one mono track and a 1024-byte chunk, the input needs 1024 + 512 =
        // 1536 bytes.
        for (MixerTrack track : trackList) {
            if((channelCount == 2) && (track.getChannelCount() == 1)) {
                totalSize += sampleSize/2;
            } else {
                totalSize += sampleSize;
            }
        }

        // The casts to Buffer call the base-class clear and limit, avoiding the covariant
        // ByteBuffer overrides that exist only on newer Java runtimes.
        if (mixInput == null || mixInput.capacity() < totalSize) {
            mixInput = ByteBuffer.allocateDirect(totalSize);
        } else {
            ((Buffer) mixInput).clear();
            ((Buffer) mixInput).limit(totalSize);
        }

        processed = 0;
        for (MixerTrack track : trackList) {

            if((channelCount == 2) && (track.getChannelCount() == 1)) {
                // a mono track supplies half as many bytes
                track.getSample(mixInput.array(), mixInput.arrayOffset() + processed, sampleSize/2);
                // The offset advances by each track's share, so the tracks sit back to back in
                // trackList order.
                processed += sampleSize/2;
            } else {
                track.getSample(mixInput.array(), mixInput.arrayOffset() + processed, sampleSize);
                processed += sampleSize;
            }
        }

        if (mixOutput == null || mixOutput.capacity() < sampleSize) {
            mixOutput = ByteBuffer.allocateDirect(sampleSize);
        } else {
            ((Buffer) mixOutput).clear();
            ((Buffer) mixOutput).limit(sampleSize);
        }

        // native mix it
        awsMix(mixInput, mixOutput, sampleSize);

        // The put advances outSampleBuf's position, which drives processData's loop and its return
        // value.
        outSampleBuf.put(mixOutput.array(), mixOutput.arrayOffset(), sampleSize);
    }

    /**
     * The end is reported as soon as any one track has ended, since a mixed chunk needs data from
     * all tracks.
     */
    private boolean sawEOS() {

        for (MixerTrack track : trackList) {
            if (track.sawEOS()) {
                return true;
            }
        }

        return false;
    }

    /**
     * As with the end of stream, one track reaching its stop time is enough to report it.
     */
    private boolean reachStopTime() {
        for (MixerTrack track : trackList) {
            if (track.reachStopTime()) {
                return true;
            }
        }

        return false;
    }
}
