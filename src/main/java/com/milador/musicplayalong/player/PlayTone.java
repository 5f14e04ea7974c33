/*
 * Plays a continuous sine tone at a chosen frequency through one lazily created shared instance.
 * Each start builds a new thread that fills 4410-sample buffers and writes them to an
 * AndroidAudioDevice until isLive turns false. Stop clears that flag and interrupts the thread,
 * and the optional listener hears about each start and stop.
 */
package com.milador.musicplayalong.player;

class PlayTone {
    private static PlayTone INSTANCE;

    private Thread thread;
    /**
     * Volatile so that the audio thread sees the write made in stop.
     */
    private volatile boolean isLive;
    private int frequency;
    private UpdateListener updateListener;

    // 播放对应频率的正弦波
    static void startPlayingTone(int frequency) {
        if (null == INSTANCE) {
            INSTANCE = new PlayTone(0);
        }

        INSTANCE.change(frequency);
        INSTANCE.start();
    }

    static boolean isPlayingTone() {
        return null != INSTANCE && INSTANCE.isLive();
    }

    static void stopPlayingTone() {
        if (null == INSTANCE) {
            return;
        }

        INSTANCE.stop();
    }

    static void setUpdateListener(UpdateListener updateListener) {
        if (null == INSTANCE) {
            INSTANCE = new PlayTone(0);
        }

        INSTANCE.updateListener = updateListener;
    }

    static void removeUpdateListener() {
        if (null != INSTANCE) {
            INSTANCE.updateListener = null;
        }
    }

    PlayTone(int frequency) {
        this.frequency = frequency;
    }

    void start() {
        // A Java Thread can be started only once, so each start needs a fresh one from init.
        init();
        isLive = true;
        thread.start();

        if (null != updateListener) {
            updateListener.onStatusUpdate();
        }
    }

    void stop() {
        if (null != thread && !thread.isInterrupted()) {
            isLive = false;
            thread.interrupt();

            if (null != updateListener) {
                updateListener.onStatusUpdate();
            }
        }
    }

    /**
     * Takes effect only at the next start, because the audio loop computes its step once when the
     * thread begins.
     */
    void change(int frequency) {
        this.frequency = frequency;
    }

    private void init() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                withAudioTrack();
            }

            private void withAudioTrack(){
                final float SAMPLE_RATE_HZ = 44100f;
                final int minBufferSize = 4410;
                // Phase step per sample; for example, 440 Hz gives 2π·440/44100, about 0.0627
                // radians.
                final float angularFrequency = 2 * (float)Math.PI * frequency / SAMPLE_RATE_HZ;

                AndroidAudioDevice device = new AndroidAudioDevice();

                float currentAngle = 0;
                float[] buffer = new float[minBufferSize];
                int bufferSize = buffer.length;

                while (isLive) {
                    for (int i = 0; i < bufferSize; ++i) {
                        buffer[i] = (float)Math.sin(currentAngle);
                        currentAngle += angularFrequency;
                        // Wrapping keeps the angle small, so float precision does not degrade
                        // during a long tone.
                        if (currentAngle > 2 * Math.PI) {
                            currentAngle -= 2 * Math.PI;
                        }
                    }

                    device.writeSamples(buffer);
                }
            }
        });
    }

    boolean isLive() {
        return isLive;
    }

    static class UpdateListener {
        void onStatusUpdate() {}
    }
}
