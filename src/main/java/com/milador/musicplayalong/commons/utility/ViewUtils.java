/*
 * Static helpers for text views: they load a typeface from the app assets and switch an EditText
 * between shown and masked password text, keeping the cursor at the end.
 */
package com.milador.musicplayalong.commons.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtils {

	private ViewUtils() {
	}

	public final static void setupTextViewFontType(TextView tv, String fontType) {
		if (tv != null) {
			Context ctx = tv.getContext();
			// fontType is an asset path, and the typeface is loaded again from assets on each
			// call.
			Typeface tf = Typeface.createFromAsset(ctx.getAssets(), fontType);
			tv.setTypeface(tf);
		}
	}

	public final static void showPasswordText(EditText editor) {
		if (editor != null) {
			// The length is read before the change so that setSelection puts the cursor back at
			// the end of the text.
			int length = editor.getText().length();
			editor.setTransformationMethod(null);
			editor.setSelection(length);
		}

		return;
	}

	public final static void hidePasswordText(EditText editor) {
		if (editor != null) {
			// Same steps as showPasswordText, but with the password mask applied.
			int length = editor.getText().length();
			editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
			editor.setSelection(length);
		}

		return;
	}
}
