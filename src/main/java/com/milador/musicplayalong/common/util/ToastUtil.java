/*
 * Shows a toast with a custom inflated layout, centred or at the bottom, with the message put in
 * the tv_toast_msg view and the toast displayed through VdsAgent.showToast.
 */
package com.milador.musicplayalong.common.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;

public class ToastUtil {

    public static void showCenterToast(Context context, String msg) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Inflated with a null parent, so the layout's root params are not applied and the view
        // becomes the toast's whole content.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_pic_layout, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_toast_msg);
        toast.setView(view);
        textView.setText(msg);
        VdsAgent.showToast(toast);
    }

    public static void showBottomToast(Context context, String msg) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_bottom_layout, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_toast_msg);
        toast.setView(view);
        textView.setText(msg);
        VdsAgent.showToast(toast);
    }
}
