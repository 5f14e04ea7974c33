/*
 * Receives callbacks from the push SDK. A successful registration stores the device token and
 * uploads it through AppModelManager when no upload is recorded as done or when the token has
 * changed. A successful unregistration clears both the token and that record, so the next
 * registration uploads again. Text messages that carry custom content are parsed from JSON into an
 * XGNotification and posted by NotificationHelper, while the tag, shown and clicked callbacks post
 * nothing.
 */
package com.milador.musicplayalong.notification;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.entity3.XGNotification;
import com.milador.musicplayalong.common.util.RxUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.lang.reflect.Type;

/**
 * 推送消息
 */

public class XGNotificationReceiver extends XGPushBaseReceiver {
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        // Both arguments are used below. When either is null the whole result, including any
        // token, is dropped.
        if (context == null || xgPushRegisterResult == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = xgPushRegisterResult + "注册成功";

            String token = xgPushRegisterResult.getToken();
            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            // Unlike NotificationHelper, this code does not initialize SharedPrefManager, so when
            // none is available the token is neither saved nor uploaded.
            if (sharedPrefManager != null) {
                // Read before the new token is saved, so the check below compares the old token
                // with the new one. Example: cached "A" and new "B" triggers an upload even when
                // the earlier upload is marked done.
                String cacheToken = sharedPrefManager.getXGMessageTokenId();
                if (!TextUtils.isEmpty(token)) {
                    sharedPrefManager.setXGMessageTokenId(token);
                }

                if (!sharedPrefManager.isXGTokenCommit() || !TextUtils.equals(cacheToken, token)) { //保存到服务器
                    // 没有提交token成功，需要提交
                    AppModelManager appModelManager = AppModelManager.shared();
                    if (appModelManager != null) {
                        appModelManager.commitXGTokenId(token).subscribe(new RxUtils.SimpleSubscriber<PackedData<Boolean>>());
                    }
                }
            }
        } else {
            text = xgPushRegisterResult + "注册失败，错误码：" + errorCode;
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (errorCode == 0) {
            // 清除token信息
            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            if (sharedPrefManager != null) {
                sharedPrefManager.setXGMessageTokenId(null);
                // Resetting this flag makes the check in onRegisterResult upload the next token.
                sharedPrefManager.setXGTokenCommit(false);
            }
        } else {
            String text = "反注册失败" + errorCode;
        }
    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        if (xgPushTextMessage != null) {
            String content = xgPushTextMessage.getCustomContent();
            // Messages without custom content are not shown. The content must be JSON shaped like
            // XGNotification, and if parsing yields null, displayXGPushNotification ignores it.
            if (!TextUtils.isEmpty(content)) {
                Type type = new TypeToken<XGNotification>() {
                }.getType();
                XGNotification message = new GsonBuilder().create().fromJson(content, type);
                NotificationHelper.obtain(context).displayXGPushNotification(message);
            }
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        // Only action types 0 and 2 are told apart; any other value is passed over.
        if (xgPushClickedResult.getActionType() == 0L) {
            // 通知在通知栏被点击啦。。。。。。
            String text = "通知被打开 :" + xgPushClickedResult;
        } else if (xgPushClickedResult.getActionType() == 2L) {
            // 通知被清除啦。。。。
            String text = "通知被清除 :" + xgPushClickedResult;
        }
    }
}
