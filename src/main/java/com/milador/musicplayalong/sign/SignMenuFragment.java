/*
 * Runs the sign-in screen: an account and password form with live validation, social sign-in
 * buttons, automatic sign-in with a stored V2 token on resume, and links to the register,
 * forgot-password, account-validation and account-binding activities. Every successful path ends
 * in loadCheckingData, which stores the user's identity, starts the product, playlist and
 * background data sync, broadcasts the sign-in, finishes the host activity and opens the main
 * activity. Callbacks share the fields progressLayoutId, gartetorUser, socialSigner and
 * needShowAccountNotFoundMsg. Dialogs that arrive while the fragment is not resumed are held back
 * until onResume.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.GartetorSignMenuEditText;
import com.crashlytics.android.Crashlytics;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class SignMenuFragment extends MiladorBaseFragment implements View.OnClickListener, GartetorSignMenuEditText.TextValidateListener {
    private static final String TAG = "SignMenuFragment";

    private GartetorSignMenuEditText accView;
    private GartetorSignMenuEditText pwdView;
    private Button loginButton;
    /**
     * User chosen by the last loadCheckingData call, either the one passed in or the one read back
     * from AppModelHelper. sendSignedIn reads it later.
     */
    private GartetorUser gartetorUser;

    /**
     * Layout for the progress dialog that loadCheckingData shows. onResume sets it to the
     * auto-login layout. The V2 failure callbacks set it back to the plain layout. After a V2
     * re-login succeeds it is not reset, so the dialog shown while data loads keeps the auto-login
     * layout.
     */
    private int progressLayoutId = R.layout.progressbar;
    /**
     * Signer from the last social button tap. onActivityResult forwards every result to it while
     * it is non-null.
     */
    private SocialNetworkSigners.SocialNetworkSinger socialSigner;

    /**
     * Set when the "account not found" dialog is needed but the fragment is not resumed. onResume
     * then shows the dialog and clears the flag.
     */
    private boolean needShowAccountNotFoundMsg;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sign_menu_layout_v3, container, false);

        // ADJUST_PAN makes the window pan to keep the focused field visible when the keyboard
        // opens, instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ViewGroup vgMediaButtons = (ViewGroup) rootView.findViewById(R.id.buttons_container);

        // The buttons are inflated with attachToRoot false so the container supplies layout
        // params, then added by hand. Each button is looked up by id and may be missing from the
        // layout, hence the null checks.
        View buttons = inflater.inflate(getSocialMediaButtonsLayoutResource(), vgMediaButtons, false);
        vgMediaButtons.addView(buttons);

        View button = vgMediaButtons.findViewById(R.id.btn_weibo);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = vgMediaButtons.findViewById(R.id.btn_wechat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = vgMediaButtons.findViewById(R.id.btn_qq);

        if (button != null) {
            // This button is disabled but still gets the listener, so it only reacts if something
            // enables it later.
            button.setEnabled(false);
            button.setOnClickListener(this);
        }

        button = vgMediaButtons.findViewById(R.id.btn_facebook);

        if (button != null) {
            button.setOnClickListener(this);
        }

        accView = (GartetorSignMenuEditText) rootView.findViewById(R.id.field_account);
        pwdView = (GartetorSignMenuEditText) rootView.findViewById(R.id.field_password);

        loginButton = (Button) rootView.findViewById(R.id.btn_log_in);

        accView.setTextValidateListener(this);
        pwdView.setTextValidateListener(this);
        loginButton.setOnClickListener(this);

        View btnRegister = rootView.findViewById(R.id.sign_menu_register_button);
        btnRegister.setOnClickListener(this);

        View btnForgotPassword = rootView.findViewById(R.id.sign_menu_forgot_password_button);
        btnForgotPassword.setOnClickListener(this);

        // The last sign-in email is read from the shared preferences file opened in multi-process
        // mode. It prefills the account field only when it is non-empty and shaped like an email,
        // so a stored phone number is not filled in.
        String lastLoginEmailAddress = getActivity().getSharedPreferences("com.milador.musicplayalong.SharedPreferencesFile", Context.MODE_MULTI_PROCESS).getString("Email", null);

        if (!TextUtils.isEmpty(lastLoginEmailAddress) && GartetorUtils.isEmail(lastLoginEmailAddress)) {
            accView.setEditableText(lastLoginEmailAddress);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the first enabled state of the login button from the fields' initial validity,
        // including any prefilled email.
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored V2 token means an upgrade sign-in is pending. Every resume retries it until a
        // handler deletes the token.
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();

        String tokenId = sharedPrefManager.getTokenIdV2();

        if (!TextUtils.isEmpty(tokenId)) {
            AppModelManager appModelManager = AppModelManager.shared();
            MusicPlayAlongTask<GartetorUser> task = appModelManager.signInFromV2Upgrade(tokenId, new V2ReLoginHandler());

            // Switched before the dialog is shown so that both this dialog and the one
            // loadCheckingData shows later use the auto-login layout.
            progressLayoutId = R.layout.progressbar_auto_login;

            handleProgress(task, GartetorUtils.showProgressDialog(getActivity(), progressLayoutId, null));
        }

        // Shows the dialog that needToSignUp or onEmptyUserProfileAfterSignUp held back. The flag
        // stays set if the views are not built yet.
        if (needShowAccountNotFoundMsg) {
            if (accView != null && pwdView != null) {
                String acc = accView.getEditableText().trim();
                String pwd = pwdView.getEditableText();

                showAccountNotFoundDialog(acc, pwd, null);

                needShowAccountNotFoundMsg = false;
            }
        }
    }

    /**
     * The login button is enabled only when both fields are valid. onValidateChanged calls this on
     * every change in validity, and handleException calls it after setting a password error.
     */
    private void updateViews() {
        if (accView.isValid() && pwdView.isValid()) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public String onValidate(GartetorSignMenuEditText view, String text) {
        String errMsg = null;

        switch (view.getId()) {
            case R.id.field_account:
                if (TextUtils.isEmpty(text.trim())) {
                    errMsg = AppErrorCode.getErrorMessage(view.getContext().getApplicationContext(), 11020001);
                } else if (!GartetorUtils.isChinaMobileNumber(text.trim()) && !GartetorUtils.isEmail(text.trim())) {
                    errMsg = AppErrorCode.getErrorMessage(view.getContext().getApplicationContext(), 11020003);
                }

                break;
            case R.id.field_password:
                if (TextUtils.isEmpty(text)) {
                    errMsg = AppErrorCode.getErrorMessage(view.getContext().getApplicationContext(), 11020002);
                } else if (!GartetorUtils.isValidPassword(text)) {
                    errMsg = AppErrorCode.getErrorMessage(view.getContext().getApplicationContext(), 11020004);
                }

                break;
        }

        return errMsg;
    }

    @Override
    public void onValidateChanged(GartetorSignMenuEditText view, boolean isValid) {
        updateViews();
    }

    /**
     * Handles the result of the V2-token upgrade sign-in started in onResume.
     */
    private class V2ReLoginHandler extends GartetorAPIResultHandlerV3<GartetorUser> {
        @Override
        protected void postResult(String action, GartetorUser data) {
            closeProgress();

            // Success needs both a user id and a token id. Only then is the V2 token deleted, so
            // the next resume does not sign in again. If either id is missing, the dialog closes
            // but the token stays, and the next onResume retries.
            if (data != null && !TextUtils.isEmpty(data.getUserId()) && !TextUtils.isEmpty(data.getTokenId())) {
                SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
                sharedPrefManager.deleteTokenIdV2();

                onLoggedIn(data);
            }
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            closeProgress();

            AlertDialogUtils.showDialog(getContext(), R.drawable.ic_popup_info, R.drawable.bg_dialog_solid,
                    null, getString(R.string.sign_auto_login_dialog_invalid_message), null,
                    null, null, getString(R.string.global_button_confirm), null, false);

            progressLayoutId = R.layout.progressbar;

            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            sharedPrefManager.deleteTokenIdV2();
            sharedPrefManager.setUpgradingFromV2(false);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager appModelManager) {
            closeProgress();

            Activity activity = getActivity();

            if (activity != null) {
                AlertDialogUtils.showNetworkNotWorkingDialog(activity, appModelManager, task);
            }
        }

        @Override
        public void postException(int code, String message) {
            super.postException(code, message);

            handleException(code, message);
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> exceptions) {
            super.postException(code, message, exceptions);

            handleException(code, message);
        }

        /**
         * Both postException overloads end here after their super call. Any error is treated like
         * an invalid token: show a generic message, reset the layout and clear the V2 state.
         */
        private void handleException(int code, String message) {
            Log.i(TAG, "Re-login exception, code = " + code + ", message = " + message);

            closeProgress();

            AlertDialogUtils.showDialog(getContext(), R.drawable.ic_popup_info, R.drawable.bg_dialog_solid,
                    null, getString(R.string.sign_auto_login_dialog_unknown_error), null,
                    null, null, getString(R.string.global_button_confirm), null, false);

            progressLayoutId = R.layout.progressbar;

            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            sharedPrefManager.deleteTokenIdV2();
            sharedPrefManager.setUpgradingFromV2(false);
        }
    }

    /**
     * Handles results of password, social and WeChat-code sign-ins.
     */
    private class GartetorSignHandler extends GartetorAPIResultHandlerV3<GartetorUser> {
        @Override
        protected void postResult(String action, GartetorUser data) {
            // A first login whose login type is neither "1" nor "0" goes to the binding page
            // instead of onLoggedIn. The binding activity's result (request 10007) then reaches
            // loadCheckingData(null).
            if (data != null && data.isFirstLogIn()) {
                if (!"1".equals(data.getLoginType()) && !"0".equals(data.getLoginType())) {
                    if (getActivity() != null) {
                        // If a first-login reward dialog is shown, its button leads to the binding
                        // page. If none is shown (false), the binding page opens at once.
                        boolean hasFirstTimeLoginReward = ActionFlowUtils.checkFirstTimeLoginReward(getContext(), new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                goToBindingPage();
                            }
                        });

                        if (!hasFirstTimeLoginReward) {
                            goToBindingPage();
                        }
                    }
                } else {
                    onLoggedIn(data);
                }
            } else {
                onLoggedIn(data);
            }
        }

        /**
         * Reads the typed account and password before the switch so the dialogs and follow-up
         * activities can prefill them. The return value tells whether one of the listed codes was
         * handled. Any other code is shown as a long toast.
         */
        private boolean handleException(int code, String msg, List<PackedData.ExceptionPair> exceptions) {
            boolean consumed = false;

            String acc = accView == null ? null : accView.getEditableText().trim();
            String pwd = pwdView == null ? null : pwdView.getEditableText();

            // Fall back to the account reported by the server when none was typed
            if (exceptions != null && TextUtils.isEmpty(acc) && exceptions.size() >= 2) {
                PackedData.ExceptionPair pair = exceptions.get(1);
                acc = pair.getValue();
            }

            closeProgress();

            switch (code) {
                case 20000006:
                    consumed = true;

                    // needToSignUp either shows the register dialog now or defers it to onResume.
                    needToSignUp(acc, pwd, msg);

                    break;
                case 20000016:
                    consumed = true;

                    // The server message appears as the password field's error, and updateViews
                    // then re-reads the field's validity for the login button.
                    pwdView.setErrorText(msg);

                    updateViews();

                    break;
                case 20000099:
                case 20000100:
                    consumed = true;

                    // Copied into a final local because the anonymous listener below captures it.
                    // The value may be the server-supplied fallback account.
                    final String account = acc;

                    AlertDialogUtils.showDialog(getContext(), R.drawable.ic_popup_question_mark, R.drawable.bg_dialog_solid,
                            null, msg, null,
                            null, null, getString(R.string.global_button_confirm), new View.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(View view) {
                                    VdsAgent.onClick(this, view);
                                    needToActiveAccount(account);
                                }
                            }, true);

                    break;
                default:
                    AlertDialogUtils.showTextToast(getActivity(), msg, Toast.LENGTH_LONG);

                    break;
            }

            return consumed;
        }

        @Override
        public void postException(int code, String message) {
            handleException(code, message, null);
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> exceptions) {
            handleException(code, message, exceptions);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager appModelManager) {
            closeProgress();

            Activity activity = getActivity();

            if (activity != null) {
                AlertDialogUtils.showNetworkNotWorkingDialog(activity, appModelManager, task);
            }
        }
    }

    /**
     * The only source of the layout inflated into the social buttons container in onCreateView.
     */
    private int getSocialMediaButtonsLayoutResource() {
        return R.layout.social_media_buttons_v3;
    }

    /**
     * The register button hands the account and password captured when the dialog was built to
     * goToRegister. The back button has no listener. message goes in the dialog's first text slot
     * and may be null.
     */
    private void showAccountNotFoundDialog(final String acc, final String pwd, String message) {
        AlertDialogUtils.showDialog(getActivity(), R.drawable.ic_popup_question_mark, R.drawable.bg_dialog_solid, message,
                getString(R.string.sign_menu_dialog_message), null,
                getString(R.string.global_dialog_button_back), null, getString(R.string.sign_menu_dialog_button_register),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        goToRegister(acc, pwd);
                    }
                }, true);
    }

    /**
     * Empty values are left out of the intent instead of being sent as empty extras. Request code
     * 10001 is shared with needToActiveAccount, so a RESULT_OK from either goes through
     * loadCheckingData(null).
     */
    private void goToRegister(String account, String password) {
        Activity activity = getActivity();

        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClass(activity.getApplicationContext(), GartetorSignUpActivity.class);

            if (!TextUtils.isEmpty(account)) {
                intent.putExtra(GartetorSignUpActivity.KEY_ACCOUNT, account);
            }

            if (!TextUtils.isEmpty(password)) {
                intent.putExtra(GartetorSignUpActivity.KEY_PASSWORD, password);
            }

            startActivityForResult(intent, 10001);
        }
    }

    /**
     * With a null user only the progress dialog closes. A token id marks the account as activated.
     * loadCheckingData gets the user directly instead of reading it from storage.
     */
    private void onLoggedIn(GartetorUser data) {
        closeProgress();

        if (data != null) {
            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            sharedPrefManager.setDisplayIntroduction(false);

            if (!TextUtils.isEmpty(data.getTokenId())) {
                sharedPrefManager.setAccountActived(true);
            }

            loadCheckingData(data);
        }
    }

    /**
     * Gets the outcome of a third-party sign-in started in onClick and turns it into a sign-in
     * with the app's own server.
     */
    private class SocialSignerRequestHandler extends SocialNetworkSigners.SocialNetworkSignInListener {
        SocialSignerRequestHandler(@IdRes int socialMediaNetworkId) {
            super(socialMediaNetworkId);
        }

        @Override
        public void onSignInFailure(int socialMediaId, String reason, String desc) {
            closeProgress();

            AlertDialogUtils.showIconWithTextToast(getActivity(), 0, reason, 0);
        }

        @Override
        public void onSingedIn(int socialMediaId, String account, Object customData) {
            // An empty account ends the flow silently.
            if (!TextUtils.isEmpty(account)) {
                AppModelManager amMgr = AppModelManager.shared();

                // For the WeChat button, a non-empty "web_login_code" in the Bundle custom data is
                // exchanged with weChatSignIn. Every other case, including WeChat without that
                // code, passes the raw custom data to socialSignIn.
                if (socialMediaId == R.id.btn_wechat && customData != null && !TextUtils.isEmpty(((Bundle) customData).getString("web_login_code"))) {
                    amMgr.weChatSignIn(((Bundle) customData).getString("web_login_code"), new GartetorSignHandler());
                } else {
                    amMgr.socialSignIn(socialMediaId, customData, new GartetorSignHandler());
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The social signer sees every result first, whatever the request code. Its progress
        // dialog is closed here because the third-party activity has returned.
        if (socialSigner != null) {
            closeProgress();

            socialSigner.onActivityOrFragmentResult(requestCode, responseCode, data);
        }

        switch (requestCode) {
            // Request 10000 comes from the forgot-password activity. On success the account it
            // returns is put in the field and a reset-password notice is shown.
            case 10000:
                if (responseCode == Activity.RESULT_OK) {
                    accView.setEditableText(data.getStringExtra("account"));

                    AlertDialogUtils.showDialog(getContext(), R.drawable.ic_popup_info, R.drawable.bg_dialog_solid,
                            "", getString(R.string.sign_dialog_message_reset_password), null, null, null,
                            getString(R.string.global_button_confirm), null, false);
                }

                break;
            // Requests 10001 (register or validation) and 10007 (binding) both pass null, so
            // loadCheckingData reads the signed-in user from AppModelHelper.
            case 10001:
            case 10007:
                if (responseCode == Activity.RESULT_OK) {
                    SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
                    sharedPrefManager.setDisplayIntroduction(false);

                    loadCheckingData(null);
                }

                break;
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    private void loadCheckingData(GartetorUser data) {
        // A progress dialog with no task attached. It uses progressLayoutId, so after an
        // auto-login it shows the auto-login layout.
        handleProgress((MusicPlayAlongTask) null, GartetorUtils.showProgressDialog(getActivity(), progressLayoutId, null));

        Activity activity = getActivity();

        // With no activity, gartetorUser keeps its value from an earlier call and is used below.
        if (activity != null) {
            AppModelHelper appModelHelper = AppModelHelper.appModelHelper(activity.getApplicationContext());

            if (data == null) {
                gartetorUser = appModelHelper.getUser();
            } else {
                gartetorUser = data;
            }
        }

        if (gartetorUser != null) {
            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();

            // Token, user id and credits are stored before the sync managers start.
            sharedPrefManager.setTokenId(gartetorUser.getTokenId());
            sharedPrefManager.setUserId(gartetorUser.getUserId());
            sharedPrefManager.setUserCredits(gartetorUser.getMyCredits());

            UsrProductSyncManager usrMgr = UsrProductSyncManager.shared();
            // The sync manager is created on demand when no shared instance exists yet. The second
            // null check covers init still leaving no instance.
            if (usrMgr == null) {
                UsrProductSyncManager.init(getContext().getApplicationContext());
                usrMgr = UsrProductSyncManager.shared();
            }

            if (usrMgr != null) {
                // Each sync task starts only if it is not already running, so a repeated sign-in
                // does not start duplicates.
                if (!usrMgr.userProductsTaskIsRunning()) {
                    usrMgr.startUserProductsSyncTask();
                }

                if (!usrMgr.userPlaylistSyncTaskIsRunning()) {
                    usrMgr.startUserPlaylistSyncTask();
                }
            }

            AnalyticManager analyticManager = AnalyticManager.shared();

            if (analyticManager != null) {
                analyticManager.sendLoginByGrowingio(gartetorUser.getUserId());
            }

            // Closed before navigation because goToHomeForSyncUserProducts finishes the host
            // activity.
            closeProgress();

            goToHomeForSyncUserProducts();

            // Tags later crash reports with this user's id, nickname and email.
            Crashlytics.setUserIdentifier(gartetorUser.getUserId());
            Crashlytics.setUserName(gartetorUser.getNickName());
            Crashlytics.setUserEmail(gartetorUser.getEmailAddress());
        } else {
            // No user was passed or found in storage, so the user is offered registration with the
            // typed account and password.
            onEmptyUserProfileAfterSignUp();
        }
    }

    private void startDataSync() {
        Activity activity = getActivity();

        if (activity != null) {
            MiladorDataSyncHelper dataSyncHelper = MiladorDataSyncHelper.getInstance();

            if (dataSyncHelper != null) {
                // Each row is fetched by its fixed id, enabled and written back. Without the
                // update call the change is not stored.
                RuntimeExceptionDao<DataSyncTaskTable, Integer> tasksDao = dataSyncHelper.getDao(activity.getApplicationContext());

                // user info
                DataSyncTaskTable task = tasksDao.queryForId(1);
                task.setEnabled(true);

                tasksDao.update(task);

                // receiving products
                task = tasksDao.queryForId(6);
                task.setEnabled(true);

                tasksDao.update(task);

                // notification count
                task = tasksDao.queryForId(9);
                task.setEnabled(true);

                tasksDao.update(task);

                // mission log
                task = tasksDao.queryForId(11);
                task.setEnabled(true);

                tasksDao.update(task);

                // products needing update
                task = tasksDao.queryForId(12);
                task.setEnabled(true);

                tasksDao.update(task);

                Application app = activity.getApplication();
                // Started only after all five rows are enabled, so the forced run includes them.
                dataSyncHelper.forceStartingSyncTask(app);
            }
        }
    }

    /**
     * finish() only schedules the activity to close, so getActivity() still returns it for the
     * broadcast and the start of the main activity that follow.
     */
    private void goToHomeForSyncUserProducts() {
        startDataSync();

        if (getActivity() != null) {
            getActivity().finish();
        }

        sendSignedIn();

        Activity activity = getActivity();

        if (activity != null) {
            ActivityStartupHelper.startMainActivity2(activity);
        }
    }

    /**
     * sendBroadcastSync delivers the sign-in broadcast to local receivers before it returns, so
     * they run before the main activity is started.
     */
    private void sendSignedIn() {
        if (gartetorUser != null) {
            GartetorUser user = gartetorUser;
            AnalyticManager analyticManager = AnalyticManager.shared();
            analyticManager.sendGrowingioCS(user);
        }

        Activity activity = getActivity();
        if (activity != null) {
            Intent intentBroadcast = GartetorUtils.sendSignedIn();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            localBroadcastManager.sendBroadcastSync(intentBroadcast);
        }
    }

    /**
     * The validation activity gets the account to activate. Its result uses request code 10001,
     * the same path as registration.
     */
    private void needToActiveAccount(String account) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(getActivity().getApplicationContext(), GartetorSignUpValidationActivity.class);
        i.putExtra(GartetorSignUpValidationActivity.KEY_ACCOUNT, account);
        startActivityForResult(i, 10001);
    }

    /**
     * Same deferral as onEmptyUserProfileAfterSignUp, but the dialog also shows the server
     * message.
     */
    private void needToSignUp(String account, String password, String message) {
        if (this.isResumed()) {
            showAccountNotFoundDialog(account, password, message);

            needShowAccountNotFoundMsg = false;
        } else {
            needShowAccountNotFoundMsg = true;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();

        // The fields are read for every click because both the login and register branches need
        // them.
        String acc = accView.getEditableText().trim();
        String pwd = pwdView.getEditableText();

        switch (id) {
            case R.id.btn_wechat:
            case R.id.btn_weibo:
            case R.id.btn_facebook:
                // The signer is kept in the field so onActivityResult can forward results to it.
                // An id with no signer (null) does nothing.
                socialSigner = SocialNetworkSigners.obtainSigner(getContext().getApplicationContext(), id);

                if (socialSigner != null) {
                    if (getActivity() instanceof SignMenuActivity) {
                        ((SignMenuActivity) getActivity()).setSocialSigner(socialSigner);
                    }

                    // The progress dialog is shown before the third-party flow starts.
                    // onActivityResult or onSignInFailure closes it.
                    handleProgress((AsyncTask) null, GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));

                    socialSigner.requestSignIn(this, id, null, new SocialSignerRequestHandler(id));
                }

                break;
            case R.id.btn_log_in:
                handleProgress((AsyncTask) null, GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));

                AppModelManager amMgr = AppModelManager.shared();

                if (amMgr != null) {
                    // The progress dialog stays open until GartetorSignHandler closes it through
                    // onLoggedIn, handleException or postNeedRetry.
                    amMgr.signIn(acc, pwd, new GartetorSignHandler());
                }

                break;
            case R.id.sign_menu_register_button:
                goToRegister(acc, pwd);

                break;
            case R.id.sign_menu_forgot_password_button:
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(v.getContext().getApplicationContext(), ForgetPasswordActivity.class);
                // Request 10000 is matched in onActivityResult to prefill the account and show the
                // reset notice.
                startActivityForResult(intent, 10000);

                break;
        }
    }

    /**
     * Reached from loadCheckingData when no user is found. It offers registration with no extra
     * message.
     */
    private void onEmptyUserProfileAfterSignUp() {
        closeProgress();

        String acc = accView.getEditableText().trim();
        String pwd = pwdView.getEditableText();

        if (this.isResumed()) {
            showAccountNotFoundDialog(acc, pwd, null);

            needShowAccountNotFoundMsg = false;
        } else {
            needShowAccountNotFoundMsg = true;
        }
    }

    /**
     * The activity gets the with_ignore_button extra set to true. Its RESULT_OK under request
     * 10007 leads to loadCheckingData(null).
     */
    private void goToBindingPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext().getApplicationContext(), BindAccountActivity.class);
        intent.putExtra("with_ignore_button", true);
        startActivityForResult(intent, 10007);
    }
}
