/*
 * Converts dp to pixels by adding 0.5 before truncating: 10 dp at density 2.625 is 26.25, plus 0.5
 * is 26.75, giving 26.
 */
package com.milador.musicplayalong.common.util;

import android.content.Context;

public class DensityUtil {

    private DensityUtil() {
    }

    /**
     * dp to pixels for the screen density, rounded.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
