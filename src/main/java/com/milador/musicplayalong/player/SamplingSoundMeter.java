/*
 * Wraps an Android Visualizer in peak-and-RMS mode for one audio session. start creates and
 * enables it, updateStatus reads one measurement and forwards it to the SoundLevelUpdateable, and
 * stop disables and releases it. updateStatus does nothing before start or after stop.
 */
package com.milador.musicplayalong.player;

import android.media.audiofx.Visualizer;

/**
 * Level meter of one audio session for a mixer row of the older player: while started, each
 * updateStatus() hands the latest peak and RMS levels (in millibels) to the row.
 */
class SamplingSoundMeter {
    private final int audioSessionId;
    private final SoundLevelUpdateable target;
    private Visualizer visualizer;

    SamplingSoundMeter(int audioSessionId, SoundLevelUpdateable target) {
        this.audioSessionId = audioSessionId;
        this.target = target;
    }

    /**
     * Starts measuring; the row polls updateStatus() about every intervalMs milliseconds.
     */
    void start(int intervalMs) {
        // Any previous visualizer is released first, so a repeated start replaces it instead of
        // holding two.
        stop();
        try {
            // A RuntimeException during creation or setup leaves the meter with no visualizer, so
            // updateStatus returns and the row shows no levels.
            visualizer = new Visualizer(audioSessionId);
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // no audio effects available for this session
            visualizer = null;
        }
    }

    /**
     * Safe to call when nothing was started; it also clears the field, so a later start begins
     * fresh.
     */
    void stop() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    void updateStatus() {
        if (visualizer == null) {
            return;
        }
        Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
        // A failed read leaves the row's last values in place instead of pushing new ones.
        if (visualizer.getMeasurementPeakRms(measurement) == Visualizer.SUCCESS) {
            target.setPeakValue(measurement.mPeak);
            target.setRmsValue(measurement.mRms);
        }
    }
}
