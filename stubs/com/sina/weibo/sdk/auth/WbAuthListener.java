// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WbAuthListener (not served by any
// registry): the result callbacks of an authorization.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
