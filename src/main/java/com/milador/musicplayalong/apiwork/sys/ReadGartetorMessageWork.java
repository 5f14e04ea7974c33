/*
 * Reports one notification as read and refreshes the unread badge count. beforeCallApi sets the
 * response type, and when a message was given it sends the message's notify id and group as NotiID
 * and Group. On a non-null payload and message, onCalled sets the stored copy's received flag to
 * "1". It then recounts local rows with msg_received "0" and stores that count in shared
 * preferences.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Type;
import java.util.Map;

public class ReadGartetorMessageWork implements ApiWorkV3<PackedNotifications> {

    private GartetorNotification message;

    public ReadGartetorMessageWork(GartetorNotification message) {
        this.message = message;
    }

    /**
     * With this constructor no parameters are added, and onCalled returns null without writing
     * anything.
     */
    public ReadGartetorMessageWork() {

    }

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception {
        Type type = new TypeToken<PackedData<PackedNotifications>>() {}.getType();
        config.setEntityType(type);
        if (message != null) {
            parameters.put("NotiID", message.getNotifyId());
            parameters.put("Group", message.getGroup());
        }
    }

    @Override
    public PackedNotifications onCalled(Context context, PackedData<PackedNotifications> result) throws Exception {
        PackedNotifications data = null;
        if ((result != null) && (result.getData() != null) && (message != null)) {
            RuntimeExceptionDao<GartetorNotification, String> dao = GartetorDBHelper.getDatabaseHelper(context).getNotificationDao();
            // The row is reloaded by id, so the update writes the database copy rather than the
            // caller's object; an id with no stored row is skipped.
            GartetorNotification storedMessage = dao.queryForId(message.getNotifyId());
            if (storedMessage != null) {
                storedMessage.setReceived("1");
                dao.update(storedMessage);
            }

            QueryBuilder<GartetorNotification, String> builder = dao.queryBuilder();
            Where<GartetorNotification, String> where = builder.where();
            where.eq("msg_received", "0");

            builder.setCountOf(true);
            long count = dao.countOf(builder.prepare());
            
            // Only the local count is stored here, whereas NotificationCountWork adds the server's
            // unread count, so the two works can set different totals.
            SharedPrefManager.shared().setUnreadMessageCount((int)count);

            data = result.getData();
        }

        return data;
    }
}
