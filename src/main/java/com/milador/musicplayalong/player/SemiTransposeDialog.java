/*
 * A small dialog that shifts the player's transpose in semitone steps, reading and writing the
 * value through PlayerController and showing it on the center button. Up and down step by one
 * within the bounds, center resets to 0 and confirm closes the dialog. showDialog keeps at most
 * one dialog in a static field: it dismisses any previous one before showing a new one, and the
 * dismiss listener clears the field again.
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

class SemiTransposeDialog extends Dialog implements View.OnClickListener {

    /*Static---------------------------------------------------------------------------------------------------------*/
    private static final int MAX_TRANSPOSE = 12;
    /**
     * Transpose stays within -12..+12 semitones, one octave each way.
     */
    private static final int MIN_TRANSPOSE = -12;
    /**
     * The dialog currently shown, or null; the dismiss listener clears it.
     */
    private static SemiTransposeDialog INSTANCE;//單一Dialog
    //------------------------------------------------------------------------------------------------------------------

    /*Controller*/
    private PlayerController playerController;//控制播放的元件
    //------------

    //顯示單一Dialog
    static SemiTransposeDialog showDialog(Context context, PlayerController playerController) {
        //清除目前Dialog
        if (INSTANCE != null) {
            // Dismissing the old dialog also fires its listener, which nulls INSTANCE; the
            // explicit null covers a dialog that was not showing.
            if (INSTANCE.isShowing()) {
                INSTANCE.dismiss();
            }
            INSTANCE = null;
        }
        SemiTransposeDialog semiTransposeDialog =
                new SemiTransposeDialog(context, playerController);
        semiTransposeDialog.setCanceledOnTouchOutside(true); //點擊取消
        semiTransposeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                INSTANCE = null;
            }
        });
        // With an Activity, the window is shown unfocusable, given the activity's system UI
        // visibility flags, and only then made focusable, so the dialog carries the activity's UI
        // flags before it takes focus.
        if (context instanceof Activity && semiTransposeDialog.getWindow() != null) {
            Activity activity = (Activity) context;
            semiTransposeDialog.setOwnerActivity(activity);
            semiTransposeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            semiTransposeDialog.show();
            semiTransposeDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().
                    getDecorView().getSystemUiVisibility());
            semiTransposeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            semiTransposeDialog.show();
        }
        INSTANCE = semiTransposeDialog;
        return INSTANCE;
    }


    private SemiTransposeDialog(Context context, PlayerController playerController) {
        super(context);
        this.playerController = playerController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.semi_transpose_dialog);

        Window dialogWindow = getWindow();//取得Window
        if (dialogWindow != null) {
            // Transparent window background, so only the layout's own drawing shows.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        findViewById(R.id.center_button).setOnClickListener(this);
        findViewById(R.id.down_button).setOnClickListener(this);
        findViewById(R.id.up_button).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);
        updateView();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The value is read from the controller on each click, so it reflects changes made
        // elsewhere.
        int semi = playerController.getTranspose();
        switch (v.getId()) {
            case R.id.up_button:
                // At +12, up gives 13, which fails the bound, so nothing changes; down works the
                // same way at -12.
                semi++;
                if (semi <= MAX_TRANSPOSE) {
                    playerController.setTranspose(semi);
                    updateView();
                }
                break;
            case R.id.down_button:
                semi--;
                if (semi >= MIN_TRANSPOSE) {
                    playerController.setTranspose(semi);
                    updateView();
                }
                break;
            case R.id.center_button:
                // Center resets to no transpose.
                playerController.setTranspose(0);
                updateView();
                break;
            case R.id.confirm_button:
                dismiss();
                break;
        }
    }

    /**
     * Shows the controller's current transpose as text on the center button.
     */
    private void updateView(){
        int semi = playerController.getTranspose();
        TextView centerText = (TextView) findViewById(R.id.center_button);
        centerText.setText(String.valueOf(semi));
    }
}
