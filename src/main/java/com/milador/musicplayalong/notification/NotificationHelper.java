/*
 * Posts system-tray notifications for a VIP expiry reminder and for incoming push messages. Each
 * instance is made through obtain, whose constructor registers the user channel on Android O and
 * later, so both display methods can post to it. displayVIPWillExpire reads the stored trial
 * record from SharedPrefManager to decide whether to show anything and which text to use, and its
 * tap target is VipStatusActivity. displayXGPushNotification takes its title and text from the
 * message and maps the message's action type to a tap target through createPendingIntentByLink.
 * Notification ids come from the message or, when it gives none, from a counter shared by all
 * instances.
 */
package com.milador.musicplayalong.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.NewTrialActivity;
import com.milador.musicplayalong.common.appmodel.entity3.XGNotification;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.credit.CreditPurchaseActivity;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.product.ProductListActivity;
import com.milador.musicplayalong.redeem.QRCodeScanActivity;
import com.milador.musicplayalong.search.MoreSearchedResultActivityV3;
import com.milador.musicplayalong.search.SearchActivityV3;
import com.milador.musicplayalong.special.DealerListActivity;
import com.milador.musicplayalong.user.VipStatusActivity;
import com.milador.musicplayalong.web.SimpleWebActivityV3;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationHelper {

    /**
     * Request code of the VIP reminder's PendingIntent. Because it is fixed and
     * FLAG_UPDATE_CURRENT is used, each new reminder reuses and refreshes the same PendingIntent
     * instead of adding another.
     */
    public static final int REQ_NOTIFICATION_VIP_EXPIRING = 10000;

    private static final String CHANNEL_ID_USER = "gartetor_usr";
    private static final String CHANNEL_ID_ACTIVITY = "gartetor_activity";
    /**
     * Static, so generated ids stay unique across every helper instance in the process. It starts
     * at 0, so the first generated id is 1, which never equals the 0 a message uses for "no id".
     */
    private static final AtomicInteger NotificationIdGenerater = new AtomicInteger(0);
    private Context context;

    /**
     * Returns a fresh helper on every call, so every call runs the channel registration in the
     * constructor again.
     */
    public static final NotificationHelper obtain(Context context) {
        return new NotificationHelper(context);
    }

    private NotificationHelper(Context context) {
        this.context = context;
        // On Android O and later a notification posted to a channel that was never created is not
        // shown. The channel is therefore registered here, before any notify, and registering an
        // existing id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID_USER, context.getString(R.string.notification_actionbar_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Shows the VIP expiry reminder only when the stored trial expires within 3 days, and shows
     * the final-day notice at most once. The message only supplies an optional notification id and
     * may be null.
     */
    public void displayVIPWillExpire(XGNotification message) {

        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        // SharedPrefManager may not be initialized yet when this runs, so it is initialized with
        // this context and then fetched again.
        if (sharedPrefManager == null) {
            SharedPrefManager.init(context);
            sharedPrefManager = SharedPrefManager.shared();
        }
        NewTrialActivity activity = sharedPrefManager.getNewTrialActivity();
        if (activity == null) {
            return;
        }

        int daysRelative = activity.getRelativeExpireDays(context);
        // Example: with 5 days left the method stops here; 3, 2 or 1 get the countdown text with
        // that number; 0 goes to the final-notice branch.
        if (daysRelative > 3) {
            return;
        }

        // The flag is saved before the notification is posted, so every later day-0 call returns
        // at the check above.
        if (daysRelative == 0) {
            if (sharedPrefManager.isVipFinalExpirationShown()) {
                return;
            } else {
                // 显示过就不再显示第2次
                sharedPrefManager.setHasShownVipFinalExpiration(true);
            }
        }

        // 如果经过前面的判断，前提可以肯定有个vip需要提醒
        int notificationId = message == null ? 0 : message.getNotificationId();
        // A missing message, or a message without an id, gets the next counter value. Posting with
        // an id already in use replaces that notification instead of adding a new one.
        if (notificationId == 0) {
            notificationId = NotificationIdGenerater.incrementAndGet();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_USER);

        String title = context.getString(R.string.notification_actionbar_title);
        String message1 = null;
        if (daysRelative == 0) {
            message1 = context.getString(R.string.special_gift_expire_final_notice);
        } else {
            message1 = context.getString(R.string.special_gift_expire_notice, daysRelative);
        }
        builder.setContentTitle(title).
                setContentText(message1).
                setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis());

        Context context1 = context;
        Intent intent1 = new Intent(context1, VipStatusActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context1);
        // addParentStack adds the parents declared for VipStatusActivity in the manifest, so Back
        // from the opened screen walks up that chain.
        taskStackBuilder.addParentStack(VipStatusActivity.class).addNextIntent(intent1);
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(REQ_NOTIFICATION_VIP_EXPIRING,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Auto-cancel removes the notification from the tray once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNManager.notify(notificationId, notification);

    }

    public void displayXGPushNotification(XGNotification message) {
        if (message == null) {
            return;
        }
        int notificationId = message == null ? 0 : message.getNotificationId();
        if (notificationId == 0) {
            notificationId = NotificationIdGenerater.incrementAndGet();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_USER);

        String title = message.getTitle();
        String text = message.getMessage();

        builder.setContentTitle(title).
                setContentText(text).
                setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis());

        // A null result, which comes from an empty action type or from type 0, leaves the
        // notification with no tap action.
        PendingIntent pendingIntent = createPendingIntentByLink(context, message.getTitle(), message.getActionType(), message.getAction());
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNManager.notify(notificationId, notification);

    }

    /**
     * Turns a push action into a PendingIntent. GartetorUtils.parseLink builds the target Intent,
     * and the numeric actionType picks which activity's parent stack goes behind it. actionType
     * must be empty, null or a decimal integer string, because Integer.parseInt throws on anything
     * else; empty or null returns null.
     */
    private PendingIntent createPendingIntentByLink(Context context, String title, String actionType, String action) {
        Intent intent = GartetorUtils.parseLink(context, title, actionType, action);
        if (!TextUtils.isEmpty(actionType)) {
            int type = Integer.parseInt(actionType);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

            // The type is also used as the request code. Two notifications of the same type whose
            // intents match therefore share one PendingIntent, and FLAG_UPDATE_CURRENT gives both
            // of them the extras of the later intent.
            switch (type) {
                case 0: // 不响应行为
                    return null;
                case 1: {
                    taskStackBuilder.addParentStack(CreditPurchaseActivity.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                case 2: {
                    taskStackBuilder.addParentStack(SimpleWebActivityV3.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                case 3:
                    taskStackBuilder.addParentStack(SearchActivityV3.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                case 4:
                // Types 4 and 5 share one parent stack, as do types 6 and 7 below.
                case 5:
                    taskStackBuilder.addParentStack(MoreSearchedResultActivityV3.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                case 6:
                case 7:
                    taskStackBuilder.addParentStack(ProductDetailActivityV3.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                case 8: // QR扫描界面
                    taskStackBuilder.addParentStack(QRCodeScanActivity.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                case 9:
                    taskStackBuilder.addParentStack(ProductListActivity.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                case 10:
                    // Unlike the other cases, this type opens the parsed activity on its own, with
                    // no parent stack and with FLAG_ACTIVITY_NEW_TASK added.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    return PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                case 11: // 授权经销商
                    taskStackBuilder.addParentStack(DealerListActivity.class).
                            addNextIntent(intent);
                    return taskStackBuilder.getPendingIntent(type, PendingIntent.FLAG_UPDATE_CURRENT);
                // Unknown types open the parsed intent directly, with no parent stack and no added
                // flags.
                default:
                    return PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return null;
    }
}
