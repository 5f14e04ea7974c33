/*
 * Groups four lists of Mission objects that Gson fills from the JSON keys "Finish", "UnRecive",
 * "Undo" and "Action". Each list has a plain getter and setter, and nothing here ties the lists
 * together or creates them, so a key absent from the JSON leaves its list null.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedMissions {

    /**
     * Each Java field name differs from its JSON key, so renaming a field is harmless, but editing
     * a SerializedName value changes which JSON entry fills it.
     */
    @SerializedName("Finish")
    private List<Mission> receivedMissions;
    @SerializedName("UnRecive")
    private List<Mission> receivingMissions;
    @SerializedName("Undo")
    private List<Mission> recentMissions;
    @SerializedName("Action")
    private List<Mission> runningMissions;

    public List<Mission> getReceivedMissions() {
        return receivedMissions;
    }

    public void setReceivedMissions(List<Mission> receivedMissions) {
        this.receivedMissions = receivedMissions;
    }

    public List<Mission> getReceivingMissions() {
        return receivingMissions;
    }

    public void setReceivingMissions(List<Mission> receivingMissions) {
        this.receivingMissions = receivingMissions;
    }

    public List<Mission> getRecentMissions() {
        return recentMissions;
    }

    public void setRecentMissions(List<Mission> recentMissions) {
        this.recentMissions = recentMissions;
    }

    public List<Mission> getRunningMissions() {
        return runningMissions;
    }

    public void setRunningMissions(List<Mission> runningMissions) {
        this.runningMissions = runningMissions;
    }
}
