/*
 * Lets the signed-in user edit their profile. On the first onResume the cached user info from
 * AppModelManager is copied into the form. From then on, the text watcher and onResume keep the
 * save button enabled only while checkingNecessaryValues passes. Chosen values are held in view
 * tags: the gender code as an Integer, the instrument id as a String taken from the picker result,
 * and the subscribe state as a Boolean. Saving checks the birthday format, builds a new UserInfo
 * carrying the original token id, shows a progress dialog and calls syncChangedUserInfo.
 * SyncChnagedInfoHandler receives the outcome and onSyncedInfo closes the progress dialog and
 * reports the result, closing the screen on success.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;
import com.milador.musicplayalong.instrument.InstrumentListActivity;
import com.milador.musicplayalong.user.api.entity.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditUserProfileActivity extends Activity {

    /**
     * Request code passed to startActivityForResult in toSelectInstrument and matched in
     * onActivityResult.
     */
    public static final int REQ_CODE_SELECT_INSTRUMENT = 10;
    public static final String KEY_INFO_UPDATED = "info_updated";
    
    /**
     * Set only once, on the first onResume that finds user info in AppModelManager. While it is
     * null, checkingNecessaryValues returns false. At save time it supplies the token id and the
     * login type.
     */
    private UserInfo userInfo;

    private EditText nickNameView;

    /**
     * Holds a date as "yyyy/MM/dd", either from user info or written by the date picker listener.
     */
    private TextView birthdayView;
    /**
     * Its tag is set only when a gender is picked in toChooseSex. Filling from user info sets the
     * text alone, so a gender is sent on save only if it was picked in this session.
     */
    private TextView sexView;
    /**
     * Its tag is set only from the instrument picker result, so an instrument id is sent on save
     * only when one was picked here.
     */
    private TextView instrumentView;
    private EditText emailView;
    
    /**
     * Container of the email row; fillDataToView hides it for login type "1".
     */
    private View emailArea;

    /**
     * Its text is an icon-font glyph for on or off, and its Boolean tag is the state actually read
     * on save.
     */
    private TextView newsSuscribeToggle;

    private TextView saveBtn;
    
    /**
     * Shown while the sync runs. It is dismissed and nulled in onSyncedInfo or in the default
     * branch of onException.
     */
    private ProgressDialog waittingProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setupHomeUpTitleBar(this, 
                        getString(R.string.user_edit_title));

        setContentView(R.layout.fragment_profile_editor);

        // These labels hold icon-font glyph strings, so each one needs the icon typeface applied
        // below to render.
        TextView nickIcon = (TextView)findViewById(R.id.usr_edit_nickname_icon);
        TextView bdayIcon = (TextView)findViewById(R.id.usr_edit_bday_icon);
        TextView sexIcon = (TextView)findViewById(R.id.usr_edit_sex_icon);
        TextView musicIcon = (TextView)findViewById(R.id.usr_edit_priminstru_icon);
        TextView suscribeIcon = (TextView)findViewById(R.id.usr_edit_newssuscribe_icon);
        TextView emailIcon = (TextView)findViewById(R.id.usr_edit_email_icon);

        ViewUtils.setupTextViewFontType(nickIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(bdayIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(sexIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(musicIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(suscribeIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(emailIcon, "fontawesome-webfont.ttf");

        // One click handler and one watcher are shared by all fields; the handler tells views
        // apart by id.
        ClickingHandler clickHandler = new ClickingHandler();
        EditorWatcher watcher = new EditorWatcher();

        nickNameView = (EditText)findViewById(R.id.usr_edit_nickname);
        nickNameView.addTextChangedListener(watcher);
        nickNameView.setImeActionLabel(getString(R.string.global_done),
                                                    EditorInfo.IME_ACTION_DONE);
        // The Done action hides the keyboard and clears focus, and returns true to consume the
        // event. Any other action returns false and gets default handling.
        nickNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rs = false;
                
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    
                    v.clearFocus();
                    
                    rs = true;
                }
                
                return rs;
            }
        });

        birthdayView = (TextView)findViewById(R.id.usr_edit_bday);
        birthdayView.setOnClickListener(clickHandler);
        // Gaining focus also opens the date picker, so reaching the field without a tap still
        // shows it.
        birthdayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    onBirthdayClicked((TextView)v);
                }
            }
        });

        sexView = (TextView)findViewById(R.id.usr_edit_sex);
        sexView.setOnClickListener(clickHandler);

        instrumentView = (TextView)findViewById(R.id.usr_edit_priminstrument);
        instrumentView.setOnClickListener(clickHandler);

        newsSuscribeToggle = (TextView)findViewById(R.id.usr_edit_suscribe_toggle);
        newsSuscribeToggle.setOnClickListener(clickHandler);

        emailView = (EditText)findViewById(R.id.usr_edit_email);
        emailView.addTextChangedListener(watcher);
        emailView.setImeActionLabel(getString(R.string.global_done),
                                                 EditorInfo.IME_ACTION_DONE);
        // Same Done handling as the nickname field.
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rs = false;
                
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    
                    v.clearFocus();
                    
                    rs = true;
                }
                
                return rs;
            }
        });
        
        emailArea = findViewById(R.id.usr_edit_email_area);

        saveBtn = (TextView)findViewById(R.id.usr_save_changed_profile);
        saveBtn.setOnClickListener(clickHandler);

        // The toggle's text is an on/off glyph string, so it needs the icon typeface as well.
        ViewUtils.setupTextViewFontType(newsSuscribeToggle, "fontawesome-webfont.ttf");
    }

    @Override
    protected void onResume() {
        // Loading only while userInfo is null means later resumes, such as returning from the
        // instrument picker, do not overwrite the user's edits. If the manager or its user info is
        // missing, the form stays empty and save stays disabled.
        if(userInfo == null) {
            if(AppModelManager.shared() != null
                && AppModelManager.shared().getUserInformation() != null) {
                userInfo = AppModelManager.shared().getUserInformation();
            
                fillDataToView(userInfo);
            }
        }
        
        super.onResume();
        
        // Re-evaluated on each resume because the filled values or the returned instrument may
        // change whether the form is valid.
        if(saveBtn != null) {
            saveBtn.setEnabled(checkingNecessaryValues());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQ_CODE_SELECT_INSTRUMENT: {
                
                // A result is applied only when it is RESULT_OK and both extras are non-empty. The
                // id goes into the tag for saving and the name is shown.
                if(resultCode == Activity.RESULT_OK) {
                    if(data != null && data.getExtras() != null) {
                        String id = data.getExtras().getString("inst_id");
                        String name = data.getExtras().getString("inst_name");
                        
                        if(instrumentView != null) {
                            if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                                instrumentView.setTag(id);
                                instrumentView.setText(name);
                            }
                        }
                    }
                }
                
                break;
            }
            
            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Copies user info into the views. Gender and instrument get text only, with no tag. The
     * subscribe toggle gets both its glyph and a matching Boolean tag, so toggling starts from the
     * stored state.
     */
    private void fillDataToView(UserInfo info) {
        Log.d("ProfileEditor", "fillDataToView info :" + info);
        
        if(info != null) {
            if(nickNameView != null) {
                nickNameView.setText(info.getName());
            }
            
            if(birthdayView != null) {
                birthdayView.setText(info.getBirthday());
            }
            if(sexView != null) {
                sexView.setText(info.getGenderName());
            }
            if(instrumentView != null) {
                instrumentView.setText(info.getPrimaryInstrumentName());
            }
            if(newsSuscribeToggle != null) {
                if(info.isNewsSuscribed()) {
                    newsSuscribeToggle.setText(R.string.font_icon_toggle_on);
                }
                else {
                    newsSuscribeToggle.setText(R.string.font_icon_toggle_off);
                }

                newsSuscribeToggle.setTag(info.isNewsSuscribed());
            }
            // For login type "1" the email row is hidden and emailView keeps whatever text it had.
            if(emailView != null) {
                //hide email view area for login type "1"
                if(TextUtils.equals("1", info.getLoginType())) {
                    emailArea.setVisibility(View.GONE);
                }
                else {
                    emailArea.setVisibility(View.VISIBLE);
                    emailView.setText(info.getEmailAddress());
                }
            }
        }
    }

    /**
     * Result is true when the nickname is non-empty and, except for login type "1", the typed
     * email is valid whenever either the stored or the typed email is non-empty. Example: stored
     * email empty and field empty, so only the nickname counts. Stored email present and field
     * cleared, so isValidEmail("") decides. Because of the &=, a bad email turns true into false,
     * but an empty nickname stays false whatever the email.
     */
    private boolean checkingNecessaryValues() {    
        boolean rs = false;
        //necessary value is name
        if(nickNameView != null) {
            if(!TextUtils.isEmpty(nickNameView.getText())) {
                rs = true;
            }
        }
        
        //a given email must be valid, except for login type "1"
        if(userInfo == null) {
            // Reached even with a filled nickname, so nothing can be saved before user info has
            // loaded.
            return false;
        }
        if(!TextUtils.equals("1", userInfo.getLoginType())) {
            
            if(!TextUtils.isEmpty(userInfo.getEmailAddress())
                || !TextUtils.isEmpty(emailView.getText().toString())) {
                rs &= Utils.isValidEmail(emailView.getText().toString());
            }
        }
        
        return rs;
    }

    /**
     * Shows the genders resource as a cancel-only menu. The listener maps the clicked title back
     * to its first matching index by string comparison; if no title matches, the view is left
     * unchanged.
     */
    private void toChooseSex() {
        final String[] genders = getResources().getStringArray(R.array.genders);

        AlertDialogUtils.OnContextMenuItemClickListener listener =
                    new AlertDialogUtils.OnContextMenuItemClickListener() {
                        
            @Override
            public void onContextMenuItemClick(Dialog dialog,
                    View clickedView, int index, String itemTitle) {
                int selectedIdx = -1;
                int count = genders.length;
                
                for(int i = 0; i < count; i++) {
                    if(TextUtils.equals(itemTitle, genders[i])) {
                        selectedIdx = i;
                        break;
                    }
                }
                
                if(selectedIdx >= 0) {
                    if(sexView != null) {
                        //sex option is starting from 1
                        sexView.setTag(selectedIdx + 1);
                        sexView.setText(genders[selectedIdx]);
                    }
                }
            }
        };

        AlertDialogUtils.showOnlyCancelButtonTitleContextMenu(
                                this, getString(R.string.user_edit_genders_menu_title),
                                genders,
                                listener,
                                null,
                                false);
    }

    /**
     * The picker's answer comes back through onActivityResult under REQ_CODE_SELECT_INSTRUMENT, in
     * the "inst_id" and "inst_name" extras.
     */
    private void toSelectInstrument() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getApplicationContext(), InstrumentListActivity.class);
        intent.putExtra("user_profile_modifying", true);
        
        startActivityForResult(intent, REQ_CODE_SELECT_INSTRUMENT);
    }

    /**
     * Reads the Boolean tag, treating a missing tag as false, then flips both the glyph and the
     * tag so the two stay in step.
     */
    private void toSwitchNewsSuscribration() {
        
        boolean suscribed = false;
        
        if(newsSuscribeToggle != null) {
            if(newsSuscribeToggle.getTag() instanceof Boolean) {
                suscribed = (Boolean)newsSuscribeToggle.getTag();
            }
            
            if(suscribed) {
                newsSuscribeToggle.setText(R.string.font_icon_toggle_off);
            }
            else {
                newsSuscribeToggle.setText(R.string.font_icon_toggle_on);
            }
            
            newsSuscribeToggle.setTag(!suscribed);
        }
    }

    private void toSaveChangingData() {
        
        // An empty birthday is allowed and skips this check. Non-empty text must parse with the
        // "yyyy/MM/dd" pattern, otherwise an error dialog is shown and nothing is sent.
        if(birthdayView != null
            && !TextUtils.isEmpty(birthdayView.getText())) {
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            
            try {
                sdf.parse(birthdayView.getText().toString());
            }
            catch(ParseException e) {
                e.printStackTrace();
                
                AlertDialogUtils.showSimpleErrorDialog(this,
                        getString(R.string.global_dialog_title_error),
                        getString(R.string.user_edit_msg_invalid_birthday_format),
                        getString(android.R.string.ok),
                        null,
                        true);
                return;
            }
        }
        
        // When the check fails, the empty-necessary-values error is shown instead of syncing.
        if(checkingNecessaryValues()) {
            // The manager is initialised here if needed, since the sync call below goes through
            // AppModelManager.shared().
            if(AppModelManager.shared() == null) {
                AppModelManager.initManager(getApplicationContext());
            }
            
            //load view's data
            String nickname = nickNameView.getText().toString();
            String bday = birthdayView.getText().toString();
            String email = emailView.getText().toString();
            String sexCode = null;
            
            // Only an Integer tag counts, meaning a gender picked in toChooseSex this session.
            if(sexView.getTag() instanceof Integer) {
                sexCode = String.valueOf(((Integer)sexView.getTag()).intValue());
            }
            
            String instCode = null;
            
            if(instrumentView.getTag() instanceof String) {
                instCode = instrumentView.getTag().toString();
            }
            
            // Defaults to "0" when the toggle has no Boolean tag. true maps to "1" and false to
            // "0".
            String suscribed = "0";
            if(newsSuscribeToggle.getTag() instanceof Boolean) {
                suscribed = ((Boolean)newsSuscribeToggle.getTag()) ? "1" : "0";
            }
            
            UserInfo changedInfo = new UserInfo();
            //set original user's token ID
            if(userInfo != null) {
                changedInfo.setTokenId(userInfo.getTokenId());
            }
            
            // Name and subscribe flag are always set. Birthday, gender, instrument and email are
            // set only when non-empty, so empty values are left unset on the new object.
            changedInfo.setName(nickname);
            
            if(!TextUtils.isEmpty(bday)) {
                changedInfo.setBirthday(bday);
            }
            
            if(!TextUtils.isEmpty(sexCode)) {
                changedInfo.setGender(sexCode);
            }
            
            if(!TextUtils.isEmpty(instCode)) {
                changedInfo.setPrimaryInstrument(instCode);
            }
            
            changedInfo.setNewsSuscribe(suscribed);
            
            // Email is included only for login types other than "1" and only when text was
            // entered.
            if(!TextUtils.equals("1", userInfo.getLoginType())) {
                if(!TextUtils.isEmpty(email)) {
                    changedInfo.setEmailAddress(email);
                }
            }
            
            //show progress dialog and sync the changed information
            waittingProgress = AppUtils.showProgressDialog(this,
                    R.layout.progressbar, null);
            
            // The outcome arrives in SyncChnagedInfoHandler, which reports through onSyncedInfo.
            AppModelManager.shared().syncChangedUserInfo(changedInfo,
                                                        new SyncChnagedInfoHandler());
        }
        else {            
            AlertDialogUtils.showSimpleErrorDialog(this,
                    getString(R.string.global_dialog_title_error),
                    getString(R.string.user_edit_msg_empty_necessary),
                    getString(android.R.string.ok),
                    null,
                    true);
        }
    }

    /**
     * The work is posted with runOnUiThread so it can be called from the listener callbacks. On
     * success, the dialog's OK button finishes the activity. On failure, only the message is shown
     * and the form stays open for another try.
     */
    private void onSyncedInfo(final boolean success, final String message) {
        
        //close progress dialog
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Nulling the field means a later call finds no dialog to dismiss.
                if(waittingProgress != null) {
                    if(waittingProgress.isShowing()) {
                        waittingProgress.dismiss();
                        waittingProgress.cancel();
                    }
                    
                    waittingProgress = null;
                }
                
                if(success) {
                    AlertDialogUtils.showSimpleErrorDialog(EditUserProfileActivity.this,
                            getString(android.R.string.dialog_alert_title),
                            message,
                            getString(android.R.string.ok),
                            new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    EditUserProfileActivity.this.finish();
                                }
                            },
                            false);
                }
                else {
                    AlertDialogUtils.showSimpleErrorDialog(
                            EditUserProfileActivity.this,
                            getString(R.string.global_dialog_title_error),
                            message,
                            getString(android.R.string.ok),
                            null,
                            false);
                }
            }
        });
    }

    /**
     * The picker opens on today's month and day, twenty years back.
     */
    private void onBirthdayClicked(final TextView tv) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                
                // monthOfYear is zero-based, hence the +1. Fields are zero-padded to 4, 2 and 2
                // digits, so month index 0 and day 5 give ".../01/05", matching the "yyyy/MM/dd"
                // pattern checked on save.
                String formatedDate = String.format("%04d/%02d/%02d", 
                                                                year,
                                                                (monthOfYear + 1),
                                                                dayOfMonth);
                
                if(tv != null) {
                    tv.setText(formatedDate);
                }
            }
        };

        DatePickerDialog dialog = 
                    AlertDialogUtils.getSpnniableDatePickerDialog(
                        this,
                        (y - 20), m, d,
                        listener);
    
        dialog.show();
    }
    
    /**
     * Shared by the nickname and email fields. Only afterTextChanged acts, re-running
     * checkingNecessaryValues after every edit.
     */
    private class EditorWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean checkingResult = checkingNecessaryValues();
            
            if(saveBtn != null) {
                // The enabled state is changed only when it differs from the new check result.
                if(saveBtn.isEnabled() != checkingResult) {
                    saveBtn.setEnabled(checkingResult);
                }
            }
        }
    }

    /**
     * Receives the sync outcome. A non-null result replaces the cached user info, sets RESULT_OK
     * for the caller and reports success; a null result reports failure.
     */
    private class SyncChnagedInfoHandler implements TaskResultListener<UserInfo> {
        
        @Override
        public void onCompleted(String action, UserInfo result) {
            
            if(result != null) {
                //change AppModel's user info. data
                AppModelManager.shared().setUserInformation(result);
                
                EditUserProfileActivity.this.setResult(RESULT_OK);
                
                //show alert dialog
                //close edit form
                onSyncedInfo(true, EditUserProfileActivity.this.getString(R.string.user_edit_msg_info_updated));                
            }
            else {
                //show error message
                //close progress dialog
                onSyncedInfo(false, EditUserProfileActivity.this.getString(R.string.user_edit_msg_fail2_update_info));
            }
        }

        @Override
        public void onException(MusicPlayAlongTask<UserInfo> task,
                MusicPlayAlongManager manager,
                Throwable problem) {
            
            // An API exception with code 1026 gets its own message through onSyncedInfo. Any other
            // code dismisses the progress dialog and shows Utils.showAPIAlertDialog for that code.
            // Other throwables report their message, or the generic failure text when problem is
            // null.
            if(problem instanceof MusicPlayAlongAPIException) {
                MusicPlayAlongAPIException e =
                        (MusicPlayAlongAPIException)problem;
                
                final int code = e.getErrorCode();
                
                switch(code) {
                    case 1026:
                        //User name is neccessory field
                        onSyncedInfo(false, EditUserProfileActivity.this.getString(R.string.user_edit_msg_error_1026));
                        break;
                        
                    // This branch does not go through onSyncedInfo, so it has to close the
                    // progress dialog itself on the UI thread.
                    default: {
                        //show alert dialog
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                if(waittingProgress != null) {
                                    if(waittingProgress.isShowing()) {
                                        waittingProgress.dismiss();
                                        waittingProgress.cancel();
                                    }
                                    
                                    waittingProgress = null;
                                }
                                
                                Utils.showAPIAlertDialog(EditUserProfileActivity.this, code);
                            }
                        });
                        break;
                    }
                        
                }
            }
            else {
                //show alert dialog
                String msg = problem == null ? 
                                EditUserProfileActivity.this.getString(R.string.user_edit_msg_fail2_update_info)
                                : problem.getMessage();
                
                onSyncedInfo(false, msg);
            }
        }
    }

    //Clicking Listener
    private class ClickingHandler implements View.OnClickListener {

        /**
         * Nickname focus is cleared before any picker, toggle or save runs. The view id then
         * selects the action, and ids not listed are ignored.
         */
        @Override
        public void onClick(View v) {
            
            if(nickNameView != null && nickNameView.isFocused()) {
                nickNameView.clearFocus();
            }
            
            int id = v.getId();
            
            switch(id) {
                case R.id.usr_edit_bday: {
                    onBirthdayClicked((TextView)v);
                    break;
                }
                
                case R.id.usr_edit_sex: {
                    toChooseSex();
                    break;
                }
                
                case R.id.usr_edit_priminstrument: {
                    toSelectInstrument();
                    break;
                }
                
                case R.id.usr_edit_suscribe_toggle: {
                    toSwitchNewsSuscribration();
                    break;
                }
                
                case R.id.usr_save_changed_profile: {
                    toSaveChangingData();
                    break;
                }
                
                default:
                    break;
            }
        }
    }
}
