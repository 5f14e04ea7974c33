/*
 * Shows a dialog that adjusts a tuning pitch between 440 and 443 and can sound a reference tone at
 * that pitch. The dialog keeps its own pitch in mPitch, starting from the constructor value, which
 * is also the reset target for the centre button. Every change is pushed both to the PlayTone and
 * to the PlayController. Turning the toggle on starts the tone and closes the dialog, and the
 * shown code stops the tone only through the toggle, so outside code uses isPlayingTone and
 * stopPlayingTone to check and end it.
 */
package com.milador.musicplayalong;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.music.PlayController;

public class TuneDialog extends Dialog {
    /**
     * Inclusive pitch bounds, enforced by the step handlers and used for button dimming.
     */
    private static final int MIN_PITCH = 440;
    private static final int MAX_PITCH = 443;

    /**
     * Pitch given at construction and restored by the centre button; it is not clamped to the
     * bounds.
     */
    private int mDefaultPitch;
    private int mPitch;
    private PlayController mPlayer;
    private PlayTone mPlayTone;
    private ToggleButton mPlayToggle;
    private Button mDown;
    private Button mUp;

    public TuneDialog(Context context, int pitch, PlayController player) {
        super(context);
        mDefaultPitch = pitch;
        mPitch = pitch;
        // The tone generator is built once with the starting pitch and later retuned with change
        // rather than recreated.
        mPlayTone = new PlayTone(mPitch);
        mPlayer = player;
    }

    public TuneDialog(Context context) {
        super(context);
    }

    protected TuneDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Reads the toggle state, so onCreate must have run first; before that mPlayToggle is null.
     */
    public boolean isPlayingTone() {
        return mPlayToggle.isChecked();
    }

    public void stopPlayingTone(){
        // Toggling only when checked fires the change listener with false, which is what stops the
        // tone. An unchecked toggle is left alone, so no second stop is sent.
        if (mPlayToggle.isChecked()) mPlayToggle.toggle();
    }

    public int getPitch() {
        return mPitch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set content view
        setContentView(R.layout.tune_dialog);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
        TextView negativeIcon = (TextView)findViewById(R.id.pitch_down_button);
        negativeIcon.setTypeface(font);
        TextView positiveIcon = (TextView)findViewById(R.id.pitch_up_button);
        positiveIcon.setTypeface(font);

        // negative button
        TextView t = (TextView)findViewById(R.id.pitch_button);
        t.setText(String.valueOf(mPitch));
        Button negativeButton = (Button)findViewById(R.id.pitch_down_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarded step: at 440 the click is ignored. Each accepted change updates the
                // label, retunes the tone, updates the player and refreshes the dimming, in that
                // order.
                if (mPitch > MIN_PITCH) {
                    --mPitch;
                    TextView t = (TextView)findViewById(R.id.pitch_button);
                    t.setText(String.valueOf(mPitch));
                    mPlayTone.change(mPitch);
                    mPlayer.setTune(mPitch);
                    updateButtonAlpha();
                }
            }
        });
        mDown = negativeButton;

        // positive button
        Button positiveButton = (Button)findViewById(R.id.pitch_up_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPitch < MAX_PITCH) {
                    ++mPitch;
                    TextView t = (TextView)findViewById(R.id.pitch_button);
                    t.setText(String.valueOf(mPitch));
                    mPlayTone.change(mPitch);
                    mPlayer.setTune(mPitch);
                    updateButtonAlpha();
                }
            }
        });
        mUp = positiveButton;

        Button defaultButton = (Button)findViewById(R.id.pitch_button);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the starting pitch, and is skipped when the pitch is already there.
                if (mPitch != mDefaultPitch) {
                    mPitch = mDefaultPitch;
                    TextView t = (TextView)findViewById(R.id.pitch_button);
                    t.setText(String.valueOf(mPitch));
                    mPlayTone.change(mPitch);
                    mPlayer.setTune(mPitch);
                    updateButtonAlpha();
                }
            }
        });

        // play tone button
        mPlayToggle = (ToggleButton)findViewById(R.id.play_sound_button);
        mPlayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The analytics instance may be absent, so each event is sent only when it is
                // non-null. The click event goes out for both on and off.
                AnalyticManager manager = AnalyticManager.shared();
                if (manager != null) {
                    manager.sendEventWithGA("Player", "click", "tuner");
                }

                if (isChecked) {
                    if (manager != null) {
                        manager.sendEventWithGA("Tune", "change",String.valueOf(mPitch));
                    }
                    // Starts the tone at the current pitch, then closes the dialog. The toggle
                    // keeps its checked state, which isPlayingTone reports afterwards.
                    mPlayTone.start();
                    dismiss();
                } else {
                    mPlayTone.stop();
                }
            }
        });

        // Needs mUp and mDown, both assigned above, to set the initial dimming.
        updateButtonAlpha();
    }

    /**
     * Same rule as the step guards: at 443 the up button drops to 20% opacity, at 440 the down
     * button does, and 441 or 442 leave both at full.
     */
    private void updateButtonAlpha() {
        if (mPitch >= MAX_PITCH) {
            mUp.setAlpha(0.2f);
            mDown.setAlpha(1.0f);
        } else if (mPitch <= MIN_PITCH) {
            mUp.setAlpha(1.0f);
            mDown.setAlpha(0.2f);
        } else {
            mUp.setAlpha(1.0f);
            mDown.setAlpha(1.0f);
        }
    }
}
