/*
 * Serves one notification both as a Gson object read from the server and as a row of the ORMLite
 * table gartetor_notification, keyed by NotiID. This lets a server copy and a stored copy share
 * one shape. Most fields carry both a JSON key and a column. Two fields, order and actionData,
 * exist only as columns and are set locally, while unreadCountOnServer exists only in JSON and is
 * never stored. The avatar bitmap is transient and is kept in memory only.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.graphics.Bitmap;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message of the notification centre (group 1: missions, 2: system, 3: friends). Read ones carry received \
 */
@DatabaseTable(tableName = GartetorNotification.TABLE_NAME)
public class GartetorNotification {
    public static final String TABLE_NAME = "gartetor_notification";
    public static final String FIELD_NOTIFY_ID = "msg_id";
    public static final String FIELD_GROUP = "msg_group";
    public static final String FIELD_TITLE = "msg_title";
    public static final String FIELD_SUB_TITLE = "msg_sub_title";
    public static final String FIELD_NOTIFY_DATE = "msg_date";
    public static final String FIELD_RECEIVED = "msg_received";
    public static final String FIELD_ORDER = "msg_order";
    public static final String FIELD_ACTION_TYPE = "msg_action_type";
    public static final String FIELD_ACTION_KEY = "msg_action_key";
    public static final String FIELD_ACTION_VALUE = "msg_action_value";
    public static final String FIELD_ACTION_DATA = "msg_action_data";
    public static final String FIELD_USER_AVATAR = "msg_user_avatar";

    /**
     * The primary key of the table, so storing a notification with an existing id addresses that
     * same row.
     */
    @SerializedName("NotiID")
    @DatabaseField(id = true, columnName = FIELD_NOTIFY_ID)
    private String notifyId;
    @SerializedName("Group")
    @DatabaseField(columnName = FIELD_GROUP)
    private String group;
    @SerializedName("Title")
    @DatabaseField(columnName = FIELD_TITLE)
    private String title;
    @SerializedName("SubTitle")
    @DatabaseField(columnName = FIELD_SUB_TITLE)
    private String subTitle;
    @SerializedName("NotiDate")
    @DatabaseField(columnName = FIELD_NOTIFY_DATE)
    private String notifyDate;
    /**
     * Kept as the server's text. isRead compares it with "1", so null, "0" or any other value
     * counts as unread.
     */
    @SerializedName("IsRead")
    @DatabaseField(columnName = FIELD_RECEIVED)
    private String received;
    /**
     * Absent from the JSON, so a freshly parsed notification has order 0 until setOrder is called
     * before saving.
     */
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;
    @SerializedName("ActionType")
    @DatabaseField(columnName = FIELD_ACTION_TYPE)
    private String actionType;
    @SerializedName("ActionKey")
    @DatabaseField(columnName = FIELD_ACTION_KEY)
    private String actionKey;
    @SerializedName("ActionValue")
    @DatabaseField(columnName = FIELD_ACTION_VALUE)
    private String actionValue;
    /**
     * A column only: Gson never fills it, so it stays null until setActionData is called.
     */
    @DatabaseField(columnName = FIELD_ACTION_DATA)
    private String actionData;
    @SerializedName("Avatar")
    @DatabaseField(columnName = FIELD_USER_AVATAR)
    private String userAvatar;
    /**
     * Has no column, so this count is lost once the object is reloaded from the database.
     */
    @SerializedName("UnreadCount")
    private int unreadCountOnServer;
    /**
     * Being transient keeps Gson from touching it, and without a DatabaseField ORMLite ignores it
     * too.
     */
    private transient Bitmap userAvatarBitmap;

    public GartetorNotification() {
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getNotifyDate() {
        return notifyDate;
    }

    public void setNotifyDate(String notifyDate) {
        this.notifyDate = notifyDate;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionKey() {
        return actionKey;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getUnreadCountOnServer() {
        return unreadCountOnServer;
    }

    public Bitmap getUserAvatarBitmap() {
        return userAvatarBitmap;
    }

    public void setUserAvatarBitmap(Bitmap userAvatarBitmap) {
        this.userAvatarBitmap = userAvatarBitmap;
    }

    /**
     * Example: a received value of "1" gives true, while "true", " 1" or null give false. Calling
     * equals on the literal avoids a null check.
     */
    public boolean isRead() {
        return "1".equals(received);
    }
}
