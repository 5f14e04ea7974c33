/*
 * Signs in with WeChat and shares web pages to WeChat through the WeChat open SDK, using one
 * shared instance. A sign-in request stores its listener and signer id. If the WeChat app is
 * installed it sends an SDK auth request; if not, it opens a QR-code web page for a result. The
 * SDK path ends in onResp, which runs only when a caller passes WeChat's callback intent to
 * handleIntent. The web path ends in onActivityOrFragmentResult, which the host must forward. Both
 * paths give the listener an authorization code and a Bundle of extra values.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.WeChatInfo;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.web.WeChatQRCodeWebActivity;
import com.milador.musicplayalong.wxapi.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class WeChatSigner implements SocialNetworkSigners.SocialNetworkSinger, IWXAPIEventHandler {

    /**
     * Scope and state are sent with every SDK auth request; onResp does not check the returned
     * state.
     */
    private static final String SCOPE = "snsapi_userinfo";

    private static final String STATE = "wechat_sdk_signer";

    /**
     * Only results with this request code are handled in onActivityOrFragmentResult, so the host
     * must not use it for other activities.
     */
    private static final int REQUEST_CODE_WEB_VIEW = 1000;

    private static WeChatSigner INSTANCE = null;

    private IWXAPI api;
    private String appId;
    private String secret;
    /**
     * Replaced on every sign-in request and kept afterwards, so a later callback goes to the most
     * recent listener.
     */
    private SocialNetworkSigners.SocialNetworkSignInListener socialSignInListener;
    private String cancelMsg;
    private String errorMsg;
    private String installWeChatMsg;
    private int signerId;

    private Context context;

    /**
     * Created on the first call with that caller's context; contexts passed on later calls are
     * ignored. SocialNetworkSigners.obtainSigner reaches this under its class lock.
     */
    public static WeChatSigner getInstance(Context context) {
        if (null == INSTANCE) {
            INSTANCE = new WeChatSigner(context);
        }

        return INSTANCE;
    }

    private WeChatSigner(Context context) {
        this.appId = context.getString(R.string.wx_app_id);
        this.secret = context.getString(R.string.wx_app_secret);
        this.context = context;

        // The SDK API is registered with the app id once, when the single instance is built.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);

        Resources res = context.getResources();
        cancelMsg = res.getString(R.string.social_network_weibo_sign_in_cancel);
        errorMsg = res.getString(R.string.social_network_weibo_sign_in_error);
        installWeChatMsg = context.getString(R.string.social_signin_wechat_client_install);
    }

    /**
     * Thumbnails are drawn into a square bitmap with this many pixels per side.
     */
    private static final int SHARE_BITMAP_SIZE = 96;

    /**
     * Shares a web page whose link comes from the "extra_id" extra and whose title is
     * EXTRA_SUBJECT, with the launcher icon scaled to 96x96 as its thumbnail. dstScene picks the
     * WeChat target and is passed through unchanged. Always returns true, because the result of
     * sendReq is not checked.
     */
    public boolean shareGartetor(Context context, Intent intent, int dstScene) {
        WXWebpageObject webObj = new WXWebpageObject();
        webObj.webpageUrl = intent.getStringExtra("extra_id");

        WXMediaMessage msg = new WXMediaMessage(webObj);
        msg.title = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap dstBmp = Bitmap.createBitmap(SHARE_BITMAP_SIZE, SHARE_BITMAP_SIZE, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dstBmp);
        canvas.drawBitmap(srcBmp, new Rect(0, 0, srcBmp.getWidth(), srcBmp.getWidth()), new Rect(0, 0, SHARE_BITMAP_SIZE, SHARE_BITMAP_SIZE), null);

        msg.thumbData = Util.bmpToByteArray(dstBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp gives each transaction a different id when requests are made in different
        // milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = dstScene;
        api.sendReq(req);

        return true;
    }

    /**
     * Works like shareGartetor but adds a description and an optional thumbnail read from the
     * "local_image_uri" content URI. Returns false only when that URI can't be opened; a missing
     * URI, or one with no scheme, just sends no thumbnail.
     */
    public boolean shareProduct(Context context, Intent intent, int dstScene) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = intent.getStringExtra("product_share_url");


        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        msg.description = intent.getStringExtra("product_description");

        Uri uri = intent.getParcelableExtra("local_image_uri");
        InputStream in = null;
        if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
            try {
                in = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (in != null) {
            Bitmap srcBmp = BitmapFactory.decodeStream(in);
            Bitmap dstBmp = Bitmap.createBitmap(SHARE_BITMAP_SIZE, SHARE_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBmp);
            canvas.drawBitmap(srcBmp, new Rect(0, 0, srcBmp.getWidth(), srcBmp.getWidth()), new Rect(0, 0, SHARE_BITMAP_SIZE, SHARE_BITMAP_SIZE), null);
            msg.thumbData = Util.bmpToByteArray(dstBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = dstScene;
        api.sendReq(req);

        return true;
    }

    @Override
    public void onActivityOrFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests and web logins that don't return RESULT_OK are ignored, so
        // the listener hears nothing in those cases.
        if (requestCode != REQUEST_CODE_WEB_VIEW) {
            return;
        }

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if(data != null) {
            final String code = data.getStringExtra("code");
            if (!TextUtils.isEmpty(code)) {
                // The web page's code is exchanged for WeChat ids. Even if that lookup fails the
                // listener still gets onSingedIn, with only web_login_code in the bundle.
                AppModelManager.shared().getWeChatInfo(code)
                        .subscribe(new RxUtils.ResponseSubscriber<WeChatInfo>(context) {
                            @Override
                            public void onResponseNext(WeChatInfo weChatInfo) {
                                Bundle weChatInfoBundle = new Bundle();
                                weChatInfoBundle.putString("web_login_code", code);
                                weChatInfoBundle.putString("unionid", weChatInfo.getSocialId());
                                weChatInfoBundle.putString("openid", weChatInfo.getWeChatOpenId());
                                if (socialSignInListener != null) {
                                    socialSignInListener.onSingedIn(signerId, code, weChatInfoBundle);
                                }
                            }
                            @Override
                            public void onResponseError(Throwable e) {
                                Bundle weChatInfoBundle = new Bundle();
                                weChatInfoBundle.putString("web_login_code", code);
                                if (socialSignInListener != null) {
                                    socialSignInListener.onSingedIn(signerId, code, weChatInfoBundle);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void requestSignIn(Activity activity, int signerId, Map<String, String> signInURLParams, SocialNetworkSigners.SocialNetworkSignInListener listener) {
        requestSignIn(activity, signerId, listener);
    }

    @Override
    public void requestSignIn(Fragment fragment, int signerId, Map<String, String> signInURLParams, SocialNetworkSigners.SocialNetworkSignInListener listener) {
        requestSignIn(fragment.getActivity(), signerId, listener);
    }

    @Override
    public void requestSignIn(android.app.Fragment fragment, int signerId, Map<String, String> signInURLParams, SocialNetworkSigners.SocialNetworkSignInListener listener) {
        requestSignIn(fragment.getActivity(), signerId, listener);
    }

    /**
     * The listener and id are stored before either path starts, because the result arrives later
     * in a separate callback.
     */
    private void requestSignIn(Activity activity, int signerId, SocialNetworkSigners.SocialNetworkSignInListener listener) {
        this.signerId = signerId;
        this.socialSignInListener = listener;
        if (!api.isWXAppInstalled()) {
            // Without the WeChat client, sign in through the QR code web page
            Intent weChatIntent = new Intent(Intent.ACTION_VIEW);
            weChatIntent.setClass(activity, WeChatQRCodeWebActivity.class);
            activity.startActivityForResult(weChatIntent, REQUEST_CODE_WEB_VIEW);
        }else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = SCOPE;
            req.state = STATE;
            api.sendReq(req);
        }
    }

    /**
     * Must be called with the intent WeChat delivers back to the app, or onResp never runs.
     */
    public void handleIntent(Intent intent) {
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i("WeChatSigner", "on req, open id = " + baseReq.openId);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("WeChatSigner", "on resp, error = [" + baseResp.errCode + "] " + baseResp.errStr);

        // Success results that aren't auth responses, such as share responses, are ignored.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp instanceof SendAuth.Resp) {
                    SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;

                    if (socialSignInListener != null) {
                        // The bundle holds the values of an OAuth authorization-code token
                        // request, including the app secret read from resources, and is passed to
                        // the listener as its auth object.
                        Bundle tokenParams = new Bundle();
                        tokenParams.putString("appid", appId);
                        tokenParams.putString("secret", secret);
                        tokenParams.putString("code", sendResp.code);
                        tokenParams.putString("grant_type", "authorization_code");
                        socialSignInListener.onSingedIn(signerId, sendResp.code, tokenParams);
                    }
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (socialSignInListener != null) {
                    // onError routes to onSignInFailure with the listener's own signer id; the
                    // cancel text is used as both title and message.
                    socialSignInListener.onError(0, cancelMsg, cancelMsg);
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            // A denied request and every other error code share the generic error text.
            default:
                if (socialSignInListener != null) {
                    socialSignInListener.onError(0, errorMsg, errorMsg);
                }
                break;
        }
    }

}
