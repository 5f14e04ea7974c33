/*
 * Email sign-in screen. The back button hides the soft keyboard before finishing. The sign-in
 * button reads the address and password fields. showError decides whether the error label is
 * visible, and updateViews applies it when the screen is created.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class EmailSignInActivity extends GartetorActivity implements View.OnClickListener {
    /**
     * Starts false, so the error label begins invisible.
     */
    private boolean showError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_sign_in_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        updateViews();
    }

    private void updateViews() {
        final View errorText = findViewById(R.id.error_text);
        // INVISIBLE rather than GONE keeps the label's space in the layout, so showing it does not
        // shift other views.
        errorText.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_back:
                closeIME();
                finish();
                break;
            case R.id.btn_sign_in:
                signIn();
                break;
            default:
                break;
        }
    }

    private void signIn() {
        final EditText editMail = (EditText) findViewById(R.id.edit_mail);
        // The address is trimmed, but the password is read as entered, so any spaces around it
        // stay part of it.
        final String mail = editMail.getEditableText().toString().trim();

        final EditText editPassword = (EditText) findViewById(R.id.edit_password);
        final String password = editPassword.getEditableText().toString();
    }

    private void onSignIn(GartetorUser user) {
        // Hands the user to the shared sign-in routine, then closes this screen.
        GartetorUtils.onSignIn(this, user);
        finish();
    }

    private void closeIME() {
        // The keyboard is dismissed through the email field's window token. The null checks skip
        // this when the service or the view is unavailable.
        final InputMethodManager imm = (InputMethodManager) getSystemService(GartetorActivity.INPUT_METHOD_SERVICE);
        final View focus = findViewById(R.id.edit_mail);
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
