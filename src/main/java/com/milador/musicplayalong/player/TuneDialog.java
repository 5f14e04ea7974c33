/*
 * Shows a single dialog for setting the tuning pitch between 440 and 443 and can start or stop a
 * reference tone through PlayTone. showDialog dismisses any earlier dialog, builds a new one and
 * stores it in the static INSTANCE, which the dismiss listener clears again. Each pitch change is
 * shown in the pitch label and passed at once to PlayerController.setTune. Turning the tone toggle
 * on starts a tone at the controller's current tune and closes the dialog.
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
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class TuneDialog extends Dialog {

	private static final int MIN_PITCH = 440;
		
	private static final int MAX_PITCH = 443;

	/**
	 * Holds the dialog last shown by showDialog until that dialog is dismissed.
	 */
	private static TuneDialog INSTANCE;

	private int pitch;
	
	private PlayerController playerController;
	
	private TuneDialog(Context context, PlayerController playerController) {
		super(context);
		// The pitch is read from the controller without clamping, so a tune outside 440..443 is
		// shown as is, and only the button that moves it toward the range has any effect.
		pitch = playerController.getTune();
		this.playerController = playerController;
	}

	static TuneDialog showDialog(Context context, PlayerController playerController) {
   		// Any dialog still open is closed first, so at most one instance is shown at a time.
   		if (INSTANCE != null) {
   			if (INSTANCE.isShowing()) {
   				INSTANCE.dismiss();
   			}
   			INSTANCE = null;
   		}
       	TuneDialog dialog = new TuneDialog(context, playerController);
       	dialog.setCanceledOnTouchOutside(true);
       	dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				INSTANCE = null;
			}
		});
       	if (context instanceof Activity && dialog.getWindow() != null) {
       		Activity a = (Activity) context;
       		dialog.setOwnerActivity(a);
       		// keep the activity's system UI visibility while the dialog is shown
       		dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
        	dialog.show();
       		dialog.getWindow().getDecorView().setSystemUiVisibility(a.getWindow().getDecorView().getSystemUiVisibility());
       		dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
       	} else {
       		dialog.show();
       	}
       	INSTANCE = dialog;
       	return INSTANCE;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tune_dialog);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(pitch));
		findViewById(R.id.pitch_down_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Example: at 441 a tap sets 440 and calls setTune(440); at 440 a tap does
				// nothing.
				if (pitch > MIN_PITCH)  {
					--pitch;
					((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(pitch));
					playerController.setTune(pitch);
				}
			}
		});
		findViewById(R.id.pitch_up_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if (pitch < MAX_PITCH) {
					++pitch;
					((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(pitch));
					playerController.setTune(pitch);
				}
			}
		});
		findViewById(R.id.pitch_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Resets to the controller's A4 reference, and calls setTune only when the value
				// actually changes.
				if (pitch != playerController.getA4Reference()) {
					pitch = playerController.getA4Reference();
					((TextView)findViewById(R.id.pitch_button)).setText(String.valueOf(pitch));
					playerController.setTune(pitch);
				}
			}
		});
		((ToggleButton)findViewById(R.id.play_sound_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				if (isChecked) {
					PlayTone.startPlayingTone(playerController.getTune());
					TuneDialog.this.dismiss();
				} else {
					PlayTone.stopPlayingTone();				
				}
			}
		});
		// A tone still playing from an earlier dialog is stopped whenever the dialog is created.
		if (PlayTone.isPlayingTone()) {
			PlayTone.stopPlayingTone();
		}
		
	}

}
