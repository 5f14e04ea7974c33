package com.growingio.android.sdk.circle.heatmap;

import com.growingio.android.sdk.utils.ThreadUtils;

/* package */class HeatMapRefreshTask implements Runnable {

    /* package */ final HeatMapView owner;

    HeatMapRefreshTask(HeatMapView v) {
        owner = v;
    }

    @Override
    public void run() {
        owner.updateViews();
        // 15 ms matches refreshIntervalMs; re-posting on every run keeps the updates going until
        // the overlay leaves its window, which clears refreshTask.
        if (owner.refreshTask != null) {
            ThreadUtils.postOnUiThreadDelayed(owner.refreshTask, 15L);
        }
    }
}
