/*
 * Static view helpers that toggle password masking on an EditText while keeping the cursor at the
 * end, inflate a toolbar title view, and build a FontAwesome icon button. getHighlightKeyword
 * returns a Spannable in which each case-insensitive match of a keyword is bold and black, over
 * the rest of the text drawn in the given color at 70% of its alpha. Each method works only on its
 * arguments and keeps no shared state.
 */
package com.milador.musicplayalong.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.widget.FontAwesomeIconView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
	private ViewUtils() {
	}

	/**
	 * The text length is read before the transformation changes, and the selection is put back at
	 * the end afterwards. A null EditText is ignored, and hidePasswordText below follows the same
	 * steps.
	 */
	public final static void showPasswordText(EditText editText) {
		if (editText != null) {
			int position = editText.getText().length();
			editText.setTransformationMethod(null);
			editText.setSelection(position);
		}
	}

	public final static void hidePasswordText(EditText editText) {
		if (editText != null) {
			int position = editText.getText().length();
			editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			editText.setSelection(position);
		}
	}

	/**
	 * The view is inflated with a null parent, so layout params from the XML root take effect only
	 * when the caller adds the view to a parent.
	 */
	public final static TextView getToolBarTitleView(Context context,
			String title) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView titleView = (TextView) inflater.inflate(
				R.layout.gartetor_actionbar_titile_view, null, false);
		titleView.setText(title);
		return titleView;
	}

	/**
	 * icon goes to setText(int), so it must be a string resource id holding the glyph text.
	 */
	public final static FontAwesomeIconView getToolBarTextIconButton(
			Context context,
			int icon) {

		FontAwesomeIconView iconView = new FontAwesomeIconView(context);
		iconView.setText(icon);
		iconView.setClickable(true);
		iconView.setBackgroundResource(R.drawable.bg_btn_states_toolbar);
		return iconView;
	}

	public static final Spannable getHighlightKeyword(String text,
			String target, int color) {
		// Empty text or a target that is blank after trimming returns the text without any
		// styling.
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(target.trim())) {
			return new SpannableString(text);
		}
		Spannable spannable = new SpannableString(text);
		// RGB is kept and alpha is scaled by 0.7 with rounding; for example, alpha 100 becomes 70.
		float alpha = 0.7f;
		int alphaColor = Color.argb(Math.round(Color.alpha(color) * alpha),
				Color.red(color), Color.green(color), Color.blue(color));
		ForegroundColorSpan span = new ForegroundColorSpan(alphaColor);
		spannable.setSpan(span, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		Pattern highlight = Pattern.compile(Pattern.quote(target.trim()),
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = highlight.matcher(text);
		// The match spans are added after the whole-text span, so within each match black is drawn
		// over the faded color.
		while (matcher.find()) {
			spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			spannable.setSpan(
					new ForegroundColorSpan(Color.BLACK),
					matcher.start(), matcher.end(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return spannable;
	}
}
