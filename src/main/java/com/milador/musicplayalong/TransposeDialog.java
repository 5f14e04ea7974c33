/*
 * Shows a dialog for shifting playback transposition between -12 and +12 through a PlayController.
 * The player holds the current value. Every click handler reads it back with getTranspose. Changes
 * go through setTranspose, which updates the centre label, the player and the dimming of the step
 * buttons together. Besides single steps up and down, the centre button resets to 0 and three
 * preset buttons jump straight to -2, 3 or 5.
 */
package com.milador.musicplayalong;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milador.musicplayalong.music.PlayController;

public class TransposeDialog extends Dialog {
    /**
     * Source and store of the transpose value. onCreate and every handler read it, so it must be
     * set through the constructor that takes a player before the dialog is shown.
     */
    private PlayController mPlayer = null;
    private Button mDown;
    private Button mUp;
    private Button mBB;
    private Button mBE;
    private Button mF;

    /**
     * Inclusive bounds, in steps. The up and down handlers enforce them, and updateButtonAlpha
     * uses them to dim the button at each end.
     */
    private static final int MIN_TRANSPOSE = -12;
    private static final int MAX_TRANSPOSE = 12;

    public TransposeDialog(Context context, PlayController player) {
        super(context);
        mPlayer = player;
    }

    public TransposeDialog(Context context) {
        super(context);
    }

    protected TransposeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set content view
        setContentView(R.layout.transpose_dialog);

        //font awesome
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
        // The up and down buttons take the icon font so their labels render as glyphs from that
        // asset.
        TextView negativeIcon = (TextView)findViewById(R.id.down_button);
        negativeIcon.setTypeface(font);
        TextView positiveIcon = (TextView)findViewById(R.id.up_button);
        positiveIcon.setTypeface(font);

        // negative button
        TextView t = (TextView)findViewById(R.id.center_button);
        // The centre button doubles as the value label, found by the same id, and starts from
        // whatever the player already holds.
        t.setText(String.valueOf(mPlayer.getTranspose()));
        Button negativeButton = (Button)findViewById(R.id.down_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                // Steps only while above the bound, so at -12 a click does nothing and the value
                // never passes it.
                if (transpose > MIN_TRANSPOSE) {
                    transpose--;
                    setTranspose(transpose);
                }
            }
        });
        mDown = negativeButton;

        // positive button
        Button positiveButton = (Button)findViewById(R.id.up_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                if (transpose < MAX_TRANSPOSE) {
                    transpose++;
                    setTranspose(transpose);
                }
            }
        });
        mUp = positiveButton;

        Button defaultButton = (Button)findViewById(R.id.center_button);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                // Skips the update when the value is already 0.
                if (transpose != 0)
                    setTranspose(0);
            }
        });

        // Key button
        mBB = (Button)findViewById(R.id.bb_button);
        mBB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                // Preset buttons set an absolute value rather than a step, and each is skipped
                // when the player already has that value.
                if (transpose != -2) {
                    setTranspose(-2);
                }
            }
        });

        mBE = (Button)findViewById(R.id.be_button);
        mBE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                if (transpose != 3) {
                    setTranspose(3);
                }
            }
        });

        mF = (Button)findViewById(R.id.f_button);
        mF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int transpose = mPlayer.getTranspose();
                if (transpose != 5) {
                    setTranspose(5);
                }
            }
        });

        // Runs after mUp and mDown are assigned, since updateButtonAlpha dereferences both; it
        // sets the initial dimming for the player's current value.
        updateButtonAlpha();
    }

    /**
     * Single path for every change: it updates the label, the player and the button dimming in
     * that order, and it does not clamp the value itself.
     */
    private void setTranspose(int transpose) {
        TextView t = (TextView)findViewById(R.id.center_button);
        t.setText(String.valueOf(transpose));
        mPlayer.setTranspose(transpose);
        updateButtonAlpha();
    }

    /**
     * Dims to 20% opacity the button that would leave the range and shows the other at full. For
     * example, a value of 12 gives up 0.2 and down 1.0, and any value strictly between the bounds
     * gives both 1.0.
     */
    private void updateButtonAlpha() {
        int transpose = mPlayer.getTranspose();
        if (transpose >= MAX_TRANSPOSE) {
            mUp.setAlpha(0.2f);
            mDown.setAlpha(1.0f);
        } else if (transpose <= MIN_TRANSPOSE) {
            mUp.setAlpha(1.0f);
            mDown.setAlpha(0.2f);
        } else {
            mUp.setAlpha(1.0f);
            mDown.setAlpha(1.0f);
        }
    }
}
