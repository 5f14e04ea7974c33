/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk, not served by any registry): the callback of
 * a Weibo authorization.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
