/*
 * Dialog that lets the user pick the player's transpose from five offsets: -3, -2, 0, 3 and 5. Two
 * static maps share these keys: one gives the image shown beside the message, and the other gives
 * the radio button id. onCreate reads the player's current transpose to set both, then listens for
 * changes. A new choice is mapped back to its offset, written to the player, and closes the
 * dialog.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransposeDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {
	private static final Map<Integer, Integer> mTransposeToImage = new HashMap<Integer, Integer>(){
		{
			put(-3, R.drawable.img_accidental_notation_a);
			put(-2, R.drawable.img_accidental_notation_bb);
			put(0, R.drawable.img_accidental_notation_c);
			put(3, R.drawable.img_accidental_notation_eb);
			put(5, R.drawable.img_accidental_notation_f);
		}
	};
	private static final Map<Integer, Integer> mTransposeToId = new HashMap<Integer, Integer>(){
		{
			put(-3, R.id.a_button);
			put(-2, R.id.bb_button);
			put(0, R.id.c_button);
			put(3, R.id.eb_button);
			put(5, R.id.f_button);
		}
	};
	private PlayController mPlayer;
	
	private TextView mMessage;
	private RadioGroup mButtonGroup;
	
	/**
	 * onCreate reads mPlayer, which only this constructor sets.
	 */
	public TransposeDialog(Context context, PlayController player) {
		super(context);
		mPlayer = player;
	}
	
	public TransposeDialog(Context context) {
		super(context);
	}

	protected TransposeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transpose_dialog);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));

		mMessage = (TextView) findViewById(R.id.dialog_message);
		// Puts the image on the right of the text, and the zeros leave the other sides empty;
		// transpose -2, for example, shows img_accidental_notation_bb.
		mMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, mTransposeToImage.get(mPlayer.getTranspose()), 0);
		
		mButtonGroup = (RadioGroup) findViewById(R.id.button_group);
		mButtonGroup.check(mTransposeToId.get(mPlayer.getTranspose()));
		// The listener is attached after the initial check, so preselecting the current button
		// does not call setTranspose or dismiss the dialog.
		mButtonGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	@Instrumented
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		VdsAgent.onCheckedChanged(this, group, checkedId);
		switch (group.getId()) {
		case R.id.button_group:
			// Reverse lookup by id: checking eb_button finds key 3 and sets transpose 3, and the
			// inner break ends only the loop.
			Iterator<Map.Entry<Integer, Integer>> iterator = mTransposeToId.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				if (entry.getValue() == checkedId) {
					mPlayer.setTranspose(entry.getKey());
					dismiss();
					break;
				}
			}
			break;
		default:
			break;
		}
	}
}
