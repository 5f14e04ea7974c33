/*
 * Stand-in for the GrowingIO SDK's OverlayView (not served by any registry): the full-screen
 * layer that the heat map draws its dots on.
 */
package com.growingio.android.sdk.circle;

import android.content.Context;
import android.widget.FrameLayout;

public class OverlayView extends FrameLayout {
    public OverlayView(Context context) {
        super(context);
    }
}
