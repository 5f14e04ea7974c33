/*
 * Decodes one audio file into PCM bytes for a mixer. setup opens the file with a MediaExtractor
 * and a MediaCodec decoder. The caller then alternates decode, which reports how many decoded
 * bytes are ready, with getSample, which copies them out and hands the codec buffer back once it
 * is drained. seek flushes and repositions the stream, setStopTime bounds playback, and close
 * releases both objects. Gain comes from the shared TrackInfo on every call.
 */
package com.milador.musicplayalong.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class MixerTrack {

    private static final String TAG = "MixerTrack";

    private MediaExtractor extractor;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private long duration;
    private int sampleRate;
    private int channelCount;
    /**
     * This is -1 when no codec output buffer is held. hasData checks it because codecOutputBuffer
     * is not cleared on release.
     */
    private int codecOutputBufferIndex;
    private ByteBuffer codecOutputBuffer;
    private boolean sawEOS;
    private TrackInfo trackInfo;
    private long stopTime;
    private boolean reachStopTime;
    /**
     * seek uses it as seekTimeMs * workaroundParam / 10000, so a value of 0 disables the offset.
     */
    private long workaroundParam;

    public boolean setup(int trackIndex, TrackInfo ti) {
        trackInfo = ti;
        MediaFormat format = null;
        //文件解密
        EncryptUtils.decryptFile(trackInfo.filePath);
        // The first attempt that starts the codec breaks out of the loop. Each failure releases
        // and nulls the partial objects, so if all 1000 attempts fail, the check below returns
        // false.
        for (int repeat = 0; repeat < 1000; repeat++) {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(trackInfo.filePath);
                extractor.selectTrack(0);
                format = extractor.getTrackFormat(0);
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                break;
            } catch (Exception e) {
                // release what was created and try again
                e.printStackTrace();
                if (extractor != null) {
                    extractor.release();
                }
                if (codec != null) {
                    codec.release();
                }
                extractor = null;
                codec = null;
            }
        }
        if (codec == null || extractor == null) {
            return false;
        }
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();

        if (format != null) {
            duration = format.getLong(MediaFormat.KEY_DURATION);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        codecOutputBufferIndex = -1;
        sawEOS = false;
        reachStopTime = false;
        // Long.MAX_VALUE means there is no stop time until setStopTime is called.
        stopTime = Long.MAX_VALUE;
        Log.i(TAG, "Build model = " + Build.MODEL);
        if (Build.MODEL.equals("Lenovo A7600-F")) {
            workaroundParam = 0;
        } else {
            workaroundParam = 15;
        }
        Log.i(TAG, "mixer track [" + trackIndex + ", " + channelCount + ", " + sampleRate + ", " + duration + "]");
        return true;
    }

    void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * len must not exceed the count decode last returned, or ByteBuffer.get throws
     * BufferUnderflowException. Draining the buffer hands it back to the codec, so the next decode
     * dequeues fresh output.
     */
    void getSample(byte[] data, int offset, int len) {
        if (codecOutputBuffer == null) {
            return;
        }
        codecOutputBuffer.get(data, offset, len);
        if (!codecOutputBuffer.hasRemaining()) {
            releaseOutputBuffer();
        }
    }

    /**
     * A disabled track is silent. Pan at or below zero keeps full left volume, and positive pan
     * scales it linearly: volume 0.8 with pan 0.5 gives 0.4 on the left while the right stays 0.8.
     */
    float getLeftVolume() {
        if (!trackInfo.enabled) {
            return 0;
        }
        float v = trackInfo.volume;
        if (!(trackInfo.pan > 0)) {
            return v;
        }
        return trackInfo.volume * (1 - trackInfo.pan);
    }

    /**
     * This mirrors getLeftVolume: volume 0.8 with pan -0.25 gives 0.8 * 0.75 = 0.6 on the right.
     */
    float getRightVolume() {
        if (!trackInfo.enabled) {
            return 0;
        }
        float v = trackInfo.volume;
        if (!(trackInfo.pan < 0)) {
            return v;
        }
        return trackInfo.volume * (trackInfo.pan + 1);
    }

    private void releaseOutputBuffer() {
        if (codecOutputBufferIndex >= 0) {
            try {
                codec.releaseOutputBuffer(codecOutputBufferIndex, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            codecOutputBufferIndex = -1;
        }
    }

    /**
     * Bytes still in the held buffer are reported again without touching the codec. Otherwise each
     * pass feeds one input sample and polls one output buffer, both with zero timeout, until
     * output appears; end of stream or the stop time yields 0.
     */
    int decode() {
        if (reachStopTime) {
            return 0;
        }
        if (hasData()) {
            return sizeOfData();
        }
        for (; ; ) {
            advanceInput();
            decodeData();
            if (sawEOS || reachStopTime) {
                return 0;
            }
            if (hasData()) {
                return sizeOfData();
            }
        }
    }

    private boolean hasData() {
        return (codecOutputBufferIndex >= 0 && codecOutputBuffer.hasRemaining());
    }

    private int sizeOfData() {
        return codecOutputBuffer.remaining();
    }

    private void decodeData() {
        codecOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (codecOutputBufferIndex >= 0) {
            codecOutputBuffer = getCodecOutputBuffer(codecOutputBufferIndex);
            ((Buffer) codecOutputBuffer).position(bufferInfo.offset);
            ((Buffer) codecOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
            // The buffer that crosses stopTime is still held, but decode returns 0 for it, so its
            // samples are not reported.
            if (bufferInfo.presentationTimeUs > stopTime) {
                reachStopTime = true;
            }
        } else if (codecOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        }
        // bufferInfo keeps the flags of the last filled dequeue, so this check also fires on a
        // negative index. seek clears the flags so that a stale end-of-stream is not seen again.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            sawEOS = true;
        }
    }

    private void advanceInput() {
        int inputIndex = codec.dequeueInputBuffer(0);
        if (inputIndex >= 0) {
            int limit;
            long ts;
            boolean isEOS;
            limit = extractor.readSampleData(getCodecInputBuffer(inputIndex), 0);
            // The extractor has no more samples, so an empty buffer flagged end-of-stream is
            // queued. This lets the decoder drain its remaining output and report the flag.
            if (limit < 0) {
                isEOS = true;
                ts = 0;
                limit = 0;
            } else {
                isEOS = false;
                ts = extractor.getSampleTime();
            }
            codec.queueInputBuffer(inputIndex, 0, limit, ts, isEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!isEOS) {
                extractor.advance();
            }
        }
    }

    private ByteBuffer getCodecOutputBuffer(int outputIndex) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? outputBuffers[outputIndex] : codec.getOutputBuffer(outputIndex);
    }

    private ByteBuffer getCodecInputBuffer(int inputIndex) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? inputBuffers[inputIndex] : codec.getInputBuffer(inputIndex);
    }

    /**
     * flush reclaims every output index, so the held buffer is released first. The extractor lands
     * on the previous sync sample, which can be before the target. With workaroundParam 15,
     * seekTimeMs 20000 gives an offset of 30 and a seek to 19970, and the result is the sample
     * time plus 30. If seeking throws, only 30 is returned.
     */
    long seek(long seekTimeMs) {
        long seekTime = 0;
        long workaroundTimeMs = workaroundParam * seekTimeMs / 10000;
        long realSeekTimeMs = seekTimeMs - workaroundTimeMs;
        releaseOutputBuffer();
        sawEOS = false;
        bufferInfo.flags = 0;
        try {
            codec.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            extractor.seekTo(realSeekTimeMs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            seekTime = extractor.getSampleTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        reachStopTime = false;
        Log.i(TAG, "seek sample time = " + seekTime);
        return seekTime + workaroundTimeMs;
    }

    public void close() {
        // Needs a successful setup, because codec and extractor are used here without null checks.
        codec.stop();
        codec.release();
        extractor.release();
        EncryptUtils.clearDecryptedFile(trackInfo.filePath);
    }

    void setVolume(float volume) {
        trackInfo.volume = volume;
    }

    float getVolume() {
        return trackInfo.volume;
    }

    void setPan(float pan) {
        trackInfo.pan = pan;
    }

    void setEnabled(boolean enabled) {
        trackInfo.enabled = enabled;
    }

    boolean isEnabled() {
        return trackInfo.enabled;
    }

    public long getDuration() {
        return duration;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannelCount() {
        return channelCount;
    }

    boolean sawEOS() {
        return sawEOS;
    }

    boolean reachStopTime() {
        return reachStopTime;
    }

    /**
     * The setters above write straight into this object, so volume, pan and enabled changes apply
     * on the next gain call.
     */
    static final class TrackInfo {
        String filePath;
        float volume;
        float pan;
        boolean enabled;
    }
}
