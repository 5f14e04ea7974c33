/*
 * A form field built from an inflated layout with an EditText, an error line and an icon; it shows
 * whatever error message a TextValidateListener returns. Error display is held back until the
 * inner TextChangedWatcher sets isTextReady, and the public setters also set or reset that flag.
 * setErrorText is the single path for error changes: it sets isValid, notifies the listener and
 * calls updateViews. Password fields get an icon that toggles masking.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GartetorSignMenuEditText extends RelativeLayout implements View.OnClickListener {
    /**
     * Registered in init as the EditText's text, focus and editor-action listener, so it must
     * exist before init runs.
     */
    private TextChangedWatcher textWatcher = new TextChangedWatcher();
    private EditText editText;
    private TextView errorText;
    private View errorArea;
    private View editArea;
    private ImageView editIcon;
    private boolean hidePassword;
    private boolean isPassword;
    private boolean isValid;
    /**
     * Integer.MAX_VALUE by default, so length never makes the field ready until a smaller value is
     * set.
     */
    private int textReadyLength = Integer.MAX_VALUE;
    private TextValidateListener validateListener;

    public GartetorSignMenuEditText(Context context) {
        super(context);
        init(context, null);
    }

    public GartetorSignMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GartetorSignMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setTextReadyLength(int value) {
        textReadyLength = value;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public boolean isValid() {
        return isValid;
    }

    public String getEditableText() {
        return editText.getEditableText().toString();
    }

    public void setEditableText(String text) {
        // The watcher reacts to setText before the flag is raised, so the explicit validateText
        // call afterwards guarantees the new text's result is displayed.
        editText.setText(text);
        textWatcher.isTextReady = true;
        validateText();
    }

    public void resetEditableText() {
        // The watcher fires during setText in its previous state. Resetting the flag afterwards
        // and clearing the error leaves a fresh field with no message and isValid true.
        editText.setText(null);
        textWatcher.isTextReady = false;
        setErrorText(null);
    }

    public void setTextValidateListener(TextValidateListener listener) {
        validateListener = listener;
    }

    public void validateText() {
        if (validateListener == null) {
            return;
        }

        // The listener's return value becomes the error text directly; null or an empty string
        // means the text passes.
        setErrorText(validateListener.onValidate(this, editText.getEditableText().toString()));
    }

    public void setErrorText(String errorMsg) {
        errorText.setText(errorMsg);
        // Validity is derived only from whether a message is shown, and onValidateChanged fires on
        // each call, changed or not.
        isValid = TextUtils.isEmpty(errorMsg);
        if (validateListener != null) {
            validateListener.onValidateChanged(this, isValid);
        }

        updateViews();
    }

    private void init(Context context, AttributeSet attrs) {
        int layoutId;
        String hint;

        // With no attrs, the defaults apply: the sign_edit_text layout and a null hint.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SignEditText, 0, 0);

        try {
            // A replacement layout must contain all five ids looked up below.
            layoutId = ta.getResourceId(R.styleable.SignEditText_signEditLayout, R.layout.sign_edit_text);
            hint = ta.getString(R.styleable.SignEditText_android_hint);
        } finally {
            ta.recycle();
        }

        // Inflated into this widget itself, so the five lookups below find the layout's own views.
        LayoutInflater.from(context).inflate(layoutId, GartetorSignMenuEditText.this, true);

        errorArea = findViewById(R.id.error_area);
        editArea = findViewById(R.id.edit_area);
        editText = (EditText) findViewById(R.id.edit_text);
        errorText = (TextView) findViewById(R.id.error_text);
        editIcon = (ImageView) findViewById(R.id.edit_icon);

        editText.setHint(hint);

        int[] set = {
                android.R.attr.inputType
        };
        // Index 0 of this one-attribute array is android:inputType, with TYPE_CLASS_TEXT when it
        // is absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, set);
        int inputType = a.getInt(0, EditorInfo.TYPE_CLASS_TEXT);
        editText.setInputType(inputType);

        // Tests only the 0x80 bit of the input type. textPassword (0x81) gives 0x80 and counts as
        // a password, while plain text (0x01) gives 0 and does not.
        isPassword = (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;

        // A password field starts masked, and hidePassword records that for the icon.
        if (isPassword) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            hidePassword = true;
        } else {
            hidePassword = false;
        }

        editIcon.setOnClickListener(this);
        editText.setOnFocusChangeListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(textWatcher);

        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is passed to the GrowingIO VdsAgent first.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.edit_icon) {
            if (isPassword) {
                // Toggles between PasswordTransformationMethod (masked) and
                // HideReturnsTransformationMethod (visible).
                hidePassword = !hidePassword;

                if (hidePassword) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // keep the cursor at the end after switching the transformation
                editText.setSelection(editText.getText().length());
            }

            updateViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        updateViews();
    }

    private void updateViews() {
        if (TextUtils.isEmpty(errorText.getText())) {
            // GONE takes the error line out of layout, so the widget is shorter while there is no
            // error and grows when one appears.
            errorArea.setVisibility(View.GONE);
            editArea.setSelected(false);
        } else {
            errorArea.setVisibility(View.VISIBLE);
            editArea.setSelected(true);
        }

        if (isPassword) {
            editIcon.setVisibility(View.VISIBLE);
            // Selected while the text is masked.
            editIcon.setSelected(hidePassword);
        } else {
            editIcon.setVisibility(View.GONE);
        }
    }

    /**
     * onValidate returns a message for invalid text, or null or empty when it passes.
     * onValidateChanged reports each resulting validity.
     */
    public interface TextValidateListener {
        void onValidateChanged(GartetorSignMenuEditText view, boolean isValid);

        String onValidate(GartetorSignMenuEditText view, String text);
    }

    /**
     * Holds isTextReady, which is false until the user has typed enough, produced a passing value,
     * pressed Next/Done or left the field.
     */
    public class TextChangedWatcher implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener {
        protected boolean isTextReady;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (validateListener == null) {
                return;
            }

            // Example: after setTextReadyLength(4), the fourth character sets the flag, and from
            // then on every edit calls validateText.
            if (!isTextReady && editText.getEditableText().toString().length() >= textReadyLength) {
                isTextReady = true;
            }

            if (isTextReady) {
                validateText();
            } else {
                // While the field is not ready, a failing result is thrown away without being
                // shown. A pass makes the field ready, and validateText repeats the check to
                // display and report it.
                if (TextUtils.isEmpty(validateListener.onValidate(GartetorSignMenuEditText.this, editText.getEditableText().toString()))) {
                    isTextReady = true;
                    validateText();
                }
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // After the field is ready, false lets the editor perform its normal Next or Done
            // action.
            if (isTextReady) {
                return false;
            }

            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    isTextReady = true;
                    validateText();
                    // Consuming the action means the first Next or Done press only triggers
                    // validation. The next press falls through to the default behaviour.
                    return true;
            }

            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (isTextReady) {
                return;
            }

            // Losing focus makes the field ready, so a value that never passed now shows its
            // error.
            if (!hasFocus) {
                isTextReady = true;
                validateText();
            }
        }
    }
}
