package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.lang.reflect.Type;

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public PlayerMissionLog(MissionLog log) {
        if (log != null) {
            this.id = log.getId();
            this.type = log.getType();
        }
    }
}
