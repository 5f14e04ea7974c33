/*
 * Lets the user change the music player's display settings and opens the MIDI device screen. Two
 * toggles, a cursor colour group and a sheet background group are built in onCreate. updateViews
 * reads the stored values from SharedPrefManager and checks the matching controls. onClick and
 * onCheckedChanged write each change back to SharedPrefManager and then call notifyUpdate, so
 * other screens listening for the local broadcast can reload. Background buttons appear only as
 * their images finish loading, so updateViews runs again after each one to select the stored
 * background.
 */
package com.milador.musicplayalong.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

/**
 * Also serves as the click listener for the setting rows and the checked-change listener for both
 * radio groups, and tells them apart by view id.
 */
public class PlayerBackgroundsActivity extends MiladorActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ToggleButton autoFlipToggle;
    private ToggleButton displayCursorToggle;
    private RadioGroup colorGroup;
    private RadioGroup backgroundGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.player_actionbar_title), true, null);
        setContentView(R.layout.settings_player_background);

        findViewById(R.id.item_auto_flip).setOnClickListener(this);
        findViewById(R.id.item_display_cursor).setOnClickListener(this);
        findViewById(R.id.item_midi_device).setOnClickListener(this);
        autoFlipToggle = (ToggleButton) findViewById(R.id.auto_flip_toggle);
        displayCursorToggle = (ToggleButton) findViewById(R.id.display_cursor_toggle);
        colorGroup = (RadioGroup) findViewById(R.id.cursor_color_group);
        // Each colour in the array becomes one radio button, tagged with its int value. Later code
        // compares that tag with the stored cursor colour and saves it when the button is chosen.
        int[] colors = getResources().getIntArray(R.array.cursor_color_list);
        for (int color : colors) {
            RadioButton button = getColorButton(color);
            button.setTag(color);
            colorGroup.addView(button);
        }
        // The listener is attached before updateViews runs. Checking the stored colour there
        // therefore also fires onCheckedChanged, which writes the same value back and broadcasts
        // an update.
        colorGroup.setOnCheckedChangeListener(this);

        backgroundGroup = (RadioGroup) findViewById(R.id.sheet_background_group);
        // Each entry is an image URI handed to the image loader. The matching button is added from
        // the load callback, not from this loop.
        String[] images = getResources().getStringArray(R.array.sheet_background_list);
        for (String image : images) {
            addBackgroundButton(image);
        }
        backgroundGroup.setOnCheckedChangeListener(this);

        updateViews();
    }

    /**
     * Syncs every control with SharedPrefManager. Each radio group is scanned for the child whose
     * tag equals the stored value, and that child's id is checked. Any number of children is
     * handled, including none yet.
     */
    private void updateViews() {
        SharedPrefManager pref = SharedPrefManager.shared();
        autoFlipToggle.setChecked(pref.isPlayerAutoFlip());
        displayCursorToggle.setChecked(pref.isDisplayPlayerCursor());
        int color = pref.getPlayerCursorColor();
        for (int i = 0; i < colorGroup.getChildCount(); i++) {
            View view = colorGroup.getChildAt(i);

            if (view instanceof RadioButton) {
                RadioButton button = (RadioButton) view;
                // The tag is cast to Integer and unboxed before the compare, so each child of
                // colorGroup must carry an Integer tag, as set in onCreate.
                if (color == (Integer) button.getTag()) {
                    // The buttons are created in code with no id. Android's RadioGroup gives each
                    // child without one a generated id when it is added, and check() relies on
                    // that id.
                    colorGroup.check(button.getId());
                }
            }
        }

        String image = pref.getPlayerBackground();
        for (int i = 0; i < backgroundGroup.getChildCount(); i++) {
            View view = backgroundGroup.getChildAt(i);

            if (view instanceof RadioButton) {
                RadioButton button = (RadioButton) view;
                // Compares by string equality with the URI stored as the button's tag in
                // addBackgroundButton.
                if (image.equals(button.getTag())) {
                    backgroundGroup.check(button.getId());
                }
            }
        }
    }

    /**
     * Loads bgImage with ImageLoaderManager. On success it builds a radio button whose checked and
     * unchecked looks are both made from the loaded bitmap. A failed load takes the listener's
     * default path and adds no button for that image.
     */
    private void addBackgroundButton(final String bgImage) {
        ImageLoaderManager.getInstance(this).loadImage(bgImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Context context = PlayerBackgroundsActivity.this;
                StateListDrawable drawable = new StateListDrawable();

                // Each state needs its own LayerDrawable, so that the stroke of the checked look
                // and the stroke of the unchecked look can differ.
                LayerDrawable layer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_background);
                GradientDrawable grad = (GradientDrawable) layer.findDrawableByLayerId(R.id.background_selector);
                // mutate() gives this GradientDrawable its own state. Without it, setStroke could
                // change other drawables loaded from the same ic_background resource.
                grad.mutate();
                grad.setStroke(getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width),
                        ContextCompat.getColor(context, R.color.t2));
                int size = getResources().getDimensionPixelSize(R.dimen.aja_color_button_size);
                // Takes the top-left size-by-size square of the loaded image. The image must be at
                // least size pixels in each direction, or createBitmap throws.
                Bitmap cropped = Bitmap.createBitmap(loadedImage, 0, 0, size, size);
                Bitmap croppedRound = BitmapUtils.getCroppedBitmap(cropped);
                layer.setDrawableByLayerId(R.id.background_item, new BitmapDrawable(getResources(), croppedRound));
                // A StateListDrawable uses the first state that matches. The checked state must
                // therefore be added before the empty state set, which matches everything.
                drawable.addState(new int[]{android.R.attr.state_checked}, layer);

                LayerDrawable layer2 = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_background);
                GradientDrawable grad2 = (GradientDrawable) layer2.findDrawableByLayerId(R.id.background_selector);
                grad2.mutate();
                // Same layers as the checked look, but with a transparent stroke, so only the
                // selected background shows a visible ring.
                grad2.setStroke(getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);
                int size2 = getResources().getDimensionPixelSize(R.dimen.aja_color_button_size);
                Bitmap cropped2 = Bitmap.createBitmap(loadedImage, 0, 0, size2, size2);
                Bitmap croppedRound2 = BitmapUtils.getCroppedBitmap(cropped2);
                layer2.setDrawableByLayerId(R.id.background_item, new BitmapDrawable(getResources(), croppedRound2));
                drawable.addState(new int[]{}, layer2);
                RadioButton newButton = new RadioButton(PlayerBackgroundsActivity.this);
                newButton.setBackground(drawable);
                newButton.setTag(bgImage);
                backgroundGroup.addView(newButton);

                // The stored background may be the button just added, so the selection is
                // re-applied after each load.
                updateViews();
            }
        });
    }

    /**
     * Builds a colour swatch button. Both states fill the color_item layer with the colour. Only
     * the checked state draws the color_selector stroke in that colour; the unchecked state draws
     * it transparent.
     */
    private RadioButton getColorButton(int color) {
        // Load colored button
        RadioButton button = new RadioButton(this);
        StateListDrawable drawable = new StateListDrawable();

        LayerDrawable layer = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ic_color);
        GradientDrawable grad = (GradientDrawable) layer.findDrawableByLayerId(R.id.color_selector);
        grad.mutate();
        grad.setStroke(getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), color);
        GradientDrawable grad2 = (GradientDrawable) layer.findDrawableByLayerId(R.id.color_item);
        grad2.mutate();
        grad2.setColor(color);
        drawable.addState(new int[]{android.R.attr.state_checked}, layer);

        LayerDrawable layer2 = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ic_color);
        GradientDrawable grad3 = (GradientDrawable) layer2.findDrawableByLayerId(R.id.color_selector);
        grad3.mutate();
        grad3.setStroke(getResources().getDimensionPixelSize(R.dimen.aja_color_button_stroke_width), Color.TRANSPARENT);
        GradientDrawable grad4 = (GradientDrawable) layer2.findDrawableByLayerId(R.id.color_item);
        grad4.mutate();
        grad4.setColor(color);
        drawable.addState(new int[]{}, layer2);

        button.setBackground(drawable);
        return button;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before handling it.
        VdsAgent.onClick(this, v);
        SharedPrefManager pref = SharedPrefManager.shared();
        switch (v.getId()) {
            case R.id.item_auto_flip:
                // The whole row acts as the switch. The toggle is flipped first, and its new state
                // is what gets saved.
                autoFlipToggle.toggle();
                pref.setPlayerAutoFlip(autoFlipToggle.isChecked());
                notifyUpdate();
                break;
            case R.id.item_display_cursor:
                displayCursorToggle.toggle();
                pref.setDisplayPlayerCursor(displayCursorToggle.isChecked());
                notifyUpdate();
                break;
            case R.id.item_midi_device:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, MidiDeviceActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        VdsAgent.onCheckedChanged(this, group, checkedId);
        SharedPrefManager pref = SharedPrefManager.shared();
        // Finds the checked button inside the group that fired the event and reads its tag: an
        // Integer colour for the cursor group, a URI string for the background group.
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        switch (group.getId()) {
            case R.id.cursor_color_group:
                pref.setPlayerCursorColor((int) button.getTag());
                notifyUpdate();
                break;
            case R.id.sheet_background_group:
                pref.setPlayerBackground((String) button.getTag());
                notifyUpdate();
                break;
        }
    }

    private void notifyUpdate() {
        // Sent through LocalBroadcastManager, so only receivers registered for this action in the
        // same process receive it.
        Intent intent = new Intent("ACTION_UPDATE_PLAYER_SETTINGS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking; each onResume is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
