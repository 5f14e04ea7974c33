/*
 * Stand-in for the GrowingIO SDK's HeatMapBuildTask (not served by any registry): builds the
 * gradient and dot bitmaps that the heat map tints, off the UI thread.
 */
package com.growingio.android.sdk.circle.heatmap;

class HeatMapBuildTask implements Runnable {
    private final HeatMapView owner;

    HeatMapBuildTask(HeatMapView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.buildGradientPixels();
        owner.buildDotBitmap();
    }
}
