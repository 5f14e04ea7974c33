/*
 * Shows a small, non-modal popup just below the player's top bar that offers to clear every note
 * through the SheetViewPagerAdapter. Any click on a registered view, or any touch outside the
 * popup, closes it, so it stays up only until the next interaction.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class NoteEraserDialog extends Dialog implements
		View.OnClickListener {

	private SheetViewPagerAdapter mSheetPagerAdapter;
	
	public NoteEraserDialog(Context context, SheetViewPagerAdapter pagerAdapter) {
		super(context);
		mSheetPagerAdapter = pagerAdapter;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_eraser_dialog);
		Window window = getWindow();
		// NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.FILL_HORIZONTAL | Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Offsetting the window by the top bar height places the popup directly under the bar
		// instead of covering it.
		wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.aja_player_top_bar_height);
		window.setAttributes(wlp);

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.clear_all).setOnClickListener(this);
	}


	@Override
	@Instrumented
	public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Clearing all notes also switches the adapter out of eraser mode, so drawing resumes with
        // the pen afterwards.
        switch (view.getId()) {
        	case R.id.clear_all:
        		mSheetPagerAdapter.clearNote();
        		mSheetPagerAdapter.enableNoteEraserMode(false);
        		break;
        }
        
        // Runs for every handled click, so the popup closes whether or not the id matched.
        dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The outside touch closes the popup but is still passed on to the base handler.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}
}
