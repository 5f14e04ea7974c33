/*
 * Stand-in for the Tencent XG push SDK's "notification shown" feedback.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushTextMessage {
    public XGPushShowedResult(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}
