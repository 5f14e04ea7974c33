/*
 * Keeps static, process-wide tracking of one product's lifecycle in the player. It records mission
 * logs through MissionUtils, sends analytics traces and events, and counts seconds of actual
 * playback. onProductOpen creates the duration mission log and a fresh PlayTimeTimer. The play,
 * pause and stop hooks obtain or save the play-count mission log and switch the timer's counting
 * on or off. onProductClose saves the duration log, reports the counted seconds and cancels the
 * timer. All state lives in static fields, so only the most recently opened product is tracked at
 * a time.
 */
package com.milador.musicplayalong.player;

import android.support.v4.util.Pair;
import android.util.Log;

import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.MissionUtils;

import java.util.Timer;
import java.util.TimerTask;

class LogUtils {
    private static final String TAG = "LogUtils";
    /**
     * Created in onProductOpen and held until onProductClose saves it and sets it back to null.
     */
    private static MissionLog sDurationMissionLog;
    /**
     * Null before the first open and after a close, so play, pause and stop change no timing
     * outside that window.
     */
    private static PlayTimeTimer playTimeTimer;

    static void onProductOpen(PlayerModelV2 playerModel, int selectedIndex) {
        ProductV3 selectedProduct = playerModel.getProduct(selectedIndex);

        final String selectedId = selectedProduct.getProductId();
        sDurationMissionLog = MissionUtils.obtainMission4(selectedId);

        // The trace is sent only when a tracker is available; with no tracker the open is still
        // logged and timed.
        GartetorTracker tracker = AnalyticManager.shared().getGartetorTracker();
        if (tracker != null) {
            Trace trace = tracker.trace().type("player").action("product").value(selectedId);
            AnalyticManager.shared().sendGartetorTrace(trace);
        }

        AnalyticManager mgr = AnalyticManager.shared();
        if (mgr != null) {
            // Sends the product id, solo instrument and title in their trace forms as event
            // fields.
            mgr.sendGrowingioEvent("PlayerProduct",
                    Pair.create("cProductID", selectedProduct.getProductId4Trace()),
                    Pair.create("cSoloIns2", selectedProduct.getSoloInstrument4Trace()),
                    Pair.create("cMusicTitle", selectedProduct.getTitle4Trace()));
        }

        // The new timer starts ticking at once but counts nothing until onProductPlay calls
        // play().
        playTimeTimer = new PlayTimeTimer(selectedId);

        Log.i(TAG, "log on product open, id = " + selectedId);
    }

    static void onProductClose() {
        final String id;
        // A null log means close was called without an open, or twice; the id is then logged as
        // null and nothing is saved.
        if (sDurationMissionLog != null) {
            id = sDurationMissionLog.getId();
            MissionUtils.saveLog(sDurationMissionLog);
            sDurationMissionLog = null;
        } else {
            id = null;
        }

        if(playTimeTimer != null) {
            Log.i(TAG, "playing time = " + playTimeTimer.count + "s, id = " + playTimeTimer.productId);

            GartetorTracker tracker = AnalyticManager.shared().getGartetorTracker();
            // Usage time is reported only when at least one second was counted. The value has the
            // form "id|seconds", for example "p1|42".
            if (tracker != null && playTimeTimer.count > 0) {
                Trace trace = tracker.trace().type("player").action("usetime")
                        .value(playTimeTimer.productId + "|" + playTimeTimer.count);
                AnalyticManager.shared().sendGartetorTrace(trace);
            }

            // Cancelling stops the timer's background thread. Clearing the field makes later play
            // or pause calls skip timing.
            playTimeTimer.cancel();
            playTimeTimer = null;
        }

        Log.i(TAG, "log on product close, id = " + id);
    }

    static void onProductPlay(PlayerModelV2 playerModel, int selectedIndex) {
        ProductV3 selectedProduct = playerModel.getProduct(selectedIndex);

        final String selectedId = selectedProduct.getProductId();
        // A new play-count log is obtained on each play and saved at the next pause or stop.
        sPlayCountMissionLog = MissionUtils.obtainMission3(selectedId);

        if(playTimeTimer != null) {
            playTimeTimer.play();
        }

        Log.i(TAG, "log on product play, id = " + selectedId);
    }

    static void onProductPause() {

        final String id;
        // Saving and then nulling the log means a second pause or stop in a row saves nothing
        // more.
        if (sPlayCountMissionLog != null) {
            id = sPlayCountMissionLog.getId();
            MissionUtils.saveLog(sPlayCountMissionLog);
            sPlayCountMissionLog = null;
        } else {
            id = null;
        }
        if(playTimeTimer != null) {
            playTimeTimer.pause();
        }

        Log.i(TAG, "log on product pause, id = " + id);

    }

    static void onProductStop() {

        final String id;
        if (sPlayCountMissionLog != null) {
            id = sPlayCountMissionLog.getId();
            MissionUtils.saveLog(sPlayCountMissionLog);
            sPlayCountMissionLog = null;
        } else {
            id = null;
        }
        if(playTimeTimer != null) {
            playTimeTimer.stop();
        }

        Log.i(TAG, "log on product stop, id = " + id);

    }

    /**
     * A Timer whose single task adds one to count each second while playing is true, giving whole
     * seconds of playback.
     */
    static final class PlayTimeTimer extends Timer {
        String productId;
        long count;
        boolean playing;

        PlayTimeTimer(String productId) {
            this.productId = productId;
            this.count = 0;
            this.playing = false;

            // The first tick comes one second after creation and then every second at a fixed
            // rate.
            this.scheduleAtFixedRate(timerTask, 1000, 1000);
        }

        /**
         * Field initializers run before the constructor body, so this task already exists when the
         * constructor schedules it.
         */
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Counting has one-second granularity. A play lasting under a second may add 0 or
                // 1 depending on where the tick falls.
                if(playing) {
                    count ++;
                }
            }
        };

        void play() {
            this.playing = true;
        }

        void pause() {
            this.playing = false;
        }

        /**
         * Stop behaves like pause, so count keeps its total until onProductClose reads it.
         */
        void stop() {
            this.playing = false;
        }
    }

    /**
     * Shared by onProductPlay, onProductPause and onProductStop; non-null only between a play and
     * the next pause or stop.
     */
    private static MissionLog sPlayCountMissionLog;
}
