/*
 * Runs the password change screen: three masked password fields, each with an eye toggle, checks
 * on each field when it loses focus, and a save button that is enabled only while all three fields
 * are non-empty and the confirmation matches the new password. Saving hides the keyboard, sends
 * the user's token with the old and new passwords through AppModelManager.resetUserPassword, and
 * shows a progress dialog. The task listener then posts its work to the UI thread, which closes
 * that dialog and shows a toast (success also finishes the activity) or an API alert. onCreateView
 * must run before onViewCreated, because it assigns the views that onViewCreated wires up.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;

public class PasswordChangeFragment extends Fragment {

    /**
     * Visibility flags for the three fields; false means masked. PasswordVisableClickHandler flips
     * them and switches the icon and the editor's masking together, so the two stay in step.
     */
    private boolean old_pwd_visable = false;
    private boolean new_pwd_visable = false;
    private boolean confirm_pwd_visable = false;
    /**
     * Last enablement state computed by EditorWatcher from the three editors, recomputed after
     * every text change in any of them.
     */
    private boolean turnOnSave = false;

    /**
     * Toggle buttons whose text is an icon-font glyph; they stay null until onCreateView finds
     * them, which is why onViewCreated checks them.
     */
    private TextView pwdVisibleBtn1 = null;
    private TextView pwdVisibleBtn2 = null;
    private TextView pwdVisibleBtn3 = null;

    private EditText oldPwdEditor = null;
    private EditText newPwdEditor = null;
    private EditText confirmPwdEditor = null;

    private View saveBtn = null;

    /**
     * Each area/error pair is switched by the matching focus listener: the area's background swaps
     * between the normal and error drawable, and the error text swaps between VISIBLE and GONE.
     */
    private View mOldPasswordArea;
    private View mOldPasswordErrorText;

    private View mPasswordArea;
    private View mPasswordErrorText;

    private View mConfirmPasswordArea;
    private View mConfirmPasswordErrorText;

    /**
     * Non-null only while a save request's dialog may be on screen; set on save click and cleared
     * on the UI thread by whichever result path runs.
     */
    private ProgressDialog waittingProgress;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process death.
     */
    public PasswordChangeFragment() {
    }

    /**
     * Called after onCreateView has returned, so the fields are set here. One click handler serves
     * all three toggles and tells them apart by view id. One watcher serves all three editors,
     * because afterTextChanged rereads every editor and ignores which one changed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PasswordVisableClickHandler listener = new PasswordVisableClickHandler();

        if (pwdVisibleBtn1 != null) {
            pwdVisibleBtn1.setOnClickListener(listener);
        }

        if (pwdVisibleBtn2 != null) {
            pwdVisibleBtn2.setOnClickListener(listener);
        }

        if (pwdVisibleBtn3 != null) {
            pwdVisibleBtn3.setOnClickListener(listener);
        }

        EditorWatcher watcher = new EditorWatcher();

        if (oldPwdEditor != null) {
            oldPwdEditor.addTextChangedListener(watcher);
        }

        if (newPwdEditor != null) {
            newPwdEditor.addTextChangedListener(watcher);
        }

        if (confirmPwdEditor != null) {
            confirmPwdEditor.addTextChangedListener(watcher);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pwd_change, container, false);

        // The lock and toggle views use the bundled icon font, so their string resources render as
        // glyphs rather than letters.
        TextView lock1 = (TextView) view.findViewById(R.id.usr_pwdchange_lock1);
        ViewUtils.setupTextViewFontType(lock1, "fontawesome-webfont.ttf");

        pwdVisibleBtn1 = (TextView) view.findViewById(R.id.usr_pwdchange_visible1);
        ViewUtils.setupTextViewFontType(pwdVisibleBtn1, "fontawesome-webfont.ttf");

        TextView lock2 = (TextView) view.findViewById(R.id.usr_pwdchange_lock2);
        ViewUtils.setupTextViewFontType(lock2, "fontawesome-webfont.ttf");

        pwdVisibleBtn2 = (TextView) view.findViewById(R.id.usr_pwdchange_visible2);
        ViewUtils.setupTextViewFontType(pwdVisibleBtn2, "fontawesome-webfont.ttf");

        TextView lock3 = (TextView) view.findViewById(R.id.usr_pwdchange_lock3);
        ViewUtils.setupTextViewFontType(lock3, "fontawesome-webfont.ttf");

        pwdVisibleBtn3 = (TextView) view.findViewById(R.id.usr_pwdchange_visible3);
        ViewUtils.setupTextViewFontType(pwdVisibleBtn3, "fontawesome-webfont.ttf");

        oldPwdEditor = (EditText) view.findViewById(R.id.usr_old_pwd);
        newPwdEditor = (EditText) view.findViewById(R.id.usr_new_pwd);
        confirmPwdEditor = (EditText) view.findViewById(R.id.usr_confirm_pwd);

        saveBtn = (View) view.findViewById(R.id.usr_save_changed_pwd);
        // Receives the outcome of resetUserPassword. A null completed result is ignored; a
        // non-null one is handed to onChangedPassword.
        TaskResultListener<PackedData<String>> taskResultHandler =
                new TaskResultListener<PackedData<String>>() {

                    @Override
                    public void onCompleted(String action,
                                            PackedData<String> result) {
                        if (result != null) {
                            onChangedPassword(result);
                        }
                    }

                    @Override
                    public void onException(
                            MusicPlayAlongTask<PackedData<String>> task,
                            MusicPlayAlongManager manager, Throwable error) {
                        Log.d("PWDCHANGE", "onException error:" + error);
                        // The fragment may have been detached while the request ran; without an
                        // activity there is no UI thread to post to and no dialog to show.
                        if (getActivity() == null)
                            return;
                        // Only API exceptions carry an error code for the alert dialog. Any other
                        // error is logged and only closes the progress dialog.
                        final int code = error instanceof MusicPlayAlongAPIException
                                ? ((MusicPlayAlongAPIException) error).getErrorCode() : 0;
                        // Dialogs must be touched on the main thread, and nothing here fixes which
                        // thread the task reports on.
                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the reference afterwards leaves no stale dialog
                                        // for the success path or a later save to act on.
                                        if (waittingProgress != null) {
                                            if (waittingProgress.isShowing()) {
                                                waittingProgress.dismiss();
                                                waittingProgress.cancel();
                                            }
                                            waittingProgress = null;
                                        }
                                        if (error instanceof MusicPlayAlongAPIException) {
                                            Utils.showAPIAlertDialog(getActivity(), code);
                                        }
                                    }
                                });
                    }
                };
        // Starts the password reset with the current editor contents; the watcher enables this
        // button only when the form is complete.
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide Keyboard
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }

                // With no shared model or no signed-in user there is no token, so the click
                // returns before any request or progress dialog.
                AppModelManager modelMgr = AppModelManager.shared();
                if (modelMgr == null || modelMgr.getUserInformation() == null)
                    return;

                // Empty strings are the fallback if an editor is missing. The confirmation field
                // is not sent; its match with the new password is enforced only by the watcher
                // gating the button.
                String oPwd = "", pwd = "";

                if (oldPwdEditor != null) {
                    oPwd = oldPwdEditor.getText().toString();
                }
                if (newPwdEditor != null) {
                    pwd = newPwdEditor.getText().toString();
                }
                modelMgr.resetUserPassword(modelMgr.getUserInformation()
                        .getTokenId(), oPwd, pwd, taskResultHandler);

                // The dialog appears after the request starts; the result handlers dismiss it and
                // clear this field.
                waittingProgress = AppUtils.showProgressDialog(getActivity(), R.layout.progressbar,
                        null);
            }
        });

        mOldPasswordArea = view.findViewById(R.id.old_password_area);
        mOldPasswordErrorText = view.findViewById(R.id.old_password_error_text);

        mPasswordArea = view.findViewById(R.id.password_area);
        mPasswordErrorText = view.findViewById(R.id.password_error_text);

        mConfirmPasswordArea = view.findViewById(R.id.confirm_password_area);
        mConfirmPasswordErrorText = view.findViewById(R.id.confirm_password_error_text);

        // Checks the field only when it loses focus. An invalid old password gets the error
        // background and message; regaining focus clears both, so the error is not shown while
        // typing.
        oldPwdEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String password = oldPwdEditor.getText().toString();

                if (!oldPwdEditor.hasFocus() && !Utils.isValidPassword(password)) {
                    mOldPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
                    mOldPasswordErrorText.setVisibility(View.VISIBLE);
                } else {
                    mOldPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
                    mOldPasswordErrorText.setVisibility(View.GONE);
                }
            }
        });

        // Same blur-time check as the old password, using the same Utils.isValidPassword rule.
        newPwdEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String password = newPwdEditor.getText().toString();

                if (!newPwdEditor.hasFocus()
                        && !Utils.isValidPassword(password)) {
                    mPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
                    mPasswordErrorText.setVisibility(View.VISIBLE);
                } else {
                    mPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
                    mPasswordErrorText.setVisibility(View.GONE);
                }
            }
        });

        // Checks equality with the new password text rather than password rules. For example, new
        // "abc123" and confirm "abc12" shows the error when focus leaves the confirm field.
        confirmPwdEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String password = newPwdEditor.getText().toString();
                String confirmPassword = confirmPwdEditor.getText().toString();

                if (!confirmPwdEditor.hasFocus()
                        && !confirmPassword.equals(password)) {
                    mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
                    mConfirmPasswordErrorText.setVisibility(View.VISIBLE);
                } else {
                    mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
                    mConfirmPasswordErrorText.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    /**
     * Handles a non-null completed result. It closes the progress dialog and reports success or
     * the server status to the user on the UI thread.
     */
    private void onChangedPassword(PackedData<String> result) {
        if (getActivity() != null) {
            // The activity is captured before posting so the toasts still have a context.
            // getActivity is checked again before finishing, since the fragment may detach before
            // the runnable runs.
            final Activity activity = getActivity();
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The reference is cleared only when the dialog is showing; a dialog that
                    // already closed keeps its reference here.
                    if (waittingProgress != null
                            && waittingProgress.isShowing()) {
                        waittingProgress.dismiss();
                        waittingProgress.cancel();
                        waittingProgress = null;
                    }
                    if (activity == null) {
                        return;
                    }
                    // On success a toast is shown and the hosting activity is finished, closing
                    // the screen. Otherwise the numeric status is turned into a string key for
                    // APIErrCodeList; for example, status 401 looks up "401".
                    if (result.isSuccessful()) {
                        AlertDialogUtils.showIconWithTextToast(activity,
                                0, getString(R.string.reset_msg_change_pwd_successfully),
                                0);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else {
                        AlertDialogUtils.showIconWithTextToast(activity,
                                0, APIErrCodeList.getError(String
                                        .valueOf(result.getStatus())), 0);
                    }
                }
            });
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Toggles masking for the field that matches the clicked button's id; ids outside the three
     * toggles fall through the switch unchanged.
     */
    private class PasswordVisableClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            TextView tv = (TextView) v;

            switch (id) {
                case R.id.usr_pwdchange_visible1:
                    // After the flip, the eye glyph means the text is now shown and the eye-slash
                    // glyph means it is masked again.
                    old_pwd_visable = old_pwd_visable ? false : true;
                    tv.setText(old_pwd_visable ? R.string.font_icon_eye :
                            R.string.font_icon_eye_slash);
                    if (oldPwdEditor != null) {
                        if (old_pwd_visable) {
                            ViewUtils.showPasswordText(oldPwdEditor);
                        } else {
                            ViewUtils.hidePasswordText(oldPwdEditor);
                        }
                    }
                    break;
                case R.id.usr_pwdchange_visible2:
                    new_pwd_visable = new_pwd_visable ? false : true;
                    tv.setText(new_pwd_visable ? R.string.font_icon_eye :
                            R.string.font_icon_eye_slash);
                    if (newPwdEditor != null) {
                        if (new_pwd_visable) {
                            ViewUtils.showPasswordText(newPwdEditor);
                        } else {
                            ViewUtils.hidePasswordText(newPwdEditor);
                        }
                    }
                    break;
                case R.id.usr_pwdchange_visible3:
                    confirm_pwd_visable = confirm_pwd_visable ? false : true;
                    tv.setText(confirm_pwd_visable ? R.string.font_icon_eye :
                            R.string.font_icon_eye_slash);
                    if (confirmPwdEditor != null) {
                        if (confirm_pwd_visable) {
                            ViewUtils.showPasswordText(confirmPwdEditor);
                        } else {
                            ViewUtils.hidePasswordText(confirmPwdEditor);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only afterTextChanged does work. It recomputes the save button's enablement from all three
     * editors after any edit.
     */
    private class EditorWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // For example, old "", new "abc", confirm "abc" stays disabled because the old field
            // is empty. Old "x", new "abc", confirm "abd" stays disabled because TextUtils.equals
            // compares the character content. Password rules are not checked here, only emptiness
            // and the match.
            if (oldPwdEditor != null && oldPwdEditor.getText().length() != 0
                    && newPwdEditor != null
                    && newPwdEditor.getText().length() != 0
                    && confirmPwdEditor != null
                    && confirmPwdEditor.getText().length() != 0
                    && TextUtils.equals(confirmPwdEditor.getText(), newPwdEditor.getText())) {

                turnOnSave = true;

            } else {
                turnOnSave = false;
            }

            // setEnabled is called only when the computed state differs from the button's current
            // state, so unchanged keystrokes do not touch the view.
            if(saveBtn != null && saveBtn.isEnabled() != turnOnSave) {
                saveBtn.setEnabled(turnOnSave);
            }
        }
    }
}
