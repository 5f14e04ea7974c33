/*
 * Carries one mission log for upload, which Gson serialises under ID, Type, StartTime and EndTime.
 * The constructor that takes a MissionLog copies only id and type. The times must be set
 * afterwards as text through the setters, because the stored longs are not converted here.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A mission log as it is reported to the server, times as text.
 */
public class PlayerMissionLog {
    @SerializedName("ID")
    private String id;
    @SerializedName("Type")
    private int type;
    @SerializedName("StartTime")
    private String startTime;
    @SerializedName("EndTime")
    private String endTime;

    public PlayerMissionLog() {
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * A null log leaves id null and type 0.
     */
    public PlayerMissionLog(MissionLog log) {
        if (log != null) {
            this.id = log.getId();
            this.type = log.getType();
        }
    }
}
