/*
 * A dialog that shows ten color swatches below the title bar and records which color the user
 * picks. The constructor stores the current color, and onCreate finds the buttons, registers the
 * dialog as their click listener and activates the swatch whose drawable color equals it. A click
 * activates only the tapped swatch, reads its ColorDrawable color into the selection and
 * dismisses. getSelectedColor still returns the initial color if the dialog closes without a pick.
 */
package com.milador.musicplayalong.music;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.milador.musicplayalong.R;

public class NotePenColorPaletteDialog extends Dialog implements OnClickListener {
	/**
	 * Filled in onCreate; onClick and setActiveBySelectedColor iterate every slot, so all ten
	 * views must be found.
	 */
	private ImageButton[] mImageButtonList = new ImageButton[10];
	private int mSelectedColor;

	public NotePenColorPaletteDialog(Context context, int selectedColor) {
		super(context);
		mSelectedColor = selectedColor;
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// A touch reported outside the window closes the dialog and leaves the selection
		// unchanged.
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
		// Each swatch's drawable must be a ColorDrawable, or this cast fails.
		mSelectedColor = ((ColorDrawable)(((ImageButton) v).getDrawable())).getColor();
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_pen_color_palette_dialog);

		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		// Clearing the dim flag leaves the screen behind undimmed, and the y offset places the
		// dialog just under the title bar.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		window.setAttributes(wlp);

		mImageButtonList[0] = (ImageButton)findViewById(R.id.note_color_0);
		mImageButtonList[1] = (ImageButton)findViewById(R.id.note_color_1);
		mImageButtonList[2] = (ImageButton)findViewById(R.id.note_color_2);
		mImageButtonList[3] = (ImageButton)findViewById(R.id.note_color_3);
		mImageButtonList[4] = (ImageButton)findViewById(R.id.note_color_4);
		mImageButtonList[5] = (ImageButton)findViewById(R.id.note_color_5);
		mImageButtonList[6] = (ImageButton)findViewById(R.id.note_color_6);
		mImageButtonList[7] = (ImageButton)findViewById(R.id.note_color_7);
		mImageButtonList[8] = (ImageButton)findViewById(R.id.note_color_8);
		mImageButtonList[9] = (ImageButton)findViewById(R.id.note_color_9);

		for(ImageButton button : mImageButtonList) {
			button.setOnClickListener(this);
		}

		setActiveBySelectedColor();
	}

	private void setActiveBySelectedColor() {
		for(ImageButton button : mImageButtonList) {
			// Exact ARGB int comparison; if no swatch matches the given color, none is activated.
			if(((ColorDrawable)(button.getDrawable())).getColor() == mSelectedColor) {
				button.setActivated(true);
			} else {
				button.setActivated(false);
			}
		}
	}
}
