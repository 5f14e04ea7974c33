/*
 * A non-modal palette dialog, pinned below the player's top bar, where the user picks a color and
 * a stroke width for either the note pen or the marker. The constructor loads the color list and,
 * once per process, the shared stroke-width list. onCreate builds one radio button per color and
 * one tappable label per width, preselecting the entries equal to NotePanelDialog's static values.
 * Picking a new color or any width writes both current choices back into those statics, pushes
 * them to the SheetViewPagerAdapter and dismisses; a touch outside the window also dismisses.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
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

public class NotePenColorPaletteDialog
        extends Dialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Static so the resource array is read once and shared by every instance of the dialog; it is
     * never recycled.
     */
    private static TypedArray sPenStrokeWidthList;
    private RadioGroup mColorGroup;
    private LinearLayout mStrokeWidthGroup;
    private int mPenColorList[];
    private SheetViewPagerAdapter mSheetPagerAdapter;
    /**
     * Chooses which pair of NotePanelDialog statics is read and written. In marker mode the
     * adapter gets a color mapped through getMarkerColorByPenColor, and the content padding is
     * removed.
     */
    private boolean mIsMarker;

    public NotePenColorPaletteDialog(Context context, SheetViewPagerAdapter sheetPagerAdapter, boolean isMarker) {
        super(context);
        mSheetPagerAdapter = sheetPagerAdapter;
        mIsMarker = isMarker;

        mPenColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        // Lazily filled using the resources of whichever context first builds a dialog.
        if (sPenStrokeWidthList == null) {
            sPenStrokeWidthList = context.getResources().obtainTypedArray(R.array.note_pen_stroke_width_list);
        }
    }

    public boolean isMarker() {
        return mIsMarker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.note_pen_color_palette_dialog);

        Window window = getWindow();
        // NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
        // WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE to onTouchEvent, which dismisses.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
        // Offsets the top-anchored, full-width window by the top bar's height so the palette sits
        // directly under it.
        wlp.y = getContext().getResources().getDimensionPixelSize(R.dimen.aja_player_top_bar_height);

        window.setAttributes(wlp);
        // With no dimming and a transparent window background, only the inflated layout is visible
        // over the sheet.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        int index = 0;
        mColorGroup = (RadioGroup) findViewById(R.id.pen_color_group);

        for (int color : mPenColorList) {
            RadioButton colorButton = getColorButton(getContext(), color);
            colorButton.setTag(color);
            // CompoundButton toggles before calling this listener, so the button is always checked
            // here. Re-tapping the already chosen color fires no checked-change event, and this
            // still closes the dialog.
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Instrumented
                @Override
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    RadioButton button = (RadioButton)view;
                    if (button.isChecked( )) {
                        dismiss();
                    }
                }
            });
            mColorGroup.addView(colorButton);
            // RadioGroup gives the child a generated id when it is added, which is why getId is
            // read only after addView.
            if (color == (mIsMarker ? NotePanelDialog.sMarkerColor : NotePanelDialog.sPenColor)) {
                index = colorButton.getId();
            }
        }

        mColorGroup.check(index);
        // The listener is attached after the preselecting check() call, so that call neither
        // writes the statics back nor dismisses the dialog.
        mColorGroup.setOnCheckedChangeListener(this);

        mStrokeWidthGroup = (LinearLayout) findViewById(R.id.pen_stroke_width_group);

        View view;
        String text;
        // Labels are two-digit and 1-based, for example index 0 gives "01" and index 9 gives "10".
        for (int i = 0 ; i < sPenStrokeWidthList.length() ; i++) {
            // An entry that is not a dimension yields width 0.
            int width = sPenStrokeWidthList.getDimensionPixelSize(i, 0);
            text = String.format("%02d", i + 1);
            view = getStrokeWidthButton(getContext(), width, text);
            // The tag carries the pixel width that onClick and getSelectedStrokeWidth read back.
            view.setTag(width);
            mStrokeWidthGroup.addView(view);
            view.setOnClickListener(this);
            // Only the entry equal to the current width is marked selected, which switches its
            // state-list drawable to the ringed variant.
            if (width == (mIsMarker?NotePanelDialog.sMarkerStrokeWidth:NotePanelDialog.sPenStrokeWidth)) {
                view.setSelected(true);
            }
        }

        if (mIsMarker) {
            findViewById(R.id.content_view).setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Returns a label with a top drawable whose colored dot shows the width in the current pen or
     * marker color. A separate outer ring is visible only when the view is selected.
     */
    private View getStrokeWidthButton(Context context, int strokeWidth, String text) {

        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.pen_stroke_width_radio_button, null);
        view.setText(text);

        StateListDrawable drawableList = new StateListDrawable();
        LayerDrawable selectedDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.ic_stroke_width);
        GradientDrawable item = (GradientDrawable)selectedDrawable.findDrawableByLayerId(R.id.item_selector);
        // mutate() keeps these edits from leaking into other drawables loaded from the same
        // resource.
        item.mutate();
        item.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), ContextCompat.getColor(context, R.color.t2));
        item = (GradientDrawable)selectedDrawable.findDrawableByLayerId(R.id.item);
        item.mutate();
        item.setColor(mIsMarker ? NotePanelDialog.sMarkerColor : NotePanelDialog.sPenColor);
        int intrinsicWidth = item.getIntrinsicWidth();
        // A white ring of width (intrinsic − stroke) / 2 leaves a colored center about strokeWidth
        // across. For example, intrinsic 40 and stroke 10 give a 15 px ring and a 10 px dot.
        item.setStroke((intrinsicWidth - strokeWidth) / 2, Color.WHITE);
        drawableList.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);


        LayerDrawable unselectedDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.ic_stroke_width);
        GradientDrawable unselectedItem = (GradientDrawable)unselectedDrawable.findDrawableByLayerId(R.id.item_selector);
        unselectedItem.mutate();
        // The unselected copy uses the same ring width but makes it transparent, so both states
        // keep the same size.
        unselectedItem.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);
        unselectedItem = (GradientDrawable)unselectedDrawable.findDrawableByLayerId(R.id.item);
        unselectedItem.mutate();
        unselectedItem.setColor(mIsMarker ? NotePanelDialog.sMarkerColor : NotePanelDialog.sPenColor);
        intrinsicWidth = unselectedItem.getIntrinsicWidth();
        unselectedItem.setStroke((intrinsicWidth - strokeWidth) / 2, Color.WHITE);

        // An empty state set matches any state. StateListDrawable uses the first match, so this
        // fallback must be added after the selected state.
        drawableList.addState(new int[0], unselectedDrawable);


        view.setCompoundDrawablesWithIntrinsicBounds(null, drawableList, null, null);

        return view;
    }

    private RadioButton getColorButton(Context context, int color) {
        RadioButton button = new RadioButton(context);
        button.setButtonDrawable(new StateListDrawable());// RadioButton 가 배경을 갖는 기능을 overriding하기 위해 default인 button drawable를 사용하지 않게 한다.

        StateListDrawable drawableList = new StateListDrawable();
        LayerDrawable selectedDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.ic_color);
        GradientDrawable itemSelector = (GradientDrawable)selectedDrawable.findDrawableByLayerId(R.id.color_selector);
        itemSelector.mutate();
        // The checked state gets an outer ring drawn in the button's own color.
        itemSelector.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), color);
        GradientDrawable item = (GradientDrawable)selectedDrawable.findDrawableByLayerId(R.id.color_item);
        item.mutate();
        item.setColor(color);
        drawableList.addState(new int[]{android.R.attr.state_checked}, selectedDrawable);


        LayerDrawable unselectedDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.ic_color);
        GradientDrawable unselectedItemSelector = (GradientDrawable)unselectedDrawable.findDrawableByLayerId(R.id.color_selector);
        unselectedItemSelector.mutate();
        unselectedItemSelector.setStroke(context.getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);
        GradientDrawable unselectedItem = (GradientDrawable)unselectedDrawable.findDrawableByLayerId(R.id.color_item);
        unselectedItem.mutate();
        unselectedItem.setColor(color);

        // Added last as the catch-all for the unchecked state, for the same first-match reason.
        drawableList.addState(new int[0], unselectedDrawable);

        button.setBackground(drawableList);

        return button;
    }

    /**
     * Returns the tag of the first selected width label, or 0 if none is selected.
     */
    private int getSelectedStrokeWidth() {
        int width = 0;
        TextView child;
        for (int i = 0 ; i < mStrokeWidthGroup.getChildCount() ; i++) {
            child = (TextView)mStrokeWidthGroup.getChildAt(i);
            if (child.isSelected()) {
                child.setSelected(true);
                width = (int) child.getTag();
                break;
            }
        }

        return width;
    }

    @Instrumented
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Forwards the event to VdsAgent before handling it.
        VdsAgent.onCheckedChanged(this, group, checkedId);
        switch (group.getId()) {
            // Only the color group is handled; any other group id does nothing.
            case R.id.pen_color_group :
                    if (mIsMarker) {
                        // The tag holds the color int set in onCreate. The static keeps the
                        // palette color itself, so the next dialog can preselect it.
                        NotePanelDialog.sMarkerColor = (int) group.findViewById(checkedId).getTag();
                        NotePanelDialog.sMarkerStrokeWidth = getSelectedStrokeWidth();
                        // The adapter receives the mapped marker color, while the static above
                        // stays the unmapped palette entry.
                        mSheetPagerAdapter.setNotePenColor(NotePanelDialog.getMarkerColorByPenColor(NotePanelDialog.sMarkerColor));
                        mSheetPagerAdapter.setNotePenStrokeWidth(NotePanelDialog.sMarkerStrokeWidth);
                    } else {
                        NotePanelDialog.sPenColor = (int) group.findViewById(checkedId).getTag();
                        NotePanelDialog.sPenStrokeWidth = getSelectedStrokeWidth();
                        mSheetPagerAdapter.setNotePenColor(NotePanelDialog.sPenColor);
                        mSheetPagerAdapter.setNotePenStrokeWidth(NotePanelDialog.sPenStrokeWidth);
                    }
                // Dismisses whichever branch ran.
                dismiss();
                break;
        }

    }

    /**
     * Called only by the width labels; the color comes from the currently checked radio button.
     */
    @Instrumented
    @Override
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (mIsMarker) {
            // The tapped label's tag is the pixel width stored in onCreate.
            NotePanelDialog.sMarkerStrokeWidth = (int) view.getTag();
            NotePanelDialog.sMarkerColor = (int)mColorGroup.findViewById(mColorGroup.getCheckedRadioButtonId()).getTag();
            mSheetPagerAdapter.setNotePenColor(NotePanelDialog.getMarkerColorByPenColor(NotePanelDialog.sMarkerColor));
            mSheetPagerAdapter.setNotePenStrokeWidth(NotePanelDialog.sMarkerStrokeWidth);
        } else {
            NotePanelDialog.sPenStrokeWidth = (int) view.getTag();
            NotePanelDialog.sPenColor = (int)mColorGroup.findViewById(mColorGroup.getCheckedRadioButtonId()).getTag();
            mSheetPagerAdapter.setNotePenColor(NotePanelDialog.sPenColor);
            mSheetPagerAdapter.setNotePenStrokeWidth(NotePanelDialog.sPenStrokeWidth);
        }
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            // This event arrives only because WATCH_OUTSIDE_TOUCH was set in onCreate.
            case MotionEvent.ACTION_OUTSIDE:
                dismiss();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
