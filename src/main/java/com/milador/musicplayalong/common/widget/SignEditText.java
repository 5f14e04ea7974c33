/*
 * Wraps an inflated text field with an error line, an error icon and, for password input, a
 * show/hide toggle. Checking is delegated to a TextValidateListener, which returns an error string
 * that is empty when the text is valid. A gate in TextChangedWatcher keeps errors hidden until a
 * first entry is finished. Before that, typing is only checked silently; the gate opens on the
 * first valid text, when focus leaves, or on a Done or Next action. Once it is open, every change
 * runs validateText, which updates the error text, isValid, the listener and the views.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SignEditText extends LinearLayout implements View.OnClickListener {
    private EditText editText;
    private ImageView errorIcon;
    private TextView errorText;
    private View editArea;
    private ImageView editIcon;
    private boolean hidePassword;
    private boolean isPassowrd;

    private TextChangedWatcher textWatcher = new TextChangedWatcher();
    private TextValidateListener validateListener;
    /**
     * Set only by validateText, so it stays false until the first full validation runs.
     */
    private boolean isValid;

    public SignEditText(Context context) {
        super(context);
        init(context, null);
    }

    public SignEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SignEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setHint(String content){
        this.editText.setHint(content);
    }

    public boolean isValid(){
        return isValid;
    }

    public String getEditableText(){
        return editText.getEditableText().toString();
    }

    /**
     * setText already fires afterTextChanged. Opening the gate afterwards forces a full
     * validation, so an invalid value set here shows its error at once.
     */
    public void setEditableText(String content){
        editText.setText(content);
        textWatcher.isTextReady = true;
        validateText();
    }

    public void setTextValidateListener(TextValidateListener validateListener) {
        this.validateListener = validateListener;
    }

    /**
     * Requires a listener to be set. The listener is called with the current text and then told
     * the result; an empty or null error string counts as valid.
     */
    public void validateText(){
        String errorString = validateListener.onValidate(this, editText.getEditableText().toString());
        errorText.setText(errorString);
        isValid = TextUtils.isEmpty(errorString);
        validateListener.onValidateChanged(this, isValid);
        updateViews();
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.sign_edit_text, this, true);
        editText = (EditText) findViewById(R.id.edit_text);
        errorIcon = (ImageView) findViewById(R.id.error_icon);
        errorText = (TextView) findViewById(R.id.error_text);
        editArea = findViewById(R.id.edit_area);
        editIcon = (ImageView) findViewById(R.id.edit_icon);
        // Reads the standard hint and inputType attributes: index 0 is the hint and index 1 the
        // input type, which defaults to plain text when absent.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        editText.setHint(typedArray.getString(0));
        editText.setInputType(typedArray.getInt(1, InputType.TYPE_CLASS_TEXT));
        // Only the 0x80 variation bit is tested: textPassword (0x81) sets it, plain text (0x01)
        // does not.
        isPassowrd = (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
        if(isPassowrd) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            hidePassword = true;
        }
        else hidePassword = false;

        editIcon.setOnClickListener(this);
        // One watcher object handles focus, text and editor events, so all three share the
        // isTextReady gate.
        editText.setOnFocusChangeListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(textWatcher);
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if(v.getId() == R.id.edit_icon){
            if(isPassowrd) {
                hidePassword = !hidePassword;
                if(hidePassword)
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                else editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // Puts the cursor back at the end of the text after the transformation method
                // changes.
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

    /**
     * The error state follows the error text alone: non-empty text shows the error icon and the
     * error background. The toggle shows the eye-open image while the password is masked and the
     * eye-closed image while it is visible.
     */
    private void updateViews(){
        if(TextUtils.isEmpty(errorText.getText())){
            errorIcon.setVisibility(INVISIBLE);
            editArea.setBackgroundResource(R.drawable.bg_edit_g1);
        }else {
            errorIcon.setVisibility(VISIBLE);
            editArea.setBackgroundResource(R.drawable.bg_edit_e2);
        }

        if(isPassowrd) {
            editIcon.setVisibility(VISIBLE);
            if (hidePassword)
                editIcon.setImageResource(R.drawable.ic_login_password_eyeopen);
            else editIcon.setImageResource(R.drawable.ic_login_password_eyeclose);
        } else editIcon.setVisibility(GONE);
    }

    public class TextChangedWatcher implements TextWatcher, TextView.OnEditorActionListener, OnFocusChangeListener{
        protected boolean isTextReady;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(isTextReady) validateText();
            else {
                // Before the gate opens, the result is checked but not shown; the first valid text
                // opens the gate.
                String errorString = validateListener.onValidate(SignEditText.this, editText.getEditableText().toString());
                if(TextUtils.isEmpty(errorString)) {
                    isTextReady = true;
                    validateText();
                }
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Once the gate is open, the action is left to the default handling. The first Done or
            // Next is consumed here and opens the gate.
            if(isTextReady) return false;
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                isTextReady = true;
                validateText();
                return true;
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus opens the gate once; later focus changes do nothing.
            if(isTextReady)return;
            if(!hasFocus) {
                isTextReady = true;
                validateText();
            }
        }
    }

    /**
     * onValidate must return an empty or null string for valid text. onValidateChanged is called
     * after every full validation, even when the result has not changed.
     */
    public interface TextValidateListener{
        String onValidate(SignEditText signEditText, String newText);
        void onValidateChanged(SignEditText signEditText, boolean valid);
    }
}
