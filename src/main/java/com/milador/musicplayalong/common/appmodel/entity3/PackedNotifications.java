/*
 * Splits GartetorNotification records into three lists keyed by the JSON entries "Friend",
 * "Mission" and "System", each with a plain getter and setter. No list is created here, so a key
 * missing from the JSON leaves its list null and callers need a null check before iterating.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedNotifications {

    @SerializedName("Friend")
    private List<GartetorNotification> friendMessages;
    @SerializedName("Mission")
    private List<GartetorNotification> missionMessages;
    @SerializedName("System")
    private List<GartetorNotification> systemMessages;

    public List<GartetorNotification> getFriendMessages() {
        return friendMessages;
    }

    public void setFriendMessages(List<GartetorNotification> friendMessages) {
        this.friendMessages = friendMessages;
    }

    public List<GartetorNotification> getMissionMessages() {
        return missionMessages;
    }

    public void setMissionMessages(List<GartetorNotification> missionMessages) {
        this.missionMessages = missionMessages;
    }

    public List<GartetorNotification> getSystemMessages() {
        return systemMessages;
    }

    public void setSystemMessages(List<GartetorNotification> systemMessages) {
        this.systemMessages = systemMessages;
    }
}
