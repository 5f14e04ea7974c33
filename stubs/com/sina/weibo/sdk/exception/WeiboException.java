/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk, not served by any registry): the error a
 * Weibo authorization or request reports.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException() {
    }

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }

    public WeiboException(Throwable cause) {
        super(cause);
    }
}
