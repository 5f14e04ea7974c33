/*
 * Shows one centred line in the Font Awesome typeface loaded from the app's assets, with 20sp
 * text, equal padding and state-dependent colour and background resources, so glyph characters
 * appear as icons.
 */
package com.milador.musicplayalong.commons.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.milador.musicplayalong.R;

/**
 * Font Awesome Icon
 */
public class FontAwesomeIconView extends TextView {
	
	private static final String FONT_TYPE_AWESOME_FILE = "fontawesome-webfont.ttf";

	public FontAwesomeIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FontAwesomeIconView(Context context){
		super(context);
		init();
	}
	
	private void init(){
		setSingleLine();
		setFreezesText(true);
		setMaxLines(1);
		setGravity(Gravity.CENTER);
		// Converts 14dp to pixels for the current screen density before applying it as padding.
		final int paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, getResources().getDisplayMetrics() );
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f );
		setPadding( paddingSize, paddingSize, paddingSize, paddingSize );
		
		// The typeface is loaded from assets again for every view that is constructed.
		final Typeface tf = Typeface.createFromAsset(getContext().getAssets(), FONT_TYPE_AWESOME_FILE);
		setTypeface(tf);
		
		setTextColor( getResources().getColorStateList(R.color.font_awesome_icon_states) );
		setBackgroundResource( R.drawable.bg_states_font_awesome_icon );
	}

}
