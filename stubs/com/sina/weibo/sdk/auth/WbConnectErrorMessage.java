// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WbConnectErrorMessage (not served by any
// registry): why an authorization failed.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    private final String errorMessage;

    /**
     * The error code is dropped, so unlike the Weibo SDK's class it cannot be read back.
     */
    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
