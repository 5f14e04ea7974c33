/*
 * Shows a dialog that steps a PlayController's playback speed down or up by 0.1 within 0.5x to
 * 2.0x, with a center button that shows the speed and resets it to 1.0x. Every change goes through
 * setTempo, which rewrites the label, passes the speed to the player and re-dims the buttons.
 */
package com.milador.musicplayalong;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.milador.musicplayalong.music.PlayController;

public class TempoDialog extends Dialog {


	private static final float MIN_TEMPO = 0.5f;
	private static final float MAX_TEMPO = 2.0f;
	/**
	 * Only the two-argument constructor sets this; onCreate and every button handler read it.
	 */
	private PlayController mPlayer;

	public TempoDialog(Context context, PlayController player) {
		super(context);
		mPlayer = player;
	}

	public TempoDialog(Context context) {
		super(context);
	}

	protected TempoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tempo_dialog);

		// The icon font goes on the up and down buttons only; the center button keeps plain text
		// such as "1.0x".
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
		TextView texView = (TextView)findViewById(R.id.down_button);
		texView.setTypeface(font);
		texView = (TextView)findViewById(R.id.up_button);
		texView.setTypeface(font);
		texView = (TextView)findViewById(R.id.center_button);
		texView.setText("" + mPlayer.getTempo() + "x");

		Button button = (Button)findViewById(R.id.down_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float tempo = mPlayer.getTempo();
				if (tempo > MIN_TEMPO) {
					tempo-=0.1f;
					// Rounding to one decimal removes float drift from the 0.1 step: 1.0 - 0.1
					// lands near 0.9, times 10 rounds to 9, and 9 / 10 gives 0.9, so the label
					// reads "0.9x".
					setTempo((float)Math.round(tempo * 10) / 10);
				}
			}
		});
		mDown = button;

		button = (Button)findViewById(R.id.up_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float tempo = mPlayer.getTempo();
				if (tempo < MAX_TEMPO) {
					tempo+=0.1f;
					setTempo((float)Math.round(tempo * 10) / 10);
				}
			}
		});
		mUp = button;

		button = (Button)findViewById(R.id.center_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float tempo = mPlayer.getTempo();
				// Skips setTempo when the speed is already 1.0, so the player is not told again.
				if (1.0f != tempo) {
					setTempo(1.0f);
				}
			}
		});

		updateButtonAlpha();
	}

	private void setTempo(float tempo) {
		TextView centerText = (TextView)findViewById(R.id.center_button);
		centerText.setText("" + tempo + "x");
		mPlayer.setTempo(tempo);
		updateButtonAlpha();
	}

	/**
	 * Assigned in onCreate before its first updateButtonAlpha call, which needs both.
	 */
	private Button mUp;
	private Button mDown;

	/**
	 * Fades a button to 0.2 alpha once its limit is reached (up at 2.0 or more, down at 0.5 or
	 * less) and keeps both fully opaque in between.
	 */
	private void updateButtonAlpha() {
		float tempo = mPlayer.getTempo();
		if (tempo >= MAX_TEMPO) {
			mUp.setAlpha(0.2f);
			mDown.setAlpha(1.0f);
		} else if (tempo <= MIN_TEMPO) {
			mUp.setAlpha(1.0f);
			mDown.setAlpha(0.2f);
		} else {
			mUp.setAlpha(1.0f);
			mDown.setAlpha(1.0f);
		}

	}

}
