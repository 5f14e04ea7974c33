/*
 * Turns the audio level of one track into the look of its mixer strip. start() switches the
 * Visualizer to peak and RMS measuring, and the caller then calls updateStatus() on its own
 * schedule. Each successful reading is mapped from millibels to a fraction from 0 to 1, which sets
 * the bars and the background alpha. stop() switches measuring off and draws silence.
 */
package com.milador.musicplayalong;

import android.media.audiofx.Visualizer;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The level meter of one mixer strip: while sampling, each update reads the peak and RMS level of
 * the track's audio session and shows the peak on the first bar, the RMS on the second, and the
 * level as the strength of the instrument's background glow.
 */
public class SamplingSoundMeter {
    /** Levels come in millibels, from -9600 (silence) to 0 (full scale). */
    private static final int MIN_LEVEL_MB = -9600;

    private final Visualizer mVisualizer;
    private final ProgressBar[] mBars;
    private final View mBackground;
    /**
     * True only while the Visualizer is enabled for measuring. updateStatus and stop check it, so
     * a failed start leaves the meter idle.
     */
    private boolean mSampling;

    public SamplingSoundMeter(Visualizer visualizer, ProgressBar[] bars, View background) {
        mVisualizer = visualizer;
        mBars = bars;
        mBackground = background;
    }

    /**
     * Starts sampling; the caller updates the meter about every intervalMs.
     */
    public void start(int intervalMs) {
        try {
            mVisualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
            mVisualizer.setEnabled(true);
            mSampling = true;
        } catch (RuntimeException e) {
            // the session has no audio effects
            mSampling = false;
        }
    }

    public void stop() {
        if (mSampling) {
            mVisualizer.setEnabled(false);
            mSampling = false;
        }
        // Drawn even when sampling never started, so the strip always ends with empty bars and a
        // transparent background.
        show(MIN_LEVEL_MB, MIN_LEVEL_MB);
    }

    public void updateStatus() {
        if (!mSampling) {
            return;
        }
        Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
        // A failed reading leaves the last level on screen.
        if (mVisualizer.getMeasurementPeakRms(measurement) == Visualizer.SUCCESS) {
            show(measurement.mPeak, measurement.mRms);
        }
    }

    private void show(int peakMb, int rmsMb) {
        float peak = toFraction(peakMb);
        float rms = toFraction(rmsMb);
        if (mBars != null && mBars.length > 0) {
            setBar(mBars[0], peak);
            if (mBars.length > 1) {
                setBar(mBars[1], rms);
            }
        }
        if (mBackground != null) {
            mBackground.setAlpha(peak);
        }
    }

    private static void setBar(ProgressBar bar, float fraction) {
        if (bar != null) {
            // For a bar with a maximum of 100, a fraction of 0.5 sets progress 50.
            bar.setProgress((int) (fraction * bar.getMax()));
        }
    }

    private static float toFraction(int millibels) {
        // Maps -9600 mB to 0, 0 mB to 1 and -4800 mB to 1 - 0.5 = 0.5. Values outside the range
        // are clamped, so -12000 mB gives 0 rather than -0.25.
        float f = 1f - (float) millibels / MIN_LEVEL_MB;
        return Math.max(0f, Math.min(1f, f));
    }
}
