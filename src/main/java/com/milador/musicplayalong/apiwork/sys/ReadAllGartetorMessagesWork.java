/*
 * Marks two fixed local notifications as received once the read-all API call returns.
 * beforeCallApi sets the response type to PackedData of PackedNotifications. onCalled updates the
 * product-update and app-update notifications, then returns the payload, or null when the wrapper
 * is null.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.lang.reflect.Type;
import java.util.Map;

public class ReadAllGartetorMessagesWork implements ApiWorkV3<PackedNotifications> {

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception {
        Type type = new TypeToken<PackedData<PackedNotifications>>() {}.getType();
        config.setEntityType(type);
    }

    @Override
    public PackedNotifications onCalled(Context context, PackedData<PackedNotifications> result) throws Exception {
        RuntimeExceptionDao<GartetorNotification, String> dao = GartetorDBHelper.getDatabaseHelper(context).getNotificationDao();
        GartetorNotification productMessage = dao.queryForId("product-update");
        // Each fixed id is updated only if its row exists and isRead reports false. Setting
        // received to "1" moves the row out of the msg_received "0" set that the unread count
        // queries count.
        if (productMessage != null && !productMessage.isRead()) {
            productMessage.setReceived("1");
            dao.update(productMessage);
        }

        GartetorNotification appMessage = dao.queryForId("app-update");
        if (appMessage != null && !appMessage.isRead()) {
            appMessage.setReceived("1");
            dao.update(appMessage);
        }

        PackedNotifications data = null;
        // The local updates above run even when the response is null.
        if (result != null) {
            data = result.getData();
        }
        return data;
    }
}
