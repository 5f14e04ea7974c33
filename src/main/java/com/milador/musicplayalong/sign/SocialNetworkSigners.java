/*
 * Defines the contract for social sign-in providers and a factory that maps a sign-in button id to
 * its provider. A provider starts sign-in from an activity or from either kind of fragment and
 * reports back through a SocialNetworkSignInListener. The host must forward activity results to
 * onActivityOrFragmentResult.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appwidget.UIErrorListener;

import java.util.Map;

public class SocialNetworkSigners {
    
    private SocialNetworkSigners() {
    }
    
    public interface SocialNetworkSinger {
        void onActivityOrFragmentResult(int requestCode, int resultCode, Intent data);
        void requestSignIn(Activity activity, int signerId, Map<String, String> signInURLParams, SocialNetworkSignInListener listener);
        void requestSignIn(Fragment fragment, int signerId, Map<String, String> signInURLParams, SocialNetworkSignInListener listener);
        void requestSignIn(android.support.v4.app.Fragment fragment, int signerId, Map<String, String> signInURLParams, SocialNetworkSignInListener listener);
    }
    
    /**
     * Ties a listener to one signer id so that generic UI errors become sign-in failures for that
     * signer; the error code is dropped.
     */
    public static abstract class SocialNetworkSignInListener implements UIErrorListener {
        private int signerId;
        
        protected SocialNetworkSignInListener(int signerId) {
            this.signerId = signerId;
        }
        
        @Override
        public final void onError(int code, String title, String debugMsg) {
            onSignInFailure(this.signerId, title, debugMsg);
        }
        
        public abstract void onSignInFailure(int signerId, String title, String msg);
        public abstract void onSingedIn(int signerId, String authCode, Object auth);
    }

    /**
     * Returns null for any id other than the WeChat button. The application context is passed on,
     * so the provider doesn't hold on to the calling activity.
     */
    public static final synchronized SocialNetworkSinger obtainSigner(Context context, int signerId) {
        SocialNetworkSinger signer = null;
        Context appContext = context.getApplicationContext();
        switch (signerId) {
        case R.id.btn_wechat:
            signer = WeChatSigner.getInstance(appContext);
            break;
        }

        return signer;
    }
}
