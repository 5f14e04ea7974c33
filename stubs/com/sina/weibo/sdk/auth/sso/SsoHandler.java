// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (not served by any
// registry), for both the 4.x listener (WbAuthListener) and the 3.x one (WeiboAuthListener).
// The real handler hands the authorization to the Weibo client or a web page; neither
// exists here, so authorize() reports that Weibo is not available. A result delivered to
// authorizeCallBack (extras of the authorization: uid, access_token, expires_in) is handed on as
// the real SDK does: a token on RESULT_OK, a cancel otherwise.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private WbAuthListener listener;
    private WeiboAuthListener legacyListener;

    public SsoHandler(Activity activity) {
        this(activity, null);
    }

    /**
     * Neither the activity nor the auth info is kept, whereas the Weibo SDK's handler needs both
     * to start the authorization with the Weibo client or its web page.
     */
    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onFailure(new WbConnectErrorMessage("not_available", "Weibo is not available on this device"));
        }
    }

    /** The 3.x form of authorize, with the older listener. */
    public void authorize(WeiboAuthListener listener) {
        this.legacyListener = listener;
        if (listener != null) {
            listener.onWeiboException(new WeiboException("Weibo is not available on this device"));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH) {
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        boolean ok = resultCode == Activity.RESULT_OK && extras != null;
        if (listener != null) {
            if (ok) {
                listener.onSuccess(Oauth2AccessToken.parseAccessToken(extras));
            } else {
                listener.cancel();
            }
        }
        if (legacyListener != null) {
            if (ok) {
                legacyListener.onComplete(extras);
            } else {
                legacyListener.onCancel();
            }
        }
    }
}
