/*
 * Shows and edits the signed-in user's profile. On every resume the user is read from the
 * AppModelHelper cache, or fetched asynchronously if the cache is empty, and updateViews fills the
 * widgets. Text watchers, choice dialogs and toggles then write their changes straight into the
 * shared `user` object and set its updated flag. Leaving through back or home first asks
 * UserUtils.showToSaveUserDataMessage, and SaveUserDataHandler finishes the screen once the save
 * succeeds. Password change, account deletion and sign-out run through dialogs, Rx subscriptions
 * and LogOutTask, while UserProfileSyncHandler, registered in onCreate and unregistered in
 * onDestroy, refreshes the views when a sync delivers user data.
 */
package com.milador.musicplayalong.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.LogedInDevice;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.appwidget.GartetorDataSyncReceiver;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ButtonCallBack;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.ToastUtil;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Observer;

public class MyProfileActivityV3 extends GartetorActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        GartetorEditText.TextValidateListener, TextWatcher {
    /**
     * Request code passed to startActivityForResult when the head-shot icon opens the photo
     * library.
     */
    final static int REQ_PICK_PHOTO = 1;

    /**
     * Working copy of the profile that every edit mutates in place. It is null until
     * loadUserInformation delivers a user, and several handlers (onDateSet, the gender dialog, the
     * unsubscribe path) call it without a null check, so they must not run before loading.
     */
    private GartetorUser user;

    private ImageView headShotIcon;

    private ImageView accountLogo;
    private TextView accountText;
    private TextView changePasswordText;

    private EditText nickNameEdit;
    private TextView genderText;
    private TextView birthdayText;
    private TextView instrumentText;
    private EditText mottoEdit;

    private TextView newsSubscribeText;
    private ToggleButton newsSubscribeToggle;
    private ToggleButton privacyGartetorFriend;
    private ToggleButton privacyGartetorFavorite;
    private ToggleButton privacyAllTasks;
    private ToggleButton privacyAllAutoAgree;

    /**
     * These three fields are rebound each time showChangePasswordDialog inflates a new layout, so
     * onValidate, onValidateChanged and onApiAccessFailure always see the most recently built
     * dialog.
     */
    private GartetorEditText currentPwd;
    private GartetorEditText newPwd;
    private GartetorEditText confirmPwd;
    /**
     * Stays null until the change-password dialog is first built, which is why onValidateChanged
     * checks it.
     */
    private Button changePwdButton;
    /**
     * Built on the first delete tap and then kept, so later taps show the same dialog again and a
     * failed delete can reopen it.
     */
    private Dialog deleteAccountDialog;
    /**
     * Account text typed into the delete dialog; deleteAccount sends it to the server.
     */
    private String account;


    private UserProfileSyncHandler profileSyncHandler;
    /**
     * Holds the latest sign-out task so a new request or onDestroy can cancel one that is still
     * pending or running.
     */
    private LogOutTask logoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Home only finishes when no save prompt is showing; if the prompt is up, its handler
        // decides whether and when to finish.
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_profile_actionbar_title), true,
                new GartetorActionBar.OnActionBarItemClickListener() {
                    @Override
                    public void onHomeItemClicked(View view) {
                        if (!showToSaveUserDataMessage()) {
                            finish();
                        }
                    }

                    @Override
                    public void onCenterItemClicked(View view) {}

                    @Override
                    public void onButton1Clicked(View view) {}

                    @Override
                    public void onButton2Clicked(View view) {}
                });

        setContentView(R.layout.my_profile_layout_v3);

        headShotIcon = (ImageView)findViewById(R.id.head_shot_icon);
        headShotIcon.setOnClickListener(this);

        findViewById(R.id.item_account).setOnClickListener(this);
        accountText = (TextView)findViewById(R.id.item_account_text);
        accountLogo = (ImageView)findViewById(R.id.item_account_logo);
        changePasswordText = (TextView)findViewById(R.id.change_password_button);

        nickNameEdit = (EditText)findViewById(R.id.item_nick_name_edit);
        // The activity is the one TextWatcher for both the nick-name and motto fields;
        // afterTextChanged tells them apart by comparing Editable identity.
        nickNameEdit.addTextChangedListener(this);
        findViewById(R.id.item_nick_name).setOnClickListener(this);

        genderText = (TextView)findViewById(R.id.item_gender_text);
        birthdayText = (TextView)findViewById(R.id.item_birthday_text);
        instrumentText = (TextView)findViewById(R.id.item_instrument_text);

        mottoEdit = (EditText)findViewById(R.id.item_motto_edit);
        mottoEdit.addTextChangedListener(this);
        findViewById(R.id.item_motto).setOnClickListener(this);

        findViewById(R.id.item_birthday).setOnClickListener(this);
        findViewById(R.id.item_gender).setOnClickListener(this);
        findViewById(R.id.item_instrument).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.delete_button).setOnClickListener(this);

        newsSubscribeText = (TextView)findViewById(R.id.item_news_subscribe_text);
        findViewById(R.id.item_news_subscribe).setOnClickListener(this);
        newsSubscribeToggle = (ToggleButton)findViewById(R.id.item_news_subscribe_toggle);

        privacyGartetorFriend = (ToggleButton)findViewById(R.id.gartetor_friend_toggle);
        findViewById(R.id.gartetor_friend).setOnClickListener(this);

        privacyGartetorFavorite = (ToggleButton)findViewById(R.id.gartetor_favorite_toggle);
        findViewById(R.id.gartetor_favorite).setOnClickListener(this);

        privacyAllTasks = (ToggleButton)findViewById(R.id.all_task_toggle);
        findViewById(R.id.all_task).setOnClickListener(this);

        privacyAllAutoAgree = (ToggleButton)findViewById(R.id.all_add_friend_confirm_toggle);
        findViewById(R.id.all_add_friend_confirm).setOnClickListener(this);

        profileSyncHandler = new UserProfileSyncHandler();
        // Registered here and unregistered in onDestroy, so sync updates reach the screen for its
        // whole lifetime.
        profileSyncHandler.registerTo(this);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed while the save prompt is showing; otherwise normal back handling runs.
        if (!showToSaveUserDataMessage()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns an error message for invalid text or null for valid text. The current and new
     * password share the same rules: empty or rejected by GartetorUtils.isValidPassword gives an
     * error. A valid value also passes its length to the confirm field, so an 8-character entry
     * calls setTextReadyLength(8). The confirm field must equal the new password's text exactly.
     * Any other id returns null.
     */
    @Override
    public String onValidate(GartetorEditText object, String text) {
        String error = null;
        switch (object.getId()) {
            case R.id.current_password:
            case R.id.new_password:
                if (TextUtils.isEmpty(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020002);
                } else if (!GartetorUtils.isValidPassword(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020004);
                } else {
                    confirmPwd.setTextReadyLength(text.length());
                }
                break;
            case R.id.confirm_password:
                if (TextUtils.isEmpty(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020002);
                } else if (!text.equals(newPwd.getEditableText())) {
                    error = AppErrorCode.getErrorMessage(this, 11020005);
                }
                break;
        }
        return error;
    }

    /**
     * The change button is enabled only while all three fields report valid; the null check covers
     * calls made before the dialog has assigned the button.
     */
    @Override
    public void onValidateChanged(GartetorEditText object, boolean valid) {
        if (changePwdButton != null) {
            changePwdButton.setEnabled(currentPwd.isValid() && newPwd.isValid() && confirmPwd.isValid());
        }
    }

    /**
     * DatePicker months start at 0, so one is added: month index 0 is stored and shown as 1. Parts
     * are joined with "/" and no zero padding, and the same string goes to the user and the label.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        user.setBirthday(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
        user.setUpdated(true);
        birthdayText.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Before the user loads, text changes are ignored, since there is nothing to write them
        // into.
        if (user == null) {
            return;
        } else if (s == nickNameEdit.getEditableText()) {
            // updateViews calls setText with the user's own value, which also fires this watcher;
            // the equality check keeps that refill from setting the updated flag.
            if (!TextUtils.equals(s.toString(), user.getNickName())) {
                user.setNickName(s.toString());
                user.setUpdated(true);
            }
        } else if (s == mottoEdit.getEditableText()) {
            if (!TextUtils.equals(s.toString(), user.getMotto())) {
                user.setMotto(s.toString());
                user.setUpdated(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Names are added in the same order as stores, so a checked list position indexes stores
     * directly. The chooser always opens with the first item checked; selectedStoreId is not used
     * to preselect.
     */
    private void onLoadedAllSystemMusicStore(final List<MusicStore> stores, String selectedStoreId) {
        List<String> storeNames = new ArrayList<>();
        for (MusicStore store : stores) {
            storeNames.add(store.getName());
        }

        String[] items = storeNames.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.global_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        // Because item 0 is preselected, the checked position points at a real
                        // store when the list is not empty.
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        MusicStore store = stores.get(position);
                        if (store != null) {
                            // The store's id is saved as the instrument id, and the label shows
                            // the store's instrument name rather than its store name.
                            user.setInstrumentId(store.getId());
                            user.setUpdated(true);
                            instrumentText.setText(store.getInstrumentName());
                        }
                    }
                })
                .setNegativeButton(R.string.global_button_cancel, null);
        // The builder is always an AlertDialog.Builder, so it is shown through VdsAgent, the
        // GrowingIO hook that shows the dialog and records it.
        if (builder instanceof AlertDialog.Builder) {
            VdsAgent.showAlertDialogBuilder(builder);
        } else {
            builder.show();
        }
    }

    /**
     * Sends the user to GrowingIO analytics only when the user is non-null.
     */
    private void sendGrowingIOTrace (GartetorUser user){
        if(null != user){
            AnalyticManager.shared().sendGrowingioCS(user);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Each click is reported to GrowingIO before being dispatched by view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.head_shot_icon:
                Intent intent = UserUtils.openUserLibrary(this, null);
                startActivityForResult(intent, REQ_PICK_PHOTO);
                break;
            case R.id.item_account:
                // Opens the change-password dialog with all three fields empty.
                showChangePasswordDialog(null, null, null);
                break;
            case R.id.delete_button:
                // The first tap only builds the dialog through AlertDialogUtils and leaves the
                // switch; later taps show the kept dialog again if it is not already showing.
                if (deleteAccountDialog == null){
                    deleteAccountDialog = AlertDialogUtils.showDeleteAccountDialog(this, R.drawable.bg_dialog_solid,
                            getString(R.string.my_profile_dialog_delete_account_title),
                            getString(R.string.my_profile_dialog_delete_account_input_tips),
                            getString(R.string.global_button_cancel),
                            null,
                            getString(R.string.global_button_confirm),
                            new ButtonCallBack() {
                                @Override
                                public void onCall(String account) {
                                    // Deletion takes two confirmations. The typed account is
                                    // stored, the input dialog is closed, and a yes/no question
                                    // opens whose yes button calls deleteAccount.
                                    MyProfileActivityV3.this.account = account;
                                    deleteAccountDialog.dismiss();
                                    AlertDialogUtils.showDialog(MyProfileActivityV3.this ,R.drawable.ic_popup_question_mark,R.drawable.bg_dialog_solid,
                                            getString(R.string.my_profile_dialog_delete_account_double_confirm_text), null,null,
                                            getString(R.string.my_profile_dialog_delete_account_double_confirm_no),null,
                                            getString(R.string.my_profile_dialog_delete_account_double_confirm_yes),
                                            new View.OnClickListener() {

                                                @Override
                                                @Instrumented
                                                public void onClick(View v) {
                                                    VdsAgent.onClick(this, v);
                                                    deleteAccount();
                                                }
                                            },true);
                                }
                            },
                            true);
                    break;
                }
                if (!deleteAccountDialog.isShowing()){
                    if (deleteAccountDialog instanceof Dialog){
                        VdsAgent.showDialog(deleteAccountDialog);
                    }else {
                        deleteAccountDialog.show();
                    }
                }
                break;
            case R.id.item_nick_name:
                nickNameEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(nickNameEdit, InputMethodManager.SHOW_IMPLICIT);
                break;
            case R.id.item_gender:
                // Gender is stored as the list position plus one, so the first item saves "1" and
                // the third saves "3", while the label shows the item's text.
                final String[] items = getResources().getStringArray(R.array.genders);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivityV3.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setSingleChoiceItems(items, 0, null)
                        .setPositiveButton(R.string.global_button_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                String gender = items[position];
                                user.setGender(String.valueOf(position + 1));
                                user.setUpdated(true);
                                genderText.setText(gender);
                            }
                        })
                        .setNegativeButton(R.string.global_button_cancel, null);
                if (builder instanceof AlertDialog.Builder) {
                    VdsAgent.showAlertDialogBuilder(builder);
                } else {
                    builder.show();
                }
                break;
            case R.id.item_birthday:
                // The picker always opens on today's date, not on the stored birthday.
                final Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day= calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
                // The negative button gets a null Message, so pressing it only dismisses the
                // dialog.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,  getString(R.string.global_button_cancel), (Message)null);
                if (datePickerDialog instanceof DatePickerDialog) {
                    VdsAgent.showDialog(datePickerDialog);
                } else {
                    datePickerDialog.show();
                }
                break;
            case R.id.item_instrument:
                // Fetches the store list with a progress indicator; GetAllMusicStoresHandler
                // receives the result and opens the chooser.
                modelApiBuilder()
                        .setPostResultListener(new GetAllMusicStoresHandler())
                        .create()
                        .start(new TaskRunner<List<MusicStore>>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<List<MusicStore>> listener) {
                                modelApi.showProgress(AppModelManager.shared().getMusicStroes(listener));
                            }
                        });
                break;

            case R.id.item_motto:
                mottoEdit.requestFocus();
                InputMethodManager imm1 = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm1.showSoftInput(mottoEdit, InputMethodManager.SHOW_IMPLICIT);
                break;

            case R.id.item_news_subscribe:
                // Passes the opposite of the toggle's current state; the toggle itself is only
                // flipped inside subscribeNews or after the email is confirmed.
                subscribeNews(!newsSubscribeToggle.isChecked());
                break;

            case R.id.gartetor_friend:
                // Each privacy row flips its toggle first, then stores "1" for checked or "0" for
                // unchecked. The toggle flips even when no user is loaded yet.
                privacyGartetorFriend.toggle();
                boolean friendChecked = privacyGartetorFriend.isChecked();
                if (user != null) {
                    user.setFriendPrivacy(friendChecked ? "1" : "0");
                    user.setUpdated(true);
                }
                break;
            case R.id.gartetor_favorite:
                privacyGartetorFavorite.toggle();
                boolean favoriteChecked = privacyGartetorFavorite.isChecked();
                if (user != null) {
                    user.setFavoritePrivacy(favoriteChecked ? "1" : "0");
                    user.setUpdated(true);
                }
                break;
            case R.id.all_task:
                privacyAllTasks.toggle();
                boolean missionChecked = privacyAllTasks.isChecked();
                if (user != null) {
                    user.setMissionPrivacy(missionChecked ? "1" : "0");
                    user.setUpdated(true);
                }
                break;
            case R.id.all_add_friend_confirm:
                privacyAllAutoAgree.toggle();
                boolean friendCheckChecked = privacyAllAutoAgree.isChecked();
                if (user != null) {
                    user.setFriendCheckPrivacy(friendCheckChecked ? "1" : "0");
                    user.setUpdated(true);
                }
                break;
            case R.id.sign_out_button:
                AlertDialogUtils.showDialog(MyProfileActivityV3.this,R.drawable.ic_popup_question_mark,R.drawable.bg_dialog_solid,
                        getString(R.string.my_profile_dialog_title_sign_out), null,null,getString(R.string.global_button_cancel),
                        null,getString(R.string.global_button_confirm),
                        new View.OnClickListener(){

                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                // An AsyncTask instance can run only once, so a new LogOutTask is
                                // created on every confirm, and any earlier task that is still
                                // pending or running is cancelled first.
                                if ((logoutTask != null )
                                        && ((logoutTask.getStatus() == AsyncTask.Status.PENDING) || (logoutTask.getStatus() == AsyncTask.Status.RUNNING))) {
                                    logoutTask.cancel(true);
                                }
                                logoutTask = new LogOutTask();
                                logoutTask.execute();
                            }
                        },true );
                break;
        }
    }

    private void deleteAccount(){
        // The progress dialog is closed in both onCompleted and onError, so it goes away on either
        // ending.
        handleProgress(GartetorUtils.showProgressDialog(this, R.layout.progressbar,null));
        // The delete call runs through RxUtils' IO/main-thread transformer, and its results are
        // handled in onNext.
        AppModelManager.shared().deleteAccount(account)
                .compose(RxUtils.<PackedData>switchIOAndMainThreadTransformer())
                .subscribe(new Observer<PackedData>() {
                    @Override
                    public void onCompleted() {
                        closeProgress();
                    }

                    @Override
                    public void onError(Throwable e){
                        closeProgress();
                    }

                    @Override
                    public void onNext(PackedData data){
                        Log.d("devtrace", data.toString());
                        // On success the same logout task as sign-out runs. Status "20000207"
                        // shows a toast and reopens the account input dialog so the account can be
                        // typed again. Any other failure shows the network-unstable toast.
                        if (data.isSuccessful()){
                            try {
                                if ((logoutTask != null )
                                        && ((logoutTask.getStatus() == AsyncTask.Status.PENDING) || (logoutTask.getStatus() == AsyncTask.Status.RUNNING))) {
                                    logoutTask.cancel(true);
                                }
                                logoutTask = new LogOutTask();
                                logoutTask.execute();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }else if (data.getStatus().equals("20000207")){
                            ToastUtil.showBottomToast(MyProfileActivityV3.this, MyProfileActivityV3.this.getString(R.string.my_profile_dialog_delete_account_not_exist));
                            if (deleteAccountDialog instanceof Dialog){
                                VdsAgent.showDialog(deleteAccountDialog);
                            }else {
                                deleteAccountDialog.show();
                            }
                        }else {
                            ToastUtil.showBottomToast(MyProfileActivityV3.this, MyProfileActivityV3.this.getString(R.string.global_dialog_message_network_unstable));
                        }
                    }
                });
    }

    /**
     * Returns true only when the helper returned a dialog that is now showing. Callers close the
     * screen only on false, and a null or hidden dialog counts as nothing to confirm.
     */
    private boolean showToSaveUserDataMessage() {
        Dialog dialog = UserUtils.showToSaveUserDataMessage(this, user, new SaveUserDataHandler());
        return dialog != null && dialog.isShowing();
    }
    /**
     * Non-null arguments prefill the matching fields and null leaves a field empty.
     * onApiAccessFailure uses this to rebuild the dialog with the values the user had entered.
     */
    private void showChangePasswordDialog(String currentPwdStr, String newPwdStr, String confirmPwdStr) {

        View view = getLayoutInflater().inflate(R.layout.change_password_layout_v3, null);

        currentPwd = (GartetorEditText) view.findViewById(R.id.current_password);
        currentPwd.setTextValidateListener(this);

        newPwd = (GartetorEditText) view.findViewById(R.id.new_password);
        newPwd.setTextValidateListener(this);

        confirmPwd = (GartetorEditText) view.findViewById(R.id.confirm_password);
        confirmPwd.setTextValidateListener(this);

        if (currentPwdStr != null) {
            currentPwd.setEditableText(currentPwdStr);
        }

        if (newPwdStr != null) {
            newPwd.setEditableText(newPwdStr);
        }

        if (confirmPwdStr != null) {
            confirmPwd.setEditableText(confirmPwdStr);
        }

        // Wraps the custom view at its natural size and centres it horizontally inside the
        // dialog's frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(lp);

        Dialog dialog = AlertDialogUtils.showDialog(this, R.drawable.ic_popup_edit, R.drawable.bg_dialog_solid, getString(R.string.my_profile_dialog_title_change_password),
                null, view,
                getString(R.string.global_button_cancel), null, getString(R.string.my_profile_dialog_button_change),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Only the current and new passwords are sent; the confirm field only
                        // takes part in enabling the button.
                        final String oldPwd = currentPwd.getEditableText();
                        final String pwd = newPwd.getEditableText();
                        subscribe(AppModelManager.shared().modifyPassword(oldPwd, pwd),
                                new RxUtils.ResponseSubscriber<String>(MyProfileActivityV3.this, true) {
                                    @Override
                                    public void onResponseNext(String s) {
                                        onModifiedPassword();
                                    }
                                });
                    }
                }, true);

        // The change button starts disabled, and onValidateChanged enables it once all three
        // fields validate.
        changePwdButton = (Button) dialog.findViewById(android.R.id.button2);
        changePwdButton.setEnabled(false);
    }

    private void onModifiedPassword() {
    }

    /**
     * Unsubscribing takes effect at once: "0" is stored and the toggle flips. Subscribing first
     * asks for an email, and the toggle flips only when that dialog is confirmed.
     */
    private void subscribeNews(boolean subscribe) {
        if (!subscribe) {
            user.setSubscribedNewsNews("0");
            user.setUpdated(true);
            newsSubscribeToggle.toggle();
        } else {
            showEmailConfirmDialog(user == null ? null : user.getBackupEmail1());
        }
    }

    private void showEmailConfirmDialog(String email) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept as a final local so the confirm listener can find the same
        // EditText again.
        final View editView = layoutInflater.inflate(R.layout.playlist_edittext, null, false);
        EditText editText = (EditText)editView.findViewById(R.id.edit_text);
        editText.setHint(R.string.my_profile_dialog_hint_email_input);
        // Prefills with the backup email when one exists, otherwise the hint shows.
        if (!TextUtils.isEmpty(email)) {
            editText.setText(email);
        }
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_mail, R.drawable.bg_dialog_solid, getString(R.string.my_profile_dialog_title_confirm_email), null, editView,
                getString(R.string.my_profile_dialog_button_back),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                    }
                },
                getString(R.string.global_button_confirm), new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        EditText editText = (EditText)editView.findViewById(R.id.edit_text);
                        // An empty field or a null user stores nothing and leaves the toggle as it
                        // was; the keyboard is hidden in every case. A valid entry saves the
                        // email, sets the subscription to "1", shows the email and flips the
                        // toggle.
                        if (user != null && !TextUtils.isEmpty(editText.getText().toString())) {
                            user.setBackupEmail1(editText.getText().toString());
                            user.setSubscribedNewsNews("1");
                            user.setUpdated(true);
                            newsSubscribeText.setText(user.getBackupEmail1());
                            newsSubscribeToggle.toggle();
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                },
                true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume replaces `user` and refills every widget, so any change to the
        // cached user since the last resume is shown.
        loadUserInformation();
    }

    @Override
    protected void onDestroy() {
        if (profileSyncHandler != null) {
            // Unregistering and clearing the field stops sync callbacks from touching a destroyed
            // activity.
            profileSyncHandler.unregisterFrom();
            profileSyncHandler = null;
        }
        // Cancels an unfinished logout so its callbacks do not run after the screen is gone.
        if (logoutTask != null && (logoutTask.getStatus() == AsyncTask.Status.PENDING || logoutTask.getStatus() == AsyncTask.Status.RUNNING)) {
            logoutTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadUserInformation() {
        // The cached user is used directly when present; otherwise it is fetched with a progress
        // indicator, and the views fill in when the response arrives.
        GartetorUser gartetorUser = AppModelHelper.appModelHelper(getApplicationContext()).getUser();
        if(gartetorUser == null){
            subscribe(AppModelManager.shared().asyncFetchUser(),
                    new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
                        @Override
                        public void onResponseNext(GartetorUser gartetorUser) {
                            onLoadedUserInformation(gartetorUser);
                        }
                    });
        }else {
            onLoadedUserInformation(gartetorUser);
        }
    }

    private void onLoadedUserInformation(GartetorUser gartetorUser) {
        // Whichever path delivers the user, the field is replaced before updateViews reads it.
        user = gartetorUser;
        updateViews();
    }

    private void updateViews() {
        // Nothing is filled before a user exists.
        if (user == null) return;

        Context context = getApplicationContext();
        if (!TextUtils.isEmpty(user.getHeadShot())) {
            // The image loader hands the bitmap to this ImageViewAware subclass, which crops it to
            // the icon's layout width and draws a stroke using the avatar stroke dimension and the
            // card background colour.
            ImageLoaderManager.getInstance(this).displayImage(user.getHeadShot(), new ImageViewAware(headShotIcon) {
                @Override
                protected void setImageBitmapInto(Bitmap bitmap, View view) {
                    ((ImageView)view).setImageBitmap(BitmapUtils.getCroppedHeadShotBitmap(headShotIcon.getLayoutParams().width, 0, bitmap, getResources().getDimensionPixelSize(R.dimen.aja_avatar_stroke_width), ContextCompat.getColor(MyProfileActivityV3.this, R.color.card_bg02)));
                }
            });
        }

        // The account line is the user id, followed for login type "1" by the email or for "0" by
        // the mobile number, for example "id" then a newline then the email.
        String acctText = user.getUserId();
        if (user.getLoginType().equals("1")) {
            acctText = acctText.concat("\n" + user.getEmailAddress());
        }
        if (user.getLoginType().equals("0")) {
            acctText = acctText.concat("\n" + user.getMobileNumber());
        }
        accountText.setText(acctText);
        accountLogo.setVisibility(View.VISIBLE);

        // Known login types each pick their own logo; any other type hides the logo and clears its
        // image.
        switch (user.getLoginType()) {
            case "1":
                accountLogo.setImageResource(R.drawable.img_account_logo_email);
                break;
            case "0":
                accountLogo.setImageResource(R.drawable.img_account_logo_mobile);
                break;
            case "2":
                accountLogo.setImageResource(R.drawable.img_account_logo_fb);
                break;
            case "3":
                accountLogo.setImageResource(R.drawable.img_account_logo_weibo);
                break;
            case "5":
                accountLogo.setImageResource(R.drawable.img_account_logo_wechat);
                break;
            default:
                accountLogo.setVisibility(View.GONE);
                accountLogo.setImageResource(0);
        }

        // Only login types "1" and "0" can change the password. Other types hide the label with
        // INVISIBLE, which keeps its space, and make the account row unclickable.
        if (user.getLoginType().equals("1") || user.getLoginType().equals("0")) {
            changePasswordText.setVisibility(View.VISIBLE);
            findViewById(R.id.item_account).setOnClickListener(this);
        } else {
            changePasswordText.setVisibility(View.INVISIBLE);
            findViewById(R.id.item_account).setOnClickListener(null);
        }

        // This setText and the motto one below fire afterTextChanged, whose equality check leaves
        // the updated flag unchanged.
        nickNameEdit.setText(user.getNickName());

        String gender = user.getGenderName();
        if (TextUtils.isEmpty(gender)) {
            gender = getString(R.string.my_profile_empty_hint);
        }
        genderText.setText(gender);

        String birthday = user.getBirthday();
        if (TextUtils.isEmpty(birthday)) {
            // A literal format placeholder is shown while no birthday is stored.
            birthday = "YYYY / MM / DD";
        }
        birthdayText.setText(birthday);

        String instrument = user.getInstrumentName();
        if (TextUtils.isEmpty(instrument)) {
            instrument = getString(R.string.my_profile_empty_hint);
        }
        instrumentText.setText(instrument);
        mottoEdit.setText(user.getMotto());

        newsSubscribeText.setText(user.getBackupEmail1());
        newsSubscribeToggle.setChecked(user.subscribedNews());

        privacyGartetorFriend.setChecked(user.isPublicFriends());
        privacyGartetorFavorite.setChecked(user.isPublicFavorite());
        privacyAllTasks.setChecked(user.isPublicMission());
        privacyAllAutoAgree.setChecked(user.isPublicFriendInvitation());

        ViewGroup loginDevicesBlock = (ViewGroup)findViewById(R.id.login_devices_block);
        // The device list is rebuilt on every update, so old rows are removed first to avoid
        // duplicates.
        loginDevicesBlock.removeAllViews();
        LogedInDevice[] devices = user.getLoginDevices();
        if (devices != null) {
            // A null array leaves the block empty at its current height. An empty array sets the
            // block height to 24dp, for example 48 px at density 2.0, doubled to 96 px on a
            // tablet. Otherwise one inflated row with name and login date is added per device.
            if (devices.length == 0) {
                Resources resources = getResources();
                int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
                if (AppUtils.isTablet(getApplicationContext())) {
                    height *= 2;
                }
                ((LinearLayout.LayoutParams)loginDevicesBlock.getLayoutParams()).height = height;
            } else {
                for (LogedInDevice device : devices) {
                    View itemView = getLayoutInflater().inflate(R.layout.my_profile_login_device_info_text, loginDevicesBlock, false);
                    TextView nameText = (TextView)itemView.findViewById(android.R.id.text1);
                    TextView dateText = (TextView)itemView.findViewById(android.R.id.text2);
                    nameText.setText(device.getName());
                    dateText.setText(GartetorUtils.dateConvertToDateString(context, device.getLogedInDate(context).getTime()));
                    loginDevicesBlock.addView(itemView);
                }
            }
        }
    }

    private void onApiAccessFailure(int status, String message) {
        // Reopen the change-password dialog with the entered values and show the error
        if (status == 20000077) {
            // The arguments are read from the old dialog's widgets before the call; the call then
            // rebinds currentPwd to the new dialog, so the error text lands on the reopened
            // dialog.
            showChangePasswordDialog(currentPwd.getEditableText(), newPwd.getEditableText(), confirmPwd.getEditableText());
            currentPwd.setErrorText(message);
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int status, String message) {
        onApiAccessFailure(status, message);
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int status, String message, List<PackedData.ExceptionPair> exceptions) {
        onApiAccessFailure(status, message);
    }

    /**
     * Re-reads the cached user when a sync delivers user information and refreshes the screen; a
     * null cache leaves the screen as it is.
     */
    private class UserProfileSyncHandler extends GartetorDataSyncReceiver {
        @Override
        protected void onGetUserInformation(Context context) {
            GartetorUser gartetorUser = AppModelHelper.appModelHelper(context).getUser();
            if (gartetorUser != null) {
                onLoadedUserInformation(gartetorUser);
            }
        }
    }

    /**
     * Finds the id of the first non-null store marked selected, or "" if there is none, and opens
     * the chooser for a non-null result. Progress is closed in both cases, and returning true
     * marks the result as handled.
     */
    private class GetAllMusicStoresHandler implements ModelApi.PostResultListener<List<MusicStore>> {
        @Override
        public boolean postResult(ModelApi modelApi, String token, List<MusicStore> result) {
            if (result != null) {
                String selectedId = "";
                for (MusicStore store : result) {
                    if (store != null && store.isSelected()) {
                        selectedId = store.getId();
                        break;
                    }
                }
                onLoadedAllSystemMusicStore(result, selectedId);
            }
            modelApi.closeProgress();
            return true;
        }
    }

    /**
     * Runs the sign-out. Before starting, it pauses all downloads through DownloadService, sets
     * the playlist-upload flag and shows progress. UserUtils.logout runs in the background, and
     * any exception turns into a false result. Progress closes on completion or cancellation.
     */
    private class LogOutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Intent i = new Intent(MyProfileActivityV3.this.getApplication(), DownloadService.class);
            i.setAction("gartetor_download_action_pause_all");
            SharedPrefManager.shared(MyProfileActivityV3.this.getApplication()).setIsNeedUploadPlayList(true);
            GartetorApplication.getApp().startService(i);
            handleProgress(GartetorUtils.showProgressDialog(MyProfileActivityV3.this, R.layout.progressbar,null));
        }

        @Override
        protected void onCancelled() {
            closeProgress();
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                UserUtils.logout(MyProfileActivityV3.this.getApplicationContext());
                success = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            closeProgress();
            // On success the screen returns RESULT_OK, clears the GrowingIO member value and
            // finishes. On failure the screen stays open.
            if (success) {
                setResult(RESULT_OK);
                AnalyticManager.shared().sendGrowingioCS(AnalyticManager.shared().growingioCs().setCs1("MemberNo", null));
                finish();
            }
        }
    }

    /**
     * Receives the result of the save started from the leave-screen prompt: a saved user is sent
     * to analytics and the screen finishes. Errors go through the base handler and then
     * handleException, and an unusable token asks the user to log in again.
     */
    private class SaveUserDataHandler extends GartetorAPIResultHandlerV3<GartetorUser> {
        @Override
        protected void postResult(String token, GartetorUser result) {
            sendGrowingIOTrace(result);
            finish();
        }

        @Override
        public void postException(int status, String message) {
            super.postException(status, message);
            handleException(status, message);
        }

        @Override
        public void postException(int status, String message, List<PackedData.ExceptionPair> exceptions) {
            super.postException(status, message, exceptions);
            handleException(status, message);
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            UserUtils.showReLoginDialog(MyProfileActivityV3.this);
        }

        /**
         * Only status 20000033 gets extra handling here: an info dialog showing the server's
         * message with a single confirm button. Other statuses rely on the base handler alone.
         */
        private void handleException(int status, String message) {
            switch (status) {
                case 20000033:
                    AlertDialogUtils.showDialog(MyProfileActivityV3.this, R.drawable.ic_popup_info, R.drawable.bg_dialog_solid, message,
                            null, null, null, null, getString(R.string.global_button_confirm), null, true);
                    break;
            }
        }
    }
}
