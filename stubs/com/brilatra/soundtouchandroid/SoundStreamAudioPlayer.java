/*
 * Stand-in for SoundTouch for Android's SoundStreamAudioPlayer (com.brilatra.soundtouchandroid,
 * not served by any registry), used by the older players' SoundTouchSoundManager. A plain
 * stand-in for the SoundTouch engine: it decodes the file with MediaExtractor/MediaCodec and plays
 * it through an AudioTrack on its own thread (run()), with volume, seek, pause and the end-of-track
 * callback; tempo, pitch and the A4 tuning are kept as set but the audio is not time-stretched.
 */
package com.brilatra.soundtouchandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the file on the thread that calls run(), which waits on the lock until start() wakes it,
 * then moves one input sample and one decoded buffer per pass into the AudioTrack; pause() parks
 * that loop and stop() ends it, after which track, decoder and extractor are released, so a
 * stopped player cannot play again. Listener callbacks run on that thread while the lock is held:
 * progress gives the played fraction and milliseconds, the end of stream pauses and calls
 * onTrackEnd, and a failure comes back as onExceptionThrown text.
 */
public class SoundStreamAudioPlayer implements Runnable {
    private final int id;
    private final MediaExtractor extractor;
    private final MediaCodec codec;
    private final AudioTrack track;
    private final long durationUs;
    private final int channels;
    private final int sampleRate;
    private final Object lock = new Object();
    private OnProgressChangedListener listener;
    private float tempo;
    private float pitchSemi;
    private int a4InHz = 440;
    private int a4ReferenceInHz = 440;
    private volatile boolean paused = true;
    private volatile boolean finished;
    private volatile long currentUs;
    private long delayMs;

    public SoundStreamAudioPlayer(int id, String fileName, float tempo, float pitchSemi) throws IOException {
        this(id, fileName, tempo, pitchSemi, 1);
    }

    public SoundStreamAudioPlayer(int id, String fileName, float tempo, float pitchSemi, int processorType) throws IOException {
        this.id = id;
        this.tempo = tempo;
        this.pitchSemi = pitchSemi;
        extractor = new MediaExtractor();
        extractor.setDataSource(fileName);
        if (extractor.getTrackCount() == 0) {
            extractor.release();
            throw new IOException("No audio track in " + fileName);
        }
        extractor.selectTrack(0);
        MediaFormat format = extractor.getTrackFormat(0);
        durationUs = format.getLong(MediaFormat.KEY_DURATION);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2, AudioTrack.MODE_STREAM);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        try {
            while (!finished) {
                long delay;
                synchronized (lock) {
                    while (paused && !finished) {
                        lock.wait();
                    }
                    delay = delayMs;
                    delayMs = 0;
                }
                if (finished) {
                    break;
                }
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                synchronized (lock) {
                    if (!inputDone) {
                        int in = codec.dequeueInputBuffer(0);
                        if (in >= 0) {
                            int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            if (size < 0) {
                                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 0);
                    if (out >= 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        byte[] pcm = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(pcm);
                        codec.releaseOutputBuffer(out, false);
                        track.write(pcm, 0, pcm.length);
                        currentUs = info.presentationTimeUs;
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            paused = true;
                            inputDone = false;
                            if (listener != null) {
                                listener.onTrackEnd(id);
                            }
                        } else if (listener != null && durationUs > 0) {
                            listener.onProgressChanged(id, (double) currentUs / durationUs, currentUs / 1000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onExceptionThrown(String.valueOf(e));
            }
        } finally {
            track.release();
            codec.release();
            extractor.release();
        }
    }

    public void start() {
        synchronized (lock) {
            track.play();
            paused = false;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            track.pause();
            paused = true;
        }
    }

    public void stop() {
        synchronized (lock) {
            finished = true;
            paused = true;
            track.stop();
            lock.notifyAll();
        }
    }

    public boolean isPlaying() {
        return !paused && !finished;
    }

    /**
     * Position in microseconds.
     */
    public void seekTo(long timeInUs) {
        synchronized (lock) {
            codec.flush();
            track.flush();
            extractor.seekTo(timeInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            currentUs = timeInUs;
        }
    }

    /**
     * Holds the next write back by this many milliseconds.
     */
    public void delay(long milliseconds) {
        synchronized (lock) {
            delayMs = milliseconds;
        }
    }

    /**
     * Milliseconds played.
     */
    public long getCurrent() {
        return currentUs / 1000;
    }

    /**
     * Microseconds.
     */
    public long getDuration() {
        return durationUs;
    }

    /**
     * Milliseconds written to the audio track.
     */
    public long getPlaybackHeadPosition() {
        return (long) track.getPlaybackHeadPosition() * 1000 / sampleRate;
    }

    public int getSessionId() {
        return track.getAudioSessionId();
    }

    public boolean isProcessorEnabled() {
        return true;
    }

    public void setVolume(float left, float right) {
        track.setStereoVolume(left, right);
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemi(float pitchSemi) {
        this.pitchSemi = pitchSemi;
    }

    public int getA4inHz() {
        return a4InHz;
    }

    public void setA4InHz(int a4InHz) {
        this.a4InHz = a4InHz;
    }

    public int getA4ReferenceInHz() {
        return a4ReferenceInHz;
    }

    public void setA4ReferenceInHz(int a4ReferenceInHz) {
        this.a4ReferenceInHz = a4ReferenceInHz;
    }
}
