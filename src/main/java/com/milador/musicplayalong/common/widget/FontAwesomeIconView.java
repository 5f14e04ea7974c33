/*
 * Sets up a TextView as one centred icon glyph: 14 dp padding on every side, 20 sp text, the Font
 * Awesome typeface and the toolbar icon color states.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.milador.musicplayalong.R;

/**
 * A one-glyph button drawn with the Font Awesome font (the R.string.font_icon_* glyphs).
 */
public class FontAwesomeIconView extends TextView {

    private static final String FONT_TYPE_AWESOME_FILE = "fontawesome-webfont.ttf";
    /**
     * Shared by every instance, so the font file is read from assets only once per process.
     */
    private static Typeface sTypeface;

    public FontAwesomeIconView(Context context) {
        super(context);
        init();
    }

    public FontAwesomeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine();
        setGravity(Gravity.CENTER);
        // 14 dp converted to pixels, for example 42 px at density 3.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(),
                    FONT_TYPE_AWESOME_FILE);
        }
        setTypeface(sTypeface);
        // A color state list, so the glyph's color follows the view's pressed, enabled and similar
        // states.
        setTextColor(getResources().getColorStateList(R.color.toolbar_icon_states));
    }
}
