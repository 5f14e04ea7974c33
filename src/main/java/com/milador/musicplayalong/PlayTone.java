/*
 * Plays a continuous sine tone on a background thread. start() builds a fresh thread and sets
 * isLive; the thread fills 4410-sample buffers and writes them to an AndroidAudioDevice until
 * stop() clears isLive. The frequency is read only once, when the thread begins, so change()
 * affects the tone only from the next start().
 */
package com.milador.musicplayalong;

import com.milador.musicplayalong.player.AndroidAudioDevice;

public class PlayTone {

    int frequency = 0;
    Thread thread;
    /**
     * volatile so that the audio thread sees stop() clearing it.
     */
    volatile boolean isLive;

    public PlayTone(String freq){
        // Integer.parseInt throws NumberFormatException for text that is not a number.
        frequency = Integer.parseInt(freq);
    }

    public PlayTone(int pitch){
        frequency = pitch;
    }

    public void start(){
        init();
        isLive = true;
        thread.start();
    }

    public void stop(){
        // Nothing to stop if start() was never called.
        if (thread == null || thread.isInterrupted()) {
            return;
        }
        isLive = false;
        thread.interrupt();
    }

    public void change(int newFrequency){
        frequency = newFrequency;
    }

    void init(){
        thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Phase step per sample at 44100 samples per second. Example: 441 Hz gives
                // 2π·441/44100 ≈ 0.0628 rad per sample, which is one cycle every 100 samples.
                float increment = (float) (2*Math.PI) * frequency / 44100;
                float angle = 0;

                AndroidAudioDevice device = new AndroidAudioDevice();
                // 4410 samples is a tenth of a second at this rate.
                float[] samples = new float[4410];
                int len = samples.length;

                while(isLive){
                    for(int i=0;i< len; i++){
                        samples[i] = (float)Math.sin(angle);
                        angle += increment;
                        // Wrapping the phase keeps the float value small, so it keeps its
                        // precision during a long tone.
                        if (angle>(2*Math.PI)) angle -= 2*Math.PI;
                    }
                    device.writeSamples(samples);
                }
            }
        });
    }

    public boolean isLive(){
        return isLive;
    }
}
