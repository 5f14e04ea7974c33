/*
 * Plays 16-bit PCM from a MediaSource through an Android AudioTrack in streaming mode. Each
 * process() call reads one buffer from the source, writes it to the track and adds its size to a
 * running byte count. audioTrackBufferRemaining compares that count with the track's playback head
 * to find how much audio is still queued, and that drives both end-of-stream reporting and
 * getRemainingBufferDuration. setMediaSource must be called before process or either ramp, and
 * flush clears the count together with the track. rampDown and rampUp write a fade of a given
 * length in the same way.
 */
package com.milador.musicplayalong.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

class AudioTrackMediaOutput extends MediaOutput {
    private static final String TAG = "AudioTrackMediaOutput";
    private AudioTrack audioTrack;
    /**
     * Bytes per sample per channel: 2 for 16-bit PCM. Used to turn playback frames into bytes.
     */
    private int bytesPerSample;
    private ByteBuffer inputBuffer;
    private MediaSource mediaSource;
    /**
     * Bytes written to the track since creation or the last flush. Compared with the playback head
     * to estimate queued audio.
     */
    private long totalInputBytes;

    AudioTrackMediaOutput(int channels, int samplerate) {
        // Any channel count other than 2 is played as mono.
        int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is four times the minimum to absorb gaps between writes.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4, AudioTrack.MODE_STREAM);
        // Caps each read from the source at 16384 bytes.
        this.inputBuffer = ByteBuffer.allocateDirect(16384);
        this.bytesPerSample = 2;
        this.totalInputBytes = 0;
    }

    @Override
    void setMediaSource(MediaSource source) {
        this.mediaSource = source;
    }

    @Override
    int getAudioSessionId() {
        return this.audioTrack.getAudioSessionId();
    }

    @Override
    void flush() {
        try {
            this.audioTrack.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared with the track so the written-byte count starts over when queued data is
        // discarded.
        this.totalInputBytes = 0;
    }

    @Override
    void stopAndRelease() {
        // Calls on a track that failed to initialize are skipped.
        if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            this.audioTrack.stop();
            this.audioTrack.flush();
            this.audioTrack.release();
        }
    }

    @Override
    void play() {
        if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            try {
                this.audioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void pause() {
        if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            this.audioTrack.pause();
        }
    }

    @Override
    long getRemainingBufferDuration() {
        if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return 0;
        }
        // Converts queued bytes to milliseconds, dividing before multiplying. For example, 17640
        // bytes at 44100 Hz stereo gives 17640/2/2 = 4410 frames, and 4410*1000/44100 = 100 ms.
        return ((((audioTrackBufferRemaining() / this.bytesPerSample) / this.audioTrack.getChannelCount()) * 1000) / this.audioTrack.getSampleRate()) * 1;
    }

    @Override
    int process() {
        // Resets position and limit so the source fills the buffer from the start on every call.
        this.inputBuffer.clear();
        int ret = this.mediaSource.readData(this.inputBuffer);
        if (ret > 0) {
            // Zero queued bytes while more data arrives means the head has caught up with
            // everything written, so playback underran.
            if (audioTrackBufferRemaining() == 0) {
                Log.e(TAG, "BUFFER EMPTY !!");
            }
            this.audioTrack.write(this.inputBuffer.array(), this.inputBuffer.arrayOffset(), ret);
            this.totalInputBytes += ret;
        }
        // EOS and STR are reported only once the track has played out everything written, so the
        // tail is not cut off. Until then the source's status is passed through.
        if (ret == MediaSource.MEDIA_SOURCE_EOS && audioTrackBufferRemaining() == 0) {
            return MEDIA_OUTPUT_EOS;
        }
        if (ret == MediaSource.MEDIA_SOURCE_STR && audioTrackBufferRemaining() == 0) {
            return MEDIA_OUTPUT_STR;
        }
        return ret;
    }

    private long audioTrackBufferRemaining() {
        int headPos = 0;
        try {
            headPos = this.audioTrack.getPlaybackHeadPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The playback head is a frame count held in an int, and the mask reads it as unsigned
        // 32-bit. Example: head at 1000 frames in stereo means 4000 bytes played, so 10000 written
        // leaves 6000 queued. If the head query throws, headPos stays 0 and all written bytes
        // count as queued.
        return this.totalInputBytes - ((headPos & 4294967295L) * this.bytesPerSample) * this.audioTrack.getChannelCount();
    }

    @Override
    int rampDown(int ms) {
        // Fade length in bytes: 44100 Hz, 50 ms, stereo gives 44100*50*2*2/1000 = 8820 bytes.
        int totalBytes = (((this.audioTrack.getSampleRate() * ms) * this.audioTrack.getChannelCount()) * this.bytesPerSample) / 1000;
        int totalRead = 0;
        // Reads until the fade length is covered or the source returns no data. The last read can
        // overshoot, so the return value may exceed totalBytes.
        while (totalRead < totalBytes) {
            int ret = this.mediaSource.readData(this.inputBuffer);
            if (ret > 0) {
                byte[] src = this.inputBuffer.array();
                int srcStart = this.inputBuffer.arrayOffset();
                // Treats each 4 bytes as a frame of two little-endian 16-bit samples. Gain falls
                // linearly from 1.0 at the first byte to 0.5 halfway (4410 of 8820) and is clamped
                // at 0 for bytes past the fade.
                for (int i = 0; i < ret / 4; i++) {
                    float volume = (totalBytes - totalRead) - (i * 4);
                    volume /= totalBytes;
                    if (volume < 0.0f) {
                        volume = 0.0f;
                    }
                    // The low byte is masked to unsigned, and the high byte keeps its sign through
                    // the shift, giving a signed 16-bit sample.
                    short l = (short) ((src[srcStart + (i * 4)] & 255) | (src[(srcStart + (i * 4)) + 1] << 8));
                    l = (short) (l * volume);
                    src[srcStart + (i * 4)] = (byte) (l & 255);
                    src[(srcStart + (i * 4)) + 1] = (byte) ((l >> 8) & 255);
                    l = (short) ((src[(srcStart + (i * 4)) + 2] & 255) | (src[(srcStart + (i * 4)) + 3] << 8));
                    l = (short) (l * volume);
                    src[(srcStart + (i * 4)) + 2] = (byte) (l & 255);
                    src[(srcStart + (i * 4)) + 3] = (byte) ((l >> 8) & 255);
                }
                // Counted like process() writes so the queued-audio estimate stays consistent
                // after a fade.
                this.totalInputBytes += ret;
                this.audioTrack.write(this.inputBuffer.array(), this.inputBuffer.arrayOffset(), ret);
                totalRead += ret;
            } else {
                break;
            }
        }
        return totalRead;
    }

    @Override
    int rampUp(int ms) {
        int totalBytes = (((this.audioTrack.getSampleRate() * ms) * this.audioTrack.getChannelCount()) * this.bytesPerSample) / 1000;
        int totalRead = 0;
        while (totalRead < totalBytes) {
            int ret = this.mediaSource.readData(this.inputBuffer);
            if (ret > 0) {
                byte[] src = this.inputBuffer.array();
                int srcStart = this.inputBuffer.arrayOffset();
                // Gain rises linearly from 0 at the fade start to 1.0 at totalBytes, clamped at
                // 1.0 for any overshoot in the last read.
                for (int i = 0; i < ret / 4; i++) {
                    float volume = totalRead + (i * 4);
                    volume /= totalBytes;
                    if (volume > 1.0f) {
                        volume = 1.0f;
                    }
                    short l = (short) ((src[srcStart + (i * 4)] & 255) | (src[(srcStart + (i * 4)) + 1] << 8));
                    l = (short) (l * volume);
                    src[srcStart + (i * 4)] = (byte) (l & 255);
                    src[(srcStart + (i * 4)) + 1] = (byte) ((l >> 8) & 255);
                    l = (short) ((src[(srcStart + (i * 4)) + 2] & 255) | (src[(srcStart + (i * 4)) + 3] << 8));
                    l = (short) (l * volume);
                    src[(srcStart + (i * 4)) + 2] = (byte) (l & 255);
                    src[(srcStart + (i * 4)) + 3] = (byte) ((l >> 8) & 255);
                }
                this.totalInputBytes += ret;
                this.audioTrack.write(this.inputBuffer.array(), this.inputBuffer.arrayOffset(), ret);
                totalRead += ret;
            } else {
                break;
            }
        }
        return totalRead;
    }
}
