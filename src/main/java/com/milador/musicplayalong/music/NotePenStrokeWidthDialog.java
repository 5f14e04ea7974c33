/*
 * A dialog offering five stroke-width buttons below the title bar that records the chosen width
 * and unchecks a ToggleButton supplied by the caller. Each button's drawable resolves through
 * getCurrent to a GradientDrawable, and that shape's intrinsic width serves as the width value for
 * both matching and selection. onCreate activates the button that matches the initial width. A
 * click stores the tapped button's width, dismisses and unchecks the toggle, and onStop unchecks
 * it as well, so the toggle is cleared on every stop.
 */
package com.milador.musicplayalong.music;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.milador.musicplayalong.R;

public class NotePenStrokeWidthDialog extends Dialog implements OnClickListener {
	private ImageButton[] mImageButtonList = new ImageButton[5];
	private float mStrokeWidth;
	/**
	 * Held only to be unchecked when a width is picked and when the dialog stops.
	 */
	private ToggleButton mButton;

	public NotePenStrokeWidthDialog(Context context, ToggleButton button, float strokeWidth) {
		super(context);
		mButton = button;
		mStrokeWidth = strokeWidth;
	}

	public float getSelectedStrokeWidth() {
		return mStrokeWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_OUTSIDE) {
			dismiss();
		}

		return super.onTouchEvent(event);
	}

	public void onClick(View v) {
		for(ImageButton button : mImageButtonList) {
			button.setActivated(false);
		}

		v.setActivated(true);
		// getCurrent resolves state-dependent drawables to their active layer, which must be a
		// GradientDrawable for this cast.
		GradientDrawable strokeShape = ((GradientDrawable)(((ImageButton)v).getDrawable().getCurrent()));
		// The intrinsic width is an int pixel size stored as a float, for example 8 becomes 8.0f.
		mStrokeWidth = strokeShape.getIntrinsicWidth();
		dismiss();
		mButton.setChecked(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_pen_stroke_width_dialog);

		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		window.setAttributes(wlp);

		mImageButtonList[0] = (ImageButton)findViewById(R.id.note_stroke_width_0);
		mImageButtonList[1] = (ImageButton)findViewById(R.id.note_stroke_width_1);
		mImageButtonList[2] = (ImageButton)findViewById(R.id.note_stroke_width_2);
		mImageButtonList[3] = (ImageButton)findViewById(R.id.note_stroke_width_3);
		mImageButtonList[4] = (ImageButton)findViewById(R.id.note_stroke_width_4);

		for(ImageButton imageButton : mImageButtonList) {
			imageButton.setOnClickListener(this);
		}
		setActiveByStrokeWidth();
	}

	private void setActiveByStrokeWidth() {
		for(ImageButton imageButton : mImageButtonList) {
			GradientDrawable strokeShape = ((GradientDrawable)(imageButton.getDrawable().getCurrent()));
			// The int width is compared exactly with the float; a width that equals no shape's
			// intrinsic width activates no button.
			if(strokeShape.getIntrinsicWidth() == mStrokeWidth) {
				imageButton.setActivated(true);
			} else {
				imageButton.setActivated(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs when the dialog stops, so the toggle is cleared even when it closes by an outside
		// touch or back press without a pick.
		mButton.setChecked(false);
	}
}
