/*
 * Builds timed MissionLog records and saves them. obtainMission3 or obtainMission4 stamps the id,
 * type and start time, and saveLog must later be called with the same object to stamp the end time
 * and hand it to AppModelManager; saveLog ignores null.
 */
package com.milador.musicplayalong.common.util;

import android.util.Log;

import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;

public class MissionUtils {
    private static final String TAG = "MissionUtils";
    private MissionUtils() {};

    public static final MissionLog obtainMission3(String id) {
        MissionLog mission = new MissionLog();
        mission.setId(id);
        mission.setType(3);
        mission.setStartTime(System.currentTimeMillis());
        return mission;
    }

    public static final MissionLog obtainMission4(String id) {
        MissionLog mission = new MissionLog();
        mission.setId(id);
        mission.setType(4);
        mission.setStartTime(System.currentTimeMillis());
        return mission;
    }

    public static final void saveLog(MissionLog mission) {
        if (mission == null) {
            return ;
        }
        mission.setEndTime(System.currentTimeMillis());
        AppModelManager manager = AppModelManager.shared();
        if (manager != null) {
            manager.logMission(mission);
        }
        // The logged duration is (end - start) / 1000 in integer math, so a start at 1000 ms and
        // an end at 62500 ms prints 61 secs; the line is written even when no manager stored the
        // record.
        Log.i(TAG, "save log[" + mission.getType() + "][" + ((mission.getEndTime() - mission.getStartTime()) / 1000) + " secs]: " + mission.getId());
    }
}
