/*
 * Gson fills this read-only object from the JSON in a push message's custom content, one field per
 * key.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A push message as its custom content carries it: what to show and what a tap opens.
 */
public class XGNotification {
    /**
     * An int, so a message whose JSON has no NotificationID key reads as 0.
     */
    @SerializedName("NotificationID")
    private int notificationId;
    @SerializedName("Title")
    private String title;
    @SerializedName("Message")
    private String message;
    /**
     * actionType says how to read action; the two are used together when the notification is
     * tapped.
     */
    @SerializedName("ActionType")
    private String actionType;
    @SerializedName("Action")
    private String action;

    public XGNotification() {
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getActionType() {
        return actionType;
    }

    public String getAction() {
        return action;
    }

}
