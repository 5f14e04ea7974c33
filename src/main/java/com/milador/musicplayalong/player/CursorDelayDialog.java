/*
 * Shows a single popup for tuning the delay, in milliseconds, that is passed to the player as
 * audio device delay. The value starts from the saved preference and is changed by the step
 * buttons only in the dialog's own field. It is applied to the PlayerController and saved only
 * when the play sound toggle is switched on, which also closes the dialog. Dismissing it any other
 * way leaves both the player and the preference unchanged. showDialog keeps at most one instance
 * in the static INSTANCE, which the dismiss listener clears.
 */
package com.milador.musicplayalong.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class CursorDelayDialog extends Dialog {

    /**
     * Step size in milliseconds for both buttons, and also the smallest delay from which a step
     * down is allowed.
     */
    private static final int MIN_MSEC = 50;

    private static CursorDelayDialog INSTANCE;

    private PlayerController playerController;
    private SharedPrefManager prefManager;
    /**
     * Working value in milliseconds; it stays 0 if no preference manager could be obtained.
     */
    private long cursorDelay;

    private CursorDelayDialog(Context context, PlayerController playerController) {
        super(context);
        this.playerController = playerController;
        prefManager = SharedPrefManager.shared();
        // If the shared manager is not ready, it is initialised with this context and fetched
        // again.
        if (prefManager == null) {
            SharedPrefManager.init(context);
            prefManager = SharedPrefManager.shared();
        }
        if (prefManager != null) {
            cursorDelay = prefManager.getCursorDelayMsec();
        }
    }

    static CursorDelayDialog showDialog(Context context, PlayerController playerController) {
        if (INSTANCE != null) {
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
            }
            INSTANCE = null;
        }

        CursorDelayDialog newDialog = new CursorDelayDialog(context, playerController);
        newDialog.setCanceledOnTouchOutside(true);
        newDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                INSTANCE = null;
            }
        });
        if (context instanceof Activity && newDialog.getWindow() != null) {
            Activity activity = (Activity) context;
            newDialog.setOwnerActivity(activity);
            // Shown while not focusable, then given the activity's system UI visibility before
            // focus is restored, so the dialog matches the activity's bar settings.
            newDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            newDialog.show();

            newDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

            newDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            newDialog.show();
        }
        INSTANCE = newDialog;

        return INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since Android rejects window feature requests after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cursor_delay_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(cursorDelay/1000.0));
        // The label shows seconds, e.g. a delay of 150 ms is displayed as 0.15.
        findViewById(R.id.pitch_down_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Steps down only from 50 ms or more, so a delay that starts at 0 or above never
                // drops below 0; from 30 nothing changes.
                if (cursorDelay >= MIN_MSEC) {
                    cursorDelay = cursorDelay - MIN_MSEC;
                    ((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(cursorDelay/1000.0));
                }
            }
        });
        findViewById(R.id.pitch_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // No upper limit applies when stepping up.
                cursorDelay = cursorDelay + MIN_MSEC;
                ((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(cursorDelay/1000.0));
            }
        });
        ((ToggleButton)findViewById(R.id.play_sound_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                // Unchecking does nothing; only checking commits the value and closes the dialog.
                if (isChecked) {
                    playerController.setAudioDeviceDelay(cursorDelay);
                    prefManager.setCursorDelayMsec(cursorDelay);
                    CursorDelayDialog.this.dismiss();
                }
            }
        });
    }

}
