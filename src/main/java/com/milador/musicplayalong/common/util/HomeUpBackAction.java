/*
 * Wraps an optional action bar click listener and forwards every button event to it when one is
 * given. A home click with no wrapped listener finishes the hosting Activity instead, so the bar
 * gets a default back behavior.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.view.View;

import com.milador.lib.ui.GartetorActionBar;

/**
 * 实现点击首页时:如果没有设置过专门的onHomeItemClicked监听器,则执行Activity.finish操作
 */
class HomeUpBackAction implements GartetorActionBar.OnActionBarItemClickListener {
    private GartetorActionBar.OnActionBarItemClickListener wrappedListener;
    HomeUpBackAction(GartetorActionBar.OnActionBarItemClickListener wrapped) {
        this.wrappedListener = wrapped;
    }

    @Override
    public void onButton1Clicked(View v) {
        if (wrappedListener != null) {
            wrappedListener.onButton1Clicked(v);
        }
    }

    @Override
    public void onHomeItemClicked(View v) {
        if (wrappedListener != null) {
            wrappedListener.onHomeItemClicked(v);
        } else {
            if (v.getContext() instanceof Activity)
                ((Activity) v.getContext()).finish();
        }
    }

    @Override
    public void onCenterItemClicked(View v) {
        if (wrappedListener != null) {
            wrappedListener.onCenterItemClicked(v);
        }
    }

    @Override
    public void onButton2Clicked(View v) {
        if (wrappedListener != null) {
            wrappedListener.onButton2Clicked(v);
        }
    }
}
