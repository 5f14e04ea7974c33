/*
 * Handles the app-restart and user-signed-in actions on the worker thread. On restart it first
 * asks NotificationHelper to show the VIP-near-expiry notice. For either action, it registers for
 * XG push with the stored user id as the account when one exists.
 */
package com.milador.musicplayalong.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.notification.NotificationHelper;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class XGPushMessageRegisterService extends IntentService {
    private static final String TAG = "XGPushMessageRegister";


    public XGPushMessageRegisterService(){
        this("XGPushMessageRegisterService");
    }

    private XGPushMessageRegisterService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Intents with any other action do nothing.
        if("com.milador.musicplayalong.action.RESTART_APP".equals(intent.getAction()) ||
                "com.milador.musicplayalong.action.USER_SIGNED_IN".equals(intent.getAction())) {
            // The user id is read once for both actions; SharedPrefManager must already be
            // initialized, since shared() is used without a null check.
            String userId = SharedPrefManager.shared().getUserId();
            if("com.milador.musicplayalong.action.RESTART_APP".equals(intent.getAction())) {
                //when the app restart, check whether need display vip nearly expire
                NotificationHelper.obtain(getApplicationContext()).displayVIPWillExpire(null);
            }

            // With no stored user id, no push registration happens, but the restart notice above
            // has already been shown.
            if (!TextUtils.isEmpty(userId)) {
                // 仅在可调试的版本开启logcat输出
                XGPushConfig.enableDebug(this, AppUtils.isDebuggable(this));
                // 以帐号注册推送
                XGPushManager.registerPush(this, userId);

            }
        }


    }






}
