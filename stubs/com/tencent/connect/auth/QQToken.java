/*
 * Stand-in for the QQ Connect SDK (com.tencent.connect.auth, not served by any registry): the
 * session values of a QQ login.
 */
package com.tencent.connect.auth;

public class QQToken {
    private String accessToken;
    private String expiresIn;
    private String openId;

    /**
     * The app id is dropped here, whereas the QQ SDK's token keeps it for its requests.
     */
    public QQToken(String appId) {
    }

    /**
     * expiresIn is stored but never read, so a session in this stub never expires, unlike the QQ
     * SDK, whose token also checks its expiry time.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }
}
