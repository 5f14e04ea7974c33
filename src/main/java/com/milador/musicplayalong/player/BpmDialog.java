/*
 * Shows a single popup for adjusting the player's tempo in beats per minute, reading and writing
 * it through the shared PlayerController. showDialog dismisses any dialog it still tracks, builds
 * a new one and stores it in the static INSTANCE, which the dismiss listener clears again. The
 * allowed range is fixed when the dialog is built, from half to double the tempo at that moment.
 * Each accepted button click changes the controller's tempo and then refreshes the number shown on
 * the center button.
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
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class BpmDialog extends Dialog implements View.OnClickListener {

    /**
     * The dialog showDialog last opened, or null once it has been dismissed; it is static so a
     * later call can close the earlier dialog.
     */
    private static BpmDialog INSTANCE;

    private PlayerController playerController;

    private final int MAX_BPM;
    private final int MIN_BPM;

    private BpmDialog(Context context, PlayerController playerController) {
        super(context);
        this.playerController = playerController;
        // Bounds come from the tempo at construction, e.g. 75 gives MAX_BPM 150 and MIN_BPM
        // ceil(37.5) = 38; the float division keeps the half, so odd tempos round up.
        MAX_BPM = this.playerController.getBpm() * 2;
        MIN_BPM = (int)Math.ceil(this.playerController.getBpm() / 2.f);
    }

    static BpmDialog showDialog(Context context, PlayerController playerController) {
        if (INSTANCE != null) {
            if (INSTANCE.isShowing()) {
                try {
                    INSTANCE.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared here as well, which covers a tracked dialog that is no longer showing.
            INSTANCE = null;
        }

        BpmDialog newDialog = new BpmDialog(context, playerController);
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
            // The window is shown while not focusable and given the activity's system UI
            // visibility before focus is allowed back, so the dialog starts with the same bar
            // settings as the activity.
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
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bpm_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        findViewById(R.id.center_button).setOnClickListener(this);
        findViewById(R.id.down_button).setOnClickListener(this);
        findViewById(R.id.up_button).setOnClickListener(this);
        findViewById(R.id.increase_bpm_button).setOnClickListener(this);
        findViewById(R.id.decrease_bpm_button).setOnClickListener(this);

        updateView();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int bpm = playerController.getBpm();

        switch (v.getId()) {
            case R.id.center_button:
                // Reset is not checked against MIN_BPM or MAX_BPM.
                playerController.resetBpm();
                updateView();
                break;

            case R.id.decrease_bpm_button:
                bpm -= 10;
                // A step that would leave the range is dropped, not clamped: with MIN_BPM 38,
                // pressing here at 42 gives 32, so the tempo stays 42.
                if (bpm >= MIN_BPM) {
                    playerController.setBpm(bpm);
                    updateView();
                }
                break;
            case R.id.down_button:
                bpm -= 1;
                if (bpm >= MIN_BPM) {
                    playerController.setBpm(bpm);
                    updateView();
                }
                break;
            case R.id.up_button:
                bpm += 1;
                if (bpm <= MAX_BPM) {
                    playerController.setBpm(bpm);
                    updateView();
                }
                break;
            case R.id.increase_bpm_button:
                bpm += 10;
                if (bpm <= MAX_BPM) {
                    playerController.setBpm(bpm);
                    updateView();
                }
                break;
        }
    }

    private void updateView() {
        ((TextView)findViewById(R.id.center_button)).setText(String.valueOf(playerController.getBpm()));
    }
}
