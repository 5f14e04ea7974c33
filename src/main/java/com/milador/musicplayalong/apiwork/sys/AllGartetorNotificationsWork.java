/*
 * Fetches all notifications, rebuilds the local notification table from them and updates the
 * unread count. preExecute only sets PackedData<PackedNotifications> as the reply type. onExecuted
 * first clears stored notifications by running a DeleteGartetorNotificationWork on the data
 * executor. It then saves mission, friend and system messages in that order, numbering each list
 * from 1 separately. Before each save, getActionData turns the notification's action type, key and
 * value into a link string from string resources, or null. The unread count stored in preferences
 * counts rows whose msg_received column is "0".
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;

@SuppressWarnings("unchecked")
public class AllGartetorNotificationsWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedNotifications>, PackedNotifications> {

    public AllGartetorNotificationsWork() {

    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        final Type rtnType = new TypeToken<PackedData<PackedNotifications>>() {
        }.getType();
        executor.setEntityType(rtnType);
    }

    @Override
    public PackedNotifications onExecuted(Context context, PackedData<PackedNotifications> data) throws Exception {
        // Runs at most once because the body always returns. A null reply or null data returns
        // null and leaves the stored table and unread count unchanged.
        while (data != null && data.getData() != null) {
            PackedNotifications packed = data.getData();
            GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
            RuntimeExceptionDao<GartetorNotification, String> dao = helper.getNotificationDao();
            // clear stored notifications before saving the new ones
            ExecutorUtils.dataExecutor(context).setExecutionHandler(new DeleteGartetorNotificationWork()).execute();
            List<GartetorNotification> missionList = packed.getMissionMessages();
            if (missionList != null) {
                // Each list restarts its counter, so the first mission, the first friend message
                // and the first system message all get order 1.
                int i = 0;
                for (GartetorNotification mission : missionList) {
                    ++i;
                    saveNotificationToDB(context, i, mission, dao);
                }
            }
            List<GartetorNotification> friendList = packed.getFriendMessages();
            if (friendList != null) {
                int i = 0;
                for (GartetorNotification friend : friendList) {
                    ++i;
                    saveNotificationToDB(context, i, friend, dao);
                }
            }
            List<GartetorNotification> systemList = packed.getSystemMessages();
            if (systemList != null) {
                int i = 0;
                for (GartetorNotification msg : systemList) {
                    ++i;
                    saveNotificationToDB(context, i, msg, dao);
                }
            }
            // setCountOf(true) makes the prepared query an ORMLite count query, which countOf then
            // runs to get a number instead of rows.
            QueryBuilder<GartetorNotification, String> builder = dao.queryBuilder().setCountOf(true);
            builder.where().eq("msg_received", "0");
            long validCount = dao.countOf(builder.prepare());
            SharedPrefManager pref = SharedPrefManager.shared();
            // The long count is narrowed to int for the preference.
            pref.setUnreadMessageCount((int) validCount);
            return data.getData();
        }
        return null;
    }

    /**
     * Skips a null notification and returns false. Otherwise it returns whether create reported a
     * written row; the loops above ignore this result.
     */
    private boolean saveNotificationToDB(Context context, int order, GartetorNotification notification, RuntimeExceptionDao<GartetorNotification, String> dao) {
        boolean success = false;
        if (notification != null) {
            notification.setOrder(order);
            String dataV = getActionData(context, notification.getActionKey(), notification.getActionValue(), notification.getActionType());
            notification.setActionData(dataV);
            long rtn = dao.create(notification);
            if (rtn > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Maps action type and key to a formatted string resource. For example, type "4" with key "2"
     * gives scheme_my_recommend, while type "4" with another key formats scheme_product_detail
     * with the value. Type "1" with key "6", type "5" with a key other than "1" or "2", and any
     * unlisted type all give null.
     */
    private String getActionData(Context context, String actionKey, String actionValue, String actionType) {
        String actionData = null;
        if ("1".equals(actionType)) {
            if (TextUtils.equals("6", actionKey)) {
                actionData = null;
            } else {
                actionData = context.getString(R.string.scheme_user_home, actionValue);
            }
        } else if ("3".equals(actionType)) {
            actionData = context.getString(R.string.scheme_my_missions);
        } else if ("2".equals(actionType)) {
            actionData = context.getString(R.string.scheme_my_gifts);
        } else if ("4".equals(actionType)) {
            if (TextUtils.equals("2", actionKey)) {
                actionData = context.getString(R.string.scheme_my_recommend);
            } else {
                actionData = context.getString(R.string.scheme_product_detail, actionValue);
            }
        } else if ("5".equals(actionType)) {
            if (TextUtils.equals("1", actionKey)) {
                actionData = context.getString(R.string.scheme_product_detail, actionValue);
            } else if (TextUtils.equals("2", actionKey)) {
                actionData = context.getString(R.string.scheme_my_credits);
            } else {
                actionData = null;
            }
        } else if ("6".equals(actionType)) {
            if ("1".equals(actionKey)) {
                // Type "6" builds a link only for key "1"; any other key leaves actionData null.
                String format = "gartetor";
                try {
                    // The value is URL-encoded as UTF-8 before substitution. The last argument is
                    // the resource id of font_icon_times written as a decimal string, not the text
                    // that resource holds.
                    actionData = context.getString(R.string.pattern_simple_web_uri, "", format,
                            URLEncoder.encode(actionValue, "utf-8"), String.valueOf(R.string.font_icon_times));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    actionData = null;
                }
            }
        }
        return actionData;
    }

    /**
     * Left empty; no error handling happens here.
     */
    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {

    }
}
