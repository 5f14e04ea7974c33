/*
 * Stand-in for the Tencent XG push SDK's "notification clicked or cleared" feedback
 * (action type 0: opened, 2: cleared).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
    private final long actionType;

    public XGPushClickedResult(long actionType, String title, String content, String customContent) {
        super(title, content, customContent);
        this.actionType = actionType;
    }

    public long getActionType() {
        return actionType;
    }
}
