/*
 * Shows a small, untitled, full-width panel under the player's top bar where the user picks a
 * color and a stroke width for either the pen or the marker, as chosen by the isMarker flag given
 * at construction. onCreate builds one radio button per color and one labeled button per stroke
 * width from the lists the NoteController supplies, and preselects the controller's current
 * values. Each choice is written straight back to the controller. The width buttons are then
 * redrawn from the controller so their inner discs show the current color. A touch outside the
 * panel dismisses it.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Every read and write goes through controller, so the dialog keeps no copy of the chosen color or
 * width. Throughout, isMarker selects the marker getters and setters in place of the pen ones.
 */
class NotePenColorPaletteDialogV2 extends Dialog
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private NoteController controller;
    private boolean isMarker;

    NotePenColorPaletteDialogV2(Context context, NoteController controller, boolean isMarker) {
        super(context);
        this.controller = controller;
        this.isMarker = isMarker;
    }

    boolean isMarker() {
        return isMarker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because the window rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_pen_color_palette_dialog);

        Window window = getWindow();
        if (window != null) {
            // NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
            // WATCH_OUTSIDE_TOUCH makes those touches also arrive here as ACTION_OUTSIDE, which
            // onTouchEvent uses to dismiss the panel.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The panel is pinned to the top and stretched across the width, then pushed down by
            // the top bar height so it sits just below that bar.
            layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
            layoutParams.y = getContext().getResources().getDimensionPixelSize(R.dimen.aja_player_top_bar_height);
            window.setAttributes(layoutParams);
            // Without clearing the dim flag and setting a transparent background, the player
            // behind would be darkened and framed by the default dialog background.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        RadioGroup penColorGroup = (RadioGroup) findViewById(R.id.pen_color_group);
        int checkedId = 0;
        // Colors come from the marker list or the pen list. The color equal to the controller's
        // current one is remembered for preselection.
        int[] colors = isMarker ? controller.getMarkerColorList() : controller.getPenColorList();
        for (int color : colors) {
            RadioButton colorButton = getColorButton(getContext(), color);
            // The color is kept as an Integer tag so onCheckedChanged can read it back from the
            // checked button.
            colorButton.setTag(color);
            // The button is added before its id is read, because RadioGroup assigns a generated id
            // to a child that has none when the child is added. checkedId stays 0 if no color
            // matches.
            penColorGroup.addView(colorButton);
            if (color == (isMarker ? controller.getMarkerColor() : controller.getPenColor())) {
                checkedId = colorButton.getId();
            }
        }
        // The listener is attached after the initial check so that preselecting the current color
        // does not call back into the controller.
        penColorGroup.check(checkedId);
        penColorGroup.setOnCheckedChangeListener(this);

        LinearLayout penStrokeWidthsGroup = (LinearLayout) findViewById(R.id.pen_stroke_width_group);
        // Labels count from 1 and are zero-padded to two digits, so the third width is labeled
        // "03".
        int chIndex = 1;
        int[] strokeWidthList = controller.getStrokeWidthList();
        for (int width : strokeWidthList) {
            View strokeWidthButton = getStrokeWidthButton(getContext(), width, String.format("%02d", chIndex));
            // The width is the tag that onClick, updateViews and updateStrokeWidthButtonColor use
            // to find a button and read its width.
            strokeWidthButton.setTag(width);
            penStrokeWidthsGroup.addView(strokeWidthButton);
            strokeWidthButton.setOnClickListener(this);
            // Only a button whose width equals the controller's current width starts selected. The
            // others keep the default state.
            if (width == (isMarker ? controller.getMarkerStrokeWidth() : controller.getPenStrokeWidth())) {
                strokeWidthButton.setSelected(true);
            }

            chIndex += 1;
        }

        if (isMarker) {
            View contentView = findViewById(R.id.content_view);
            contentView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Called after a width click. It sets the selected state of each width button by comparing the
     * button's tag with the controller's current width, so the clicked width gains the selected
     * ring and the others lose it. It then refreshes the disc color.
     */
    private void updateViews() {
        LinearLayout penStrokeWidthsGroup = (LinearLayout) findViewById(R.id.pen_stroke_width_group);
        int[] strokeWidthList = controller.getStrokeWidthList();
        for (int width : strokeWidthList) {
            penStrokeWidthsGroup.findViewWithTag(width).setSelected(width == (isMarker ? controller.getMarkerStrokeWidth() : controller.getPenStrokeWidth()));
        }

        updateStrokeWidthButtonColor();
    }

    /**
     * Recolors the inner disc of every width button to the controller's current color. The
     * StateListDrawable built in getStrokeWidthButton is the top compound drawable, at index 1.
     * Its constant state exposes both the selected and the default LayerDrawable. Both are updated
     * because only one is shown at a time, and the other must already match when the state flips.
     */
    private void updateStrokeWidthButtonColor() {
        LinearLayout penStrokeWidthsGroup = (LinearLayout) findViewById(R.id.pen_stroke_width_group);
        int[] strokeWidthList = controller.getStrokeWidthList();
        for (int width : strokeWidthList) {
            TextView strokeButton = (TextView) penStrokeWidthsGroup.findViewWithTag(width);
            StateListDrawable textViewDrawable = (StateListDrawable) strokeButton.getCompoundDrawables()[1];
            DrawableContainer.DrawableContainerState textViewDrawableState = (DrawableContainer.DrawableContainerState) textViewDrawable.getConstantState();
            Drawable[] children = textViewDrawableState.getChildren();
            int len = textViewDrawableState.getChildCount();
            // Walks the children from last to first. The order does not matter, since every child
            // gets the same color.
            for (; len > 0; len--) {
                LayerDrawable layerDrawable = (LayerDrawable) children[len - 1];
                //layerDrawable from xml set layer_id item_selector and item.
                //get the item layer and change its inside circle color
                Drawable itemDrawable = layerDrawable.findDrawableByLayerId(R.id.item);
                GradientDrawable gradientDrawable = (GradientDrawable) itemDrawable;
                // Only the fill color changes. The white stroke that sizes the visible disc stays
                // as it was set when the button was built.
                gradientDrawable.setColor(isMarker ? controller.getMarkerColor() : controller.getPenColor());
            }
        }
    }

    /**
     * Builds a width button whose top drawable switches between two copies of ic_stroke_width. In
     * the selected copy the outer item_selector ring has a t2-colored stroke; in the default copy
     * that ring is transparent. The inner disc is set up the same way in both copies, so the ring
     * is the only visible difference between the states.
     */
    private View getStrokeWidthButton(Context context, int width, String name) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.pen_stroke_width_radio_button, null);
        textView.setText(name);
        StateListDrawable stateListDrawable = new StateListDrawable();
        LayerDrawable layerDrawableSelected = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_stroke_width);
        Drawable itemSelectorDrawableSelected = layerDrawableSelected.findDrawableByLayerId(R.id.item_selector);
        GradientDrawable gradientDrawableSelector = (GradientDrawable) itemSelectorDrawableSelected;
        // mutate gives this drawable its own state, so the stroke and color set here do not carry
        // into other drawables loaded from the same resource, such as the other buttons.
        gradientDrawableSelector.mutate();
        gradientDrawableSelector.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), ContextCompat.getColor(context, R.color.t2));

        Drawable itemDrawableSelected = layerDrawableSelected.findDrawableByLayerId(R.id.item);
        GradientDrawable gradientDrawable = (GradientDrawable) itemDrawableSelected;
        gradientDrawable.mutate();
        gradientDrawable.setColor(isMarker ? controller.getMarkerColor() : controller.getPenColor());
        // A white stroke of (intrinsic width minus width) / 2 on each side leaves a colored centre
        // about width pixels across. For a 40 px disc and a width of 10, the stroke is 15 px,
        // leaving 10 px of color.
        gradientDrawable.setStroke((gradientDrawable.getIntrinsicWidth() - width) / 2, Color.WHITE);
        // The selected state is added first because a StateListDrawable uses the first entry whose
        // states match, and the empty state list added last matches anything.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, layerDrawableSelected);

        // A second, separate instance is loaded so the default state can differ from the selected
        // one without sharing changes.
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_stroke_width);
        Drawable itemSelectorDrawable = layerDrawable.findDrawableByLayerId(R.id.item_selector);
        GradientDrawable gradientDrawable2 = (GradientDrawable) itemSelectorDrawable;
        gradientDrawable2.mutate();
        gradientDrawable2.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);

        Drawable itemDrawable = layerDrawable.findDrawableByLayerId(R.id.item);
        GradientDrawable gradientDrawable3 = (GradientDrawable) itemDrawable;
        gradientDrawable3.mutate();
        gradientDrawable3.setColor(isMarker ? controller.getMarkerColor() : controller.getPenColor());
        gradientDrawable3.setStroke((gradientDrawable3.getIntrinsicWidth() - width) / 2, Color.WHITE);

        stateListDrawable.addState(new int[]{}, layerDrawable);
        // The drawable goes in the top compound drawable slot, which is the slot
        // updateStrokeWidthButtonColor reads back.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        return textView;
    }

    /**
     * Builds a color swatch radio button. The empty StateListDrawable set as the button drawable
     * removes the standard radio circle, so the background alone shows the swatch. The background
     * has a filled color_item in both states, plus a color_selector ring stroked in the same color
     * when checked and transparent otherwise.
     */
    private RadioButton getColorButton(Context context, int color) {
        RadioButton colorButton = new RadioButton(context);
        colorButton.setButtonDrawable(new StateListDrawable());

        StateListDrawable stateListDrawable = new StateListDrawable();
        LayerDrawable layerDrawableSelected = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_color);
        Drawable itemSelectorDrawableSelected = layerDrawableSelected.findDrawableByLayerId(R.id.color_selector);
        GradientDrawable gradientDrawableSelector = (GradientDrawable) itemSelectorDrawableSelected;
        gradientDrawableSelector.mutate();
        gradientDrawableSelector.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), color);

        Drawable itemDrawableSelected = layerDrawableSelected.findDrawableByLayerId(R.id.color_item);
        GradientDrawable gradientDrawable = (GradientDrawable) itemDrawableSelected;
        gradientDrawable.mutate();
        gradientDrawable.setColor(color);
        // As with the width buttons, the checked entry must come before the catch-all empty entry
        // added below.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawableSelected);

        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_color);
        Drawable itemSelectorDrawable = layerDrawable.findDrawableByLayerId(R.id.color_selector);
        GradientDrawable gradientDrawable2 = (GradientDrawable) itemSelectorDrawable;
        gradientDrawable2.mutate();
        gradientDrawable2.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);

        Drawable itemDrawable = layerDrawable.findDrawableByLayerId(R.id.color_item);
        GradientDrawable gradientDrawable3 = (GradientDrawable) itemDrawable;
        gradientDrawable3.mutate();
        gradientDrawable3.setColor(color);
        stateListDrawable.addState(new int[]{}, layerDrawable);

        colorButton.setBackground(stateListDrawable);
        return colorButton;
    }

    /**
     * Reads the color from the newly checked button's tag and stores it as the marker or pen
     * color. It then recolors the width discs so they preview the new color.
     */
    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        VdsAgent.onCheckedChanged(this, radioGroup, id);
        if (radioGroup.getId() == R.id.pen_color_group) {
            if (isMarker) {
                controller.setMarkerColor((Integer) radioGroup.findViewById(id).getTag());
            } else {
                controller.setPenColor((Integer) radioGroup.findViewById(id).getTag());
            }
        }
        updateStrokeWidthButtonColor();
    }

    /**
     * Every width button shares this listener. The clicked view's Integer tag is the width stored
     * in the controller, and updateViews then moves the selection and refreshes the colors.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (isMarker) {
            controller.setMarkerStrokeWidth((Integer) v.getTag());
        } else {
            controller.setPenStrokeWidth((Integer) v.getTag());
        }
        updateViews();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // ACTION_OUTSIDE is delivered because of the WATCH_OUTSIDE_TOUCH flag set in onCreate. The
        // event is still passed to the superclass afterwards.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            this.dismiss();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
