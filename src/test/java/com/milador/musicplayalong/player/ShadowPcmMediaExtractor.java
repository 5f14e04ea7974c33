/*
 * Serves registered 16-bit PCM as a single audio track. A test calls register before the code
 * under test opens the path; setDataSource looks it up, readSampleData copies from the current
 * byte position, advance moves past what the last read returned, and seekTo sets the position from
 * a time. The registry is static, shared by every extractor and guarded by the class lock; clear
 * empties it.
 */
package com.milador.musicplayalong.player;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media extractor for the tests: Robolectric has no MP3 demuxer, so a test registers
 * the decoded audio of each track file (16-bit PCM) under its path. Samples come out in chunks of
 * the reader's buffer with their real presentation time, and seekTo moves to the sample of that
 * time, so play position, stop times and A-B loops behave as on a device. Robolectric's
 * MediaCodec passes the samples through unchanged.
 */
@Implements(MediaExtractor.class)
public class ShadowPcmMediaExtractor {
    private static final Map<String, Track> TRACKS = new HashMap<>();

    private Track track;
    private int position;
    /**
     * Size of the last read, so advance moves only past data actually read; reading twice without
     * advance returns the same bytes.
     */
    private int lastRead;

    static final class Track {
        final byte[] pcm;
        final int sampleRate;
        final int channels;

        Track(byte[] pcm, int sampleRate, int channels) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        long bytesToMicros(long bytes) {
            // At 8000 Hz stereo a second is 32000 bytes, so a 128000-byte track lasts 4,000,000
            // µs.
            return bytes * 1000000L / (sampleRate * channels * 2L);
        }
    }

    static synchronized void register(String path, byte[] pcm, int sampleRate, int channels) {
        TRACKS.put(path, new Track(pcm, sampleRate, channels));
    }

    static synchronized void clear() {
        TRACKS.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        synchronized (ShadowPcmMediaExtractor.class) {
            track = TRACKS.get(path);
        }
        if (track == null) {
            // The message lists the registered paths, so a path given in another form shows at
            // once.
            throw new IOException("no audio registered for " + path + " in " + TRACKS.keySet());
        }
    }

    @Implementation
    protected int getTrackCount() {
        // 0 until setDataSource has found a track.
        return track == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", track.sampleRate, track.channels);
        format.setLong(MediaFormat.KEY_DURATION, track.bytesToMicros(track.pcm.length));
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (track == null || index != 0) {
            throw new IllegalArgumentException("no track " + index);
        }
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= track.pcm.length) {
            return -1;
        }
        // A read fills at most the buffer's room after offset and never runs past the track's end,
        // where the next read returns -1.
        int size = Math.min(buffer.capacity() - offset, track.pcm.length - position);
        buffer.position(offset);
        buffer.put(track.pcm, position, size);
        lastRead = size;
        return size;
    }

    @Implementation
    protected boolean advance() {
        position += lastRead;
        lastRead = 0;
        return position < track.pcm.length;
    }

    @Implementation
    protected long getSampleTime() {
        return position >= track.pcm.length ? -1 : track.bytesToMicros(position);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int frame = track.channels * 2;
        // The time becomes whole frames before bytes, so the position always lands on a frame:
        // 1,500,000 µs at 8000 Hz stereo is 12000 frames, 48000 bytes; it is then clamped to the
        // track, and mode is not used.
        long bytes = timeUs * track.sampleRate / 1000000L * frame;
        position = (int) Math.max(0, Math.min(track.pcm.length, bytes));
        lastRead = 0;
    }

    @Implementation
    protected void release() {
    }
}
