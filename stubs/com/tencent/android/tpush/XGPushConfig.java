/*
 * Stand-in for the Tencent XG push SDK's settings.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private static boolean debug;

    /**
     * The flag is only stored and nothing reads it, while the XG SDK uses it to turn on its debug
     * logging.
     */
    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }
}
