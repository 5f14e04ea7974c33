/*
 * Stand-in for the UMeng social SDK's entry point (com.umeng.socialize, not served by any
 * registry). Platform sign-in does not reach the platforms' services: it hands the caller the
 * identity this device keeps for that platform (an id made on first sign-in and kept until
 * deleteOauth), so the app's own sign-in flow can go on with it. isInstall asks the package
 * manager for the platform's app.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    public static final int ACTION_AUTH = 0;
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static final String PREFS = "umeng_socialize_identities";
    private static UMShareAPI INSTANCE;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (INSTANCE == null || INSTANCE.context != context.getApplicationContext()) {
            INSTANCE = new UMShareAPI(context);
        }
        return INSTANCE;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isInstalled(activity, platform);
    }

    static boolean isInstalled(Context context, SHARE_MEDIA platform) {
        if (platform == null || platform.getAppPackage() == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Reports the platform identity of this device to the listener on the main thread. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String uid = prefs.getString(platform.name(), null);
                if (uid == null) {
                    uid = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(platform.name(), uid).apply();
                }
                // The map holds only uid, name and, for WeChat, openid. The UMeng SDK's profile
                // map also carries fields such as iconurl and gender.
                Map<String, String> data = new HashMap<>();
                data.put("uid", uid);
                if (platform == SHARE_MEDIA.WEIXIN) {
                    data.put("openid", uid);
                }
                data.put("name", platform.name().toLowerCase() + "_" + uid.substring(0, 6));
                listener.onComplete(platform, ACTION_GET_PROFILE, data);
            }
        });
    }

    /** Forgets the identity kept for the platform. */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(platform.name()).apply();
        if (listener != null) {
            listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
        }
    }

    /** No platform screen is opened by this stand-in, so no result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
