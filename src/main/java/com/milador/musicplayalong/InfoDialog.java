/*
 * Shows a small non-dimming dialog with an icon and a message that closes itself after SHOW_TIME
 * milliseconds. The two package-private constructors store the icon resource, the message text and
 * a Handler. onCreate draws the icon in the bundled icon font. show schedules mDismissTask on that
 * Handler. dismiss, or detaching from the window, removes the pending task so it cannot fire
 * later.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

public class InfoDialog extends AlertDialog {
    /**
     * Delay in milliseconds between show() and the automatic dismiss.
     */
    public static final int SHOW_TIME = 2000;

    private Handler mHandler;
    private String mMessage;
    private int mIconRes;

    protected InfoDialog(Context context) {
        super(context);
    }

    protected InfoDialog(Context context, int theme) {
        super(context, theme);
    }

    protected InfoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    InfoDialog(Context context, int iconRes, int messageRes) {
        super(context);
        mIconRes = iconRes;
        mMessage = context.getString(messageRes);
        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a Looper thread, normally the UI thread, and the dismiss task runs there too.
        mHandler = new Handler();
    }

    InfoDialog(Context context, int iconRes, String message) {
        super(context);
        mIconRes = iconRes;
        mMessage = message;
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_dialog);
        TextView icon = (TextView)findViewById(R.id.icon);
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
        icon.setTypeface(font);
        // setText(int) treats mIconRes as a string resource id; its text is drawn with the font
        // loaded above.
        icon.setText(mIconRes);
        TextView message = (TextView)findViewById(R.id.message);
        message.setText(mMessage);
        // Removes the dimmed backdrop so the screen behind stays fully visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void show() {
        super.show();
        mHandler.postDelayed(mDismissTask, SHOW_TIME);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // removeCallbacks drops every pending post of mDismissTask, so a manual dismiss does not
        // leave the timer to call dismiss a second time.
        mHandler.removeCallbacks(mDismissTask);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The window is gone (dismissed or torn down with its activity), so the timer is dropped.
        mHandler.removeCallbacks(mDismissTask);
    }

    /**
     * A single runnable instance is used because removeCallbacks matches by identity, so the
     * posted object and the removed object must be the same.
     */
    private Runnable mDismissTask = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }
    };
}
