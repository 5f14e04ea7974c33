/*
 * Computes the total unread message count after the notification-count API returns. beforeCallApi
 * sets the response type to PackedData of GartetorNotification. When the payload is present,
 * onCalled counts local notifications whose msg_received column is "0" and adds the server's
 * unread count from the payload. It stores the sum in shared preferences and then returns the
 * payload.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Map;

public class NotificationCountWork implements ApiWorkV3<GartetorNotification> {

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception {
        config.setEntityType(new TypeToken<PackedData<GartetorNotification>>() {}.getType());
    }

    @Override
    public GartetorNotification onCalled(Context context, PackedData<GartetorNotification> result) throws Exception {
        GartetorNotification data = null;
        if ((result != null) && (result.getData() != null)) {
            long count = 0;
            RuntimeExceptionDao<GartetorNotification, String> dao = GartetorDBHelper.getDatabaseHelper(context).getNotificationDao();
            QueryBuilder<GartetorNotification, String> builder = dao.queryBuilder();
            Where<GartetorNotification, String> where = builder.where();
            where.eq("msg_received", "0");

            // setCountOf turns the prepared statement into a count query, which countOf needs. For
            // example, 3 local unreceived rows plus 5 unread on the server stores 8.
            builder.setCountOf(true);
            count = dao.countOf(builder.prepare());

            data = result.getData();

            SharedPrefManager.shared().setUnreadMessageCount((int) (count + data.getUnreadCountOnServer()));
        }

        return data;
    }

}
