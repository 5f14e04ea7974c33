/*
 * Receives WeChat callback launches, hands the launching intent to the WeChatSigner singleton
 * built on the application context, and closes at once, so it never shows any screen of its own;
 * onReq and onResp do nothing, so results reach the app only through the signer.
 */
package com.milador.musicplayalong.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.milador.musicplayalong.sign.WeChatSigner;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * Proxy activity started through the url scheme.
 * It hands the wx sign-in results to WeChatSigner and then finishes.
 */

public class WXEntryActivity extends WXCallbackActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed so the singleton keeps no reference to this
        // short-lived activity.
        WeChatSigner.getInstance(this.getApplicationContext()).handleIntent(
                this.getIntent());
        // Finishing right after the hand-off means the user returns straight to the screen that
        // started the WeChat flow.
        this.finish();
    }

    // 处理回调
    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        // The GrowingIO agent is told about the new intent before the normal handling runs.
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // This passes getIntent(), which still returns the intent that created the activity
        // because setIntent is never called here.
        WeChatSigner.getInstance(this.getApplicationContext()).handleIntent(
                this.getIntent());
        this.finish();
    }

    // 微信发来的请求，不需要处理
    @Override
    public void onReq(BaseReq req) {

    }

    // 微信反馈
    @Override
    public void onResp(BaseResp resp) {

    }
}
