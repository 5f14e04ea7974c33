/*
 * Shows a full-screen, transparent overlay where the current play mode sits on a center button and
 * the other modes fan out around it in a half circle. When the dialog starts and again when window
 * focus changes, updateViews reads the mode list and current mode from the PlayController, labels
 * the center text and places one item view per other mode. Tapping an item sets that mode number
 * on the player and closes the dialog; tapping the center button only closes it. The mode numbers
 * in setModeTextView, updateViews and onClick must stay aligned, because each uses its own switch
 * over the same integers.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ModePanelDialog extends Dialog implements View.OnClickListener {

	private PlayController player;

    /**
     * Center button; its width is the unit from which updateViews derives the orbit radius.
     */
    private View playModeButton;
    private TextView modeText;

	/**
	 * Maps mode numbers 0 to 6 to an icon drawn above the text and a label; modes 1 and 5 share
	 * the practice icon, and any other number leaves the view as it was.
	 */
	public static void setModeTextView(TextView modeText, PlayController player) {
		Resources res = modeText.getResources();
		switch (player.getPlayingMode()) {
			case 0:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_listen_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_listen));
				break;
			case 1:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_practice_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_practice));
				break;
			case 2:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_hands_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_hands));
				break;
			case 3:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_lefthand_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_left_hand));
				break;
			case 4:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_righthand_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_right_hand));
				break;
			case 5:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_practice_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_solo));
				break;
			case 6:
				modeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sheet_tool_both_hands_mode, 0, 0);
				modeText.setText(res.getString(R.string.player_mode_both_hands));
				break;
		}
	}

    public ModePanelDialog(Context context, PlayController aPlayer) {
        super(context);
        player = aPlayer;
    }

	/**
	 * Places each mode other than the current one on an arc and makes it visible, using the
	 * measured sizes of the item area, the center button and each item.
	 */
	public void updateViews() {
        setModeTextView(modeText, player);

        List<Integer> modeList = player.getPlayingModeList();
        // compute orbit rotate angle
        View itemArea = findViewById(R.id.item_area);
        // The center is the bottom middle of the item area, so the negated angles in getPosition
        // put items above it.
        PointF center = new PointF(itemArea.getWidth() / 2.0f, itemArea.getHeight());
        // With 4 modes and a 90 px button this gives 90 + 1 * (90 / 3) = 120 px; the division is
        // integer, and each extra mode widens the orbit by a third of the button width.
        float radius = playModeButton.getWidth() + (modeList.size() - 3) * (playModeButton.getWidth() / 3);
        // The division is integer before the float is stored: 4 modes give 360 / 6 = 60 degrees,
        // which fits the 3 shown items into 180 degrees.
        float itemAngle = 360 / ((modeList.size() - 1) * 2);

		int index = 0;
        for (int mode : modeList) {
            // The current mode gets no slot, and because index is not advanced here the remaining
            // items fill consecutive slots.
            if (mode == player.getPlayingMode())
                continue;
            View view = null;
            switch (mode) {
                case 0:
                    view = findViewById(R.id.item_mode_listen);
                    break;
                case 1:
                    view = findViewById(R.id.item_mode_practice);
                    break;
                case 2:
                    view = findViewById(R.id.item_mode_hands);
                    break;
                case 3:
                    view = findViewById(R.id.item_mode_left_hand);
                    break;
                case 4:
                    view = findViewById(R.id.item_mode_right_hand);
                    break;
                case 5:
                    view = findViewById(R.id.item_mode_solo);
                    break;
            }
            if (view != null) {
                // set view pos
                PointF position = getPosition(center, radius, index * itemAngle + itemAngle / 2.0f);
                view.setVisibility(View.VISIBLE);
                // Subtracting half the view size centers the item on the computed point rather
                // than putting its top-left corner there.
                view.setX(position.x - view.getWidth() / 2.0f);
                view.setY(position.y - view.getHeight() / 2.0f);
            }
			// index also advances when no view matched, such as for mode 6, which has no item
			// here, so that mode's slot stays empty.
			index++;
        }
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mode_panel);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The window is stretched over the whole screen with no dimming and a clear background, so
        // only the button and the orbit items are visible.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        playModeButton = findViewById(R.id.player_mode_button);
        playModeButton.setOnClickListener(this);
        modeText = (TextView) findViewById(R.id.player_mode_text);

        findViewById(R.id.item_mode_listen).setOnClickListener(this);
        findViewById(R.id.item_mode_practice).setOnClickListener(this);
        findViewById(R.id.item_mode_hands).setOnClickListener(this);
        findViewById(R.id.item_mode_left_hand).setOnClickListener(this);
        findViewById(R.id.item_mode_right_hand).setOnClickListener(this);
        findViewById(R.id.item_mode_solo).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
		// Before the first layout pass getWidth() returns 0, so positions computed here can
		// collapse onto the center.
		updateViews();
    }
	
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		// Running updateViews again once the window has focus repeats the placement with measured
		// sizes.
		updateViews();
    }

	@Override
	@Instrumented
	public void onClick(View view) {
        // Reports the click to VdsAgent before it is handled.
        VdsAgent.onClick(this, view);
        int id = view.getId();
        // Item ids map to the same mode numbers that setModeTextView uses; every branch closes the
        // dialog, and only item branches change the mode.
        switch (id) {
            case R.id.item_mode_listen:
                player.setPlayingMode(0);
                dismiss();
                break;
            case R.id.item_mode_practice:
                player.setPlayingMode(1);
                dismiss();
                break;
            case R.id.item_mode_hands:
                player.setPlayingMode(2);
                dismiss();
                break;
            case R.id.item_mode_left_hand:
                player.setPlayingMode(3);
                dismiss();
                break;
            case R.id.item_mode_right_hand:
                player.setPlayingMode(4);
                dismiss();
                break;
            case R.id.item_mode_solo:
                player.setPlayingMode(5);
                dismiss();
                break;
            case R.id.player_mode_button:
                dismiss();
                break;
		}
	}

    /**
     * The angle is negated because screen y grows downward: at 30 degrees and radius 120, x = cx +
     * 103.9 and y = cy - 60, which is above and to the right of the center.
     */
    private PointF getPosition(PointF center, float radius, float angle) {
        PointF p = new PointF(
                (float) (center.x + radius * Math.cos(Math.toRadians(-angle))),
                (float) (center.y + radius * Math.sin(Math.toRadians(-angle))));
        return p;
    }
}
