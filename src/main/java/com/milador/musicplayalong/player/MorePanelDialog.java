/*
 * Shows a small panel of player tools anchored above the bottom bar and keeps the current panel in
 * the static INSTANCE. showDialog works out which buttons are enabled before showing the panel.
 * onCreate then applies those flags and fills in the loop icon and the tune and transpose values
 * from the PlayerController. Every button except repeat opens another dialog or screen and
 * dismisses the panel, while repeat toggles the loop mode and refreshes in place.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.settings.PlayerBackgroundsActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class MorePanelDialog extends Dialog implements View.OnClickListener {

    /**
     * Cleared whenever the panel is dismissed and whenever showDialog replaces it.
     */
    private static MorePanelDialog INSTANCE;
    private PlayerController playerController;
    private PlayerModelV2 model;
    private boolean enableButton;
    private boolean enableRepeat;

    private MorePanelDialog(Context context, PlayerController pc, PlayerModelV2 mod) {
        super(context);
        this.playerController = pc;
        this.model = mod;
    }

    static MorePanelDialog showDialog(Context context, PlayerController pc, PlayerModelV2 mod, ModeController mc, TutorManager tm) {
        // An existing panel is dismissed first, so opening the panel again replaces it instead of
        // stacking a second one.
        if (INSTANCE != null) {
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
            }
            INSTANCE = null;
        }
        MorePanelDialog dialog = new MorePanelDialog(context, pc, mod);
        // These flags must be set before show(), because show() runs onCreate for a new dialog,
        // and onCreate reads them to enable the buttons.
        dialog.enableButton = PlayerUtils.isButtonEnabled(mod, pc, mc, tm);
        dialog.enableRepeat = PlayerUtils.isRepeatButtonEnabled(pc, mc);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the reference however the panel closes, including a back press or a touch
                // outside it.
                INSTANCE = null;
            }
        });
        dialog.show();
        INSTANCE = dialog;
        return INSTANCE;
    }

    /**
     * Returns true only when a visible panel was dismissed. A leftover reference to a hidden panel
     * is dropped and false is returned.
     */
    static boolean closeDialog() {
        if (INSTANCE != null) {
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
                INSTANCE = null;
                return true;
            }
            INSTANCE = null;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_panel);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Pins the panel to the bottom-end corner and raises it by the bottom bar's height so
            // it sits just above that bar. Clearing the dim and using a transparent background
            // leave the player visible behind it.
            params.gravity = (Gravity.BOTTOM | Gravity.END);
            params.y = getContext().getResources().getDimensionPixelSize(R.dimen.aja_player_bottom_bar_height);
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        findViewById(R.id.player_repeat_button).setOnClickListener(this);
        findViewById(R.id.player_tune_button).setOnClickListener(this);
        findViewById(R.id.player_transpose_button).setOnClickListener(this);
        findViewById(R.id.player_setting_button).setOnClickListener(this);
        findViewById(R.id.player_save_pic_button).setOnClickListener(this);
        findViewById(R.id.player_midi_button).setOnClickListener(this);

        // Repeat has its own flag from isRepeatButtonEnabled, while the other five buttons share
        // enableButton.
        findViewById(R.id.player_repeat_button).setEnabled(enableRepeat);
        findViewById(R.id.player_tune_button).setEnabled(enableButton);
        findViewById(R.id.player_transpose_button).setEnabled(enableButton);
        findViewById(R.id.player_setting_button).setEnabled(enableButton);
        findViewById(R.id.player_save_pic_button).setEnabled(enableButton);
        findViewById(R.id.player_midi_button).setEnabled(enableButton);
        updateViews();
    }

    private void updateViews() {
        ImageView iv = (ImageView) findViewById(R.id.player_repeat_button);
        int mode = playerController.getLoopMode();
        // Each of the three loop modes gets an icon. Any other value keeps the current image.
        switch (mode) {
            case PlayerController.LOOP_MODE_NONE:
                iv.setImageResource(R.drawable.ic_sheet_tool_not_repeat_song);
                break;
            case PlayerController.LOOP_MODE_SINGLE:
                iv.setImageResource(R.drawable.ic_sheet_tool_repeat_song_1_p);
                break;
            case PlayerController.LOOP_MODE_ALL:
                iv.setImageResource(R.drawable.ic_sheet_tool_repeat_song_p);
                break;
            default:
                break;
        }
        ((TextView) findViewById(R.id.player_tune_text)).setText(String.valueOf(playerController.getTune()));
        ((TextView) findViewById(R.id.player_transpose_text)).setText(String.valueOf(playerController.getTranspose()));
        PlayerUtils.updateViewEnable(findViewById(R.id.player_repeat_button), findViewById(R.id.player_tune_button),
                findViewById(R.id.player_transpose_button),
                findViewById(R.id.player_setting_button),
                findViewById(R.id.player_save_pic_button),
                findViewById(R.id.player_midi_button));
        // The repeat button is hidden after every refresh, so its icon and enabled state are set
        // but it is neither shown nor clickable while gone.
        iv.setVisibility(View.GONE);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // Repeat keeps the panel open and redraws it with the new loop icon; every other
            // branch below dismisses the panel.
            case R.id.player_repeat_button: {
                playerController.toggleLoopMode();
                updateViews();
                break;
            }
            case R.id.player_tune_button: {
                TuneDialog.showDialog(getContext(), playerController);
                dismiss();
                break;
            }
            case R.id.player_transpose_button: {
                SemiTransposeDialog.showDialog(getContext(), playerController);
                dismiss();
                break;
            }
            case R.id.player_setting_button:
                goToPlayerBackgroundSettings();
                dismiss();
                break;
            case R.id.player_save_pic_button:
                // Saving is allowed only when the current product's getCanDownloadMusic() is 1.
                // Any other value shows a short toast through the application context instead.
                if (model.getProduct(playerController.getProductIndex()).getMusicFiles().getCanDownloadMusic() == 1) {
                    SavePicUtils.saveAndDecryptePic(model, playerController.getProductIndex());
                } else {
                    Toast toast = Toast.makeText(GartetorApplication.mContext, R.string.download_unavailable, Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                }
                dismiss();
                break;
            case R.id.player_midi_button: {
                CursorDelayDialog.showDialog(getContext(), playerController);
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    private void goToPlayerBackgroundSettings() {
        // setClass makes this an explicit intent to the backgrounds activity, so the ACTION_EDIT
        // action does not decide which activity opens.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getContext(), PlayerBackgroundsActivity.class);
        getContext().startActivity(intent);
    }
}
