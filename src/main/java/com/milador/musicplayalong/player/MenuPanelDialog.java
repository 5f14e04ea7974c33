/*
 * A floating player menu, placed at a given gravity and offset, with buttons for BPM, tune,
 * transpose, replay, notes and background settings. The static INSTANCE holds the dialog last
 * shown: showDialog sets it, while closeDialog and the dismiss listener clear it. While started,
 * the dialog listens to the PlayerController and refreshes button labels and selected states on
 * every status update. When the context is an Activity, the activity's system UI visibility is
 * copied to the dialog window at show time and reapplied whenever the dialog regains focus.
 */
package com.milador.musicplayalong.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.settings.PlayerBackgroundsActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class MenuPanelDialog extends Dialog implements View.OnClickListener {

    private PlayerController playerController;
    private PlayerModelV2 model;
    /**
     * Applied to the window attributes in onCreate to position the panel.
     */
    private int gravity, offsetX, offsetY;
    /**
     * The activity's system UI flags captured in showDialog; stays 0 when the context is not an
     * Activity.
     */
    private int systemUiVisibility;
    /**
     * The most recently shown dialog, or null once it has been dismissed or closed.
     */
    private static MenuPanelDialog INSTANCE;

    private MenuPanelDialog(Context context, PlayerController playerController, PlayerModelV2 model, int gravity, int offsetX, int offsetY) {
        super(context);
        this.playerController = playerController;
        this.model = model;
        this.gravity = gravity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    static MenuPanelDialog showDialog(final Context context, PlayerController playerController, PlayerModelV2 model, int gravity, int offsetX, int offsetY) {
        MenuPanelDialog dialog = new MenuPanelDialog(context, playerController, model, gravity, offsetX, offsetY);

        // Touching outside dismisses the dialog, which runs the dismiss listener and clears
        // INSTANCE.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                INSTANCE = null;
            }
        });

        // keep the activity's system UI visibility on the dialog window
        if (context instanceof Activity && dialog.getWindow() != null) {
            Activity activity = (Activity) context;
            dialog.setOwnerActivity(activity);
            // The dialog is shown while not focusable, so it cannot take focus before its decor
            // view carries the activity's UI flags. Focus is allowed again only after the flags
            // are copied, at the clearFlags call below.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // The decor view's flags are read after show, and also saved in systemUiVisibility for
            // onWindowFocusChanged.
            int uiVis = activity.getWindow().getDecorView().getSystemUiVisibility();
            dialog.getWindow().getDecorView().setSystemUiVisibility(uiVis);
            dialog.systemUiVisibility = uiVis;

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            dialog.show();
        }

        INSTANCE = dialog;
        return INSTANCE;
    }

    /**
     * Returns true only when a showing dialog was actually dismissed. A stale, hidden instance is
     * just forgotten and gives false.
     */
    static boolean closeDialog() {
        if ((INSTANCE != null)) {
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
                // Dismissing also fires the listener that nulls INSTANCE; the assignment here
                // leaves it null either way.
                INSTANCE = null;
                return true;
            } else {
                INSTANCE = null;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // keep the activity's system UI visibility on the dialog window
        super.onWindowFocusChanged(hasFocus);
        Window w = getWindow();
        Activity activity = getOwnerActivity();
        // getOwnerActivity is null when the context was not an Activity, so no flags are reapplied
        // then.
        if (hasFocus && w != null && activity != null) {
            w.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_panel);
        Window window = getWindow();

        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = gravity;
            wl.x = offsetX;
            wl.y = offsetY;
            window.setAttributes(wl);
            // NOT_TOUCH_MODAL lets touches outside the panel reach the window behind it. Removing
            // the dim and using a transparent background leaves only the layout's own look over
            // the player.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        findViewById(R.id.player_bpm_button).setOnClickListener(this);
        findViewById(R.id.player_tune_button).setOnClickListener(this);
        findViewById(R.id.player_transpose_button).setOnClickListener(this);
        findViewById(R.id.player_replay_button).setOnClickListener(this);
        // The lookup is null-checked, so a menu_panel layout without a note button still works.
        if (findViewById(R.id.player_note_button) != null) {
            findViewById(R.id.player_note_button).setOnClickListener(this);
        }
        findViewById(R.id.player_setting_button).setOnClickListener(this);

        updateViews();
    }

    /**
     * Each player status update redraws the labels and selected states.
     */
    private PlayerController.UpdateListener playerListener = new SimplePlayerControllerListener() {

        @Override
        public void onStatusUpdate() {
            updateViews();
        }

    };

    @Override
    protected void onStart() {
        // The listener is added on start and removed on stop, so views refresh only while the
        // dialog is shown.
        playerController.addUpdateListener(playerListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        playerController.removeUpdateListener(playerListener);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Reports the click to the GrowingIO SDK before handling it.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.player_bpm_button:
                // Tapping BPM does nothing unless the processor is enabled. The sub-dialogs prefer
                // the owner activity as their context and fall back to getContext().
                if (playerController.isProcessorEnabled()) {
                    BpmDialog.showDialog(getOwnerActivity() != null ? getOwnerActivity() : getContext(), playerController);
                }
                break;
            case R.id.player_tune_button:
                TuneDialog.showDialog(getOwnerActivity() != null ? getOwnerActivity() : getContext(), playerController);
                break;
            case R.id.player_transpose_button:
                SemiTransposeDialog.showDialog(getOwnerActivity() != null ? getOwnerActivity() : getContext(), playerController);
                break;
            case R.id.player_replay_button:
                playerController.setReplay(!playerController.isReplay());
                break;
            case R.id.player_note_button:
                // Playback is paused before the note panel opens, and this menu is then dismissed.
                if (playerController.isPlaying()) {
                    playerController.pause();
                }
                NotePanelDialogV2.showDialog(getOwnerActivity() != null ? getOwnerActivity() : getContext(), null);
                dismiss();
                break;
            case R.id.player_setting_button:
                goToPlayerBackgroundSettings();
                break;
            default:
                break;
        }
    }


    /**
     * A button is selected when its setting differs from the default: BPM from the default BPM,
     * transpose from 0, and tune from the A4 reference. For example, tune 442 with reference 440
     * highlights the tune button.
     */
    private void updateViews() {
        ((TextView)findViewById(R.id.player_bpm_text)).setText(String.valueOf(playerController.getBpm()));
        findViewById(R.id.player_bpm_button).setSelected(playerController.getBpm() != playerController.getDefaultBpm());
        ((TextView)findViewById(R.id.player_transpose_text)).setText(String.valueOf(playerController.getTranspose()));
        findViewById(R.id.player_transpose_button).setSelected(playerController.getTranspose() != 0);
        ((TextView)findViewById(R.id.player_tune_text)).setText(String.valueOf(playerController.getTune()));
        findViewById(R.id.player_tune_button).setSelected(playerController.getTune() != playerController.getA4Reference());
        findViewById(R.id.player_replay_button).setSelected(playerController.isReplay());
    }

    private void goToPlayerBackgroundSettings() {
        Intent intent= new Intent(Intent.ACTION_EDIT);
        intent.setClass(getContext(), PlayerBackgroundsActivity.class);
        getContext().startActivity(intent);
    }
}
