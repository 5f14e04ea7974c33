/*
 * A bottom-docked, undimmed, transparent dialog that lists one MixerLinearLayout row per track of
 * the PlayController's MusicInfo. onCreate inflates the rows and sets each up with its index and
 * the shared controller. updateViews afterwards asks each row to redraw from the controller, so it
 * only works once onCreate has filled the container.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class MixerPanelDialog extends Dialog implements View.OnClickListener {

	private PlayController player;

	public MixerPanelDialog(Context context, PlayController player) {
		super(context);
		this.player = player;
	}

	public void updateViews() {
		LinearLayout container = (LinearLayout) findViewById(R.id.mixer_panel_container);
		// Every child is cast to MixerLinearLayout, so the container must hold only mixer rows.
		for (int i = 0; i < container.getChildCount(); i++) {
			MixerLinearLayout mixerLayout = (MixerLinearLayout) container.getChildAt(i);
			mixerLayout.updateViews();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mixer_panel);

		// Change the background as transparent
		Window window = getWindow();
		// Removing the dim flag and using a fully transparent background leaves the player behind
		// the panel visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(0x00000000));

		// set the gravity of the dialog window as bottom aligned, filling the width
		WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) window.getAttributes();
		wlp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
		// With bottom gravity, y lifts the window up by the bottom bar's height so the panel sits
		// above that bar.
		wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.aja_player_bottom_bar_height);
		window.setAttributes(wlp);

		MusicInfo musicInfo = player.getMusicInfo();
		LinearLayout container = (LinearLayout) findViewById(R.id.mixer_panel_container);
		for (int i = 0; i < musicInfo.getMusic().size(); i++) {

			// Inflated with no parent, so the root's XML layout params are dropped and addView
			// supplies full width and wrap-content height.
			MixerLinearLayout mixerLayout = (MixerLinearLayout) getLayoutInflater().inflate(R.layout.mixer, null);
			mixerLayout.setup(musicInfo, i, player);
			container.addView(mixerLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}

}
