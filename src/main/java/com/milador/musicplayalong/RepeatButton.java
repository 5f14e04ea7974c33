/*
 * An image button that steps through repeat modes on each click and reports the new mode. A click
 * advances mState through OFF, ON and SINGLE, or only OFF and ON while single mode is disabled,
 * then notifies the listener. setState only changes the state and background drawable without
 * notifying, so changes made in code stay silent.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class RepeatButton extends ImageButton {
	
	public static enum RepeatEnum{
		OFF,
		ON,
		SINGLE
	}
	
	public interface RepeatListener {
		public void onOff();
		public void onOn();
		public void onSingle();
	}
	
	private RepeatEnum mState; 
	private RepeatListener mRepeatListener;
	/**
	 * False by default, so a new button toggles only between OFF and ON until enableSingle(true)
	 * is called.
	 */
	private boolean mSingleEnabled;
	
	public RepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With single enabled, ON (ordinal 1) gives (1+1)%3 = 2, which is SINGLE; with
				// single disabled it gives (1+1)%2 = 0, which is OFF. From SINGLE with single
				// since disabled, (2+1)%2 = 1 gives ON.
				int index = (mState.ordinal() + 1) % RepeatEnum.values().length;
				if (!mSingleEnabled) {
					index = (mState.ordinal() + 1) % 2;
				}
				setState(RepeatEnum.values()[index]);
				notifyRepeatListener();
			}
		});
		// Set in the constructor so mState is never null when the first click arrives.
		setState(RepeatEnum.OFF);
	}
	
	public void enableSingle(boolean enable) {
		mSingleEnabled = enable;
	}
	
	public boolean isOn() {
		return mState == RepeatEnum.ON;
	}
	
	private void notifyRepeatListener() {
		if (mRepeatListener != null) {
			switch (mState) {
			case OFF:
				mRepeatListener.onOff();
				break;
			case ON:
				mRepeatListener.onOn();
				break;
			case SINGLE:
				mRepeatListener.onSingle();
				break;

			default:
				break;
			}
			
		}
	}
	
	private void updateBackground() {
		switch (mState) {
		case OFF:
			setBackgroundResource(R.drawable.btn_player_titlebar_repeat_0);
			break;
		case ON:
			setBackgroundResource(R.drawable.btn_player_titlebar_repeat_1);
			break;
		case SINGLE:
			setBackgroundResource(R.drawable.btn_player_tittlebar_singlerepeat_1);
			break;

		default:
			break;
		}
	}

	public RepeatEnum getState() {
		return mState;
	}

	public void setState(RepeatEnum state) {
		// A null state is ignored and the current state and background stay as they were.
		if (state != null) {
			this.mState = state;
			updateBackground();
		}
	}

	public RepeatListener getRepeatListener() {
		return mRepeatListener;
	}

	public void setRepeatListener(RepeatListener repeatListener) {
		this.mRepeatListener = repeatListener;
	}

}
