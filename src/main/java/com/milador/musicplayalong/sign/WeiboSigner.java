/*
 * Signs a user in through the Weibo SDK's SSO flow and reports the outcome to a
 * SocialNetworkSignInListener. The constructor builds the app's AuthInfo. Each requestSignIn
 * overload creates an SsoHandler from the first usable activity, stores the id and listener, and
 * starts authorization with this object as the WbAuthListener. The host must forward activity
 * results to onActivityOrFragmentResult so the handler can call onSuccess, cancel or onFailure.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.sign.SocialNetworkSigners.SocialNetworkSignInListener;
import com.milador.musicplayalong.sign.SocialNetworkSigners.SocialNetworkSinger;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.Map;

public class WeiboSigner implements SocialNetworkSinger,WbAuthListener {

    private SocialNetworkSignInListener socialSignInListener;
    private int signerId;

    private SsoHandler ssoHandler;
    private AuthInfo authInfo;

    private Context context;

    public static final String WEIBO_SCOPE =
            "email";

    public static final String WEIBO_REDIRECT_URL = "http://www.app-host.example/WeiboIOS.aspx";

    WeiboSigner(Context appCtx){
        this.context = appCtx;
        // Built once from the app id in string resources, the redirect URL and the scope.
        authInfo = new AuthInfo(appCtx, appCtx.getString(R.string.weibo_app_id), WEIBO_REDIRECT_URL, WEIBO_SCOPE);
    }

    @Override
    public void onActivityOrFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before an SsoHandler exists are ignored.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void requestSignIn(Activity activity, int id, Map<String, String> signInParams, SocialNetworkSignInListener handler) {
        // The handler stays bound to the activity it was first created with; later calls from
        // other activities reuse it.
        if(ssoHandler == null && activity!=null && authInfo!=null){
            ssoHandler=new SsoHandler(activity);
        }

        requestSignIn(id, signInParams, handler);
    }

    @Override
    public void requestSignIn(Fragment fragment, int id, Map<String, String> signInParams, SocialNetworkSignInListener handler) {
        // For a fragment, the hosting activity is used. A detached fragment with no activity
        // leaves the handler uncreated.
        if(ssoHandler == null && fragment!=null&&fragment.getActivity()!=null && authInfo!=null){
            ssoHandler=new SsoHandler(fragment.getActivity());
        }
        requestSignIn(id, signInParams, handler);
    }

    @Override
    public void requestSignIn(android.app.Fragment fragment, int id, Map<String, String> signInParams, SocialNetworkSignInListener handler) {
        if(ssoHandler == null && fragment!=null&&fragment.getActivity()!=null && authInfo!=null){
            ssoHandler=new SsoHandler(fragment.getActivity());
        }
        requestSignIn(id, signInParams, handler);
    }

    /**
     * The id and listener are stored even when no handler exists. In that case authorization never
     * starts and the listener is never called.
     */
    private void requestSignIn(int id, Map<String, String> signInParams, SocialNetworkSignInListener handler){
        this.signerId = id;
        this.socialSignInListener = handler;

        if (ssoHandler != null) {
            ssoHandler.authorize(this);
        }
    }

    @Override
    public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
        // A null token is reported as an error with no detail.
        if(oauth2AccessToken==null){
            if(socialSignInListener!=null){
                socialSignInListener.onError(0, context.getString(R.string.social_network_weibo_sign_in_error), null);
            }
            return;
        }


        // With a valid session, the uid becomes the open id and the token's bundle is passed as
        // the extras.
        if(oauth2AccessToken.isSessionValid()){
            String openId = oauth2AccessToken.getUid();
            if(socialSignInListener!=null){
                socialSignInListener.onSingedIn(signerId, openId, oauth2AccessToken.getBundle());
            }
        }else{
            // With an invalid session, any code the bundle carries is logged before an error is
            // reported.
            Bundle extra = oauth2AccessToken.getBundle();
            if(extra!=null){
                String code = extra.getString("code", "");
                Log.i("Weibo", "Oauth2AccessToken Invalid session, code ="+code);
            }
            if(socialSignInListener!=null){
                socialSignInListener.onError(0, context.getString(R.string.social_network_weibo_sign_in_error), null);
            }
        }
    }

    @Override
    public void cancel() {
        // The listener is never cleared here or in the other outcomes, so it stays set until the
        // next requestSignIn replaces it.
        if(socialSignInListener!=null){
            socialSignInListener.onError(0, context.getString(R.string.social_network_weibo_sign_in_cancel), context.getString(R.string.social_network_weibo_sign_in_cancel));
        }
    }

    @Override
    public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
        if(socialSignInListener!=null){
            // Passes the SDK's error message as the detail.
            socialSignInListener.onError(0, context.getString(R.string.social_network_weibo_sign_in_error), wbConnectErrorMessage.getErrorMessage());
        }
    }
}
