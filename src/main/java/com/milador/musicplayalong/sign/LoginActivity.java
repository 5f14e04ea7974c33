/*
 * Runs the login screen, where a segmented control switches between phone-number-plus-SMS-code
 * login and account-plus-password login, alongside buttons for WeChat, Weibo, Facebook and QQ
 * sign-in through the UMeng share SDK, with a web QR page used for WeChat when its app is missing.
 * The country-code list and the selected index are shared by the phone views, the code request,
 * the phone sign-in and the picker dialog. That list starts with one default entry and is replaced
 * when the fetched list arrives. Each successful login path ends in onSignIn. A social account the
 * server does not know yet is sent to the binding screen instead, and that screen's OK result
 * closes this one. A sign-in broadcast also closes this screen.
 */
package com.milador.musicplayalong.sign;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.UiThread;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaEntity;
import com.milador.musicplayalong.common.appmodel.entity3.CheckSocialMediaReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.SignInReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.TencentCountryCode;
import com.milador.musicplayalong.common.appmodel.entity3.WechatSignInEntity;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.appwidget.SignInEventReceiver;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.web.WeChatQRCodeWebActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginActivity extends GartetorActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request code for the WeChat QR web page; onActivityResult tells it apart from 10007, which
     * goToBindingPage uses for the binding screen.
     */
    private static final int REQUEST_CODE_WEB_VIEW = 1000;
    private SegmentedGroup segmentedGroup;

    private RadioButton rbpassword;
    private RadioButton rbmobile;

    private TextView country_code;
    private EditText edit_number;
    private EditText edit_code;
    private Button btn_send_verify_code;
    private TextView countdown_text;

    private RelativeLayout rl_password_login;

    private LinearLayout ll_mobile_login;

    /**
     * Holds at least one entry from initCountryCode on, and countryCodeIndex is always read as a
     * position in it, so anything that empties it must refill it before the next updateViews.
     */
    private List<TencentCountryCode> countryCodeList = new ArrayList<>();
    private int countryCodeIndex;

    /**
     * A non-null timer is the only signal that a code countdown is running; updateViews chooses
     * between the send button and the countdown text from this, and onFinish resets it to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Whole seconds left as of the last timer tick; it is read by updateViews and by the toast
     * shown when the countdown text is tapped.
     */
    private int countDownTick;


    private EditText edit_mail;
    private EditText edit_password;
    private TextView tv_forget_password;
    /**
     * Closes the screen when a sign-in broadcast arrives, which covers sign-ins finished
     * elsewhere, such as from the binding screen. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private SignInEventReceiver signInEventReceiver = new SignInEventReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if ("com.milador.musicplayalong.action.USER_SIGNED_IN".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
        // Stores the current time as the login start time on every resume, not only the first one.
        SharedPrefManager.shared().setLoginInitTime(System.currentTimeMillis());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final TextView serviceNotice = (TextView)findViewById(R.id.service_notice);
        // Builds the policy notice from an HTML string resource. Its link spans are then swapped
        // for MyURLSpan so that taps are also tracked as analytics events.
        Spannable text = (Spannable) Html.fromHtml(getString(R.string.sign_up_policy, GartetorUtils.loadUrlForSimpleWeb(this, R.string.pattern_policies, getString(R.string.global_terms_n_privacy_policy))));
        final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        final SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Removes the original URLSpans from the copy, so only the MyURLSpan instances added below
        // respond to taps. The start and end offsets are read from text, which has the same
        // character positions as style.
        style.clearSpans();
        for (URLSpan span : spans) {
            style.setSpan(new MyURLSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        serviceNotice.setText(style);
        // Without LinkMovementMethod the TextView would not send taps to the spans, so the links
        // would not open.
        serviceNotice.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_login).setOnClickListener(this);

        //最上方的改变登录的view
        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        segmentedGroup.setOnCheckedChangeListener(this);

        //包含两个radioButton
        rbpassword = (RadioButton) findViewById(R.id.rb_password);
        rbmobile = (RadioButton) findViewById(R.id.rb_mobile);

        //手机登录的view
        ll_mobile_login = (LinearLayout) findViewById(R.id.ll_mobile_login);
        country_code = (TextView) findViewById(R.id.country_code);
        country_code.setOnClickListener(this);

        edit_number = (EditText) findViewById(R.id.edit_number);
        edit_code = (EditText) findViewById(R.id.edit_code);
        btn_send_verify_code = (Button) findViewById(R.id.btn_send_verify_code);
        btn_send_verify_code.setOnClickListener(this);
        countdown_text = (TextView) findViewById(R.id.countdown_text);
        countdown_text.setOnClickListener(this);

        //密码登录的view
        rl_password_login = (RelativeLayout) findViewById(R.id.rl_password_login);
        edit_mail = (EditText) findViewById(R.id.edit_mail);
        edit_password = (EditText) findViewById(R.id.edit_password);
        tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
        tv_forget_password.setOnClickListener(this);

        findViewById(R.id.btn_wechat).setOnClickListener(this);
        findViewById(R.id.btn_weibo).setOnClickListener(this);
        findViewById(R.id.btn_facebook).setOnClickListener(this);
        // The QQ button gets a listener only when the QQ client is installed; otherwise it is
        // hidden.
        if (AppUtils.isQQClientAvailable(this)) {
            findViewById(R.id.btn_qq).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_qq).setVisibility(View.GONE);
        }
        initCountryCode();
        // The isRegistered check keeps the receiver from being registered twice on the same
        // instance.
        if (!signInEventReceiver.isRegistered()) {
            signInEventReceiver.registerTo(this);
        }
    }

    /**
     * 初始化国家码
     */
    private void initCountryCode() {
        // The list is seeded with exactly one default entry before the fetch, so
        // countryCodeList.get(countryCodeIndex) in updateViews, sendVerifyCode and phoneSignIn
        // always has an element at index 0, even if the fetch never returns.
        if (countryCodeList.size() == 0) {
            TencentCountryCode tencentCountryCode = new TencentCountryCode();
            if (GartetorUtils.isInChina()) {
                tencentCountryCode.setId("86");
                tencentCountryCode.setName("86 中国");
            }else if(GartetorUtils.isInTaiwan()){
                tencentCountryCode.setId("886");
                tencentCountryCode.setName("886 台灣");
            } else {
                tencentCountryCode.setId("1");
                tencentCountryCode.setName("United States +1");
            }
            countryCodeList.add(tencentCountryCode);
            countryCodeIndex  =0;
            getCountryCodeList();
        }
    }

    /**
     * 初始化请求国家码  +区号
     */
    private void getCountryCodeList() {
        // The same CountryCodeHandler type takes both the result and the exception. On failure
        // nothing changes, so the seeded default stays the only choice.
        final ModelApi.ModelApiBuilder modelApiBuilder = modelApiBuilder();
        modelApiBuilder.setPostResultListener(new CountryCodeHandler());
        modelApiBuilder.setPostExceptionListener(new CountryCodeHandler());
        modelApiBuilder.create().start(new TaskRunner<List<TencentCountryCode>>() {
            @Override
            public void run(ModelApi api, TaskResultListener<List<TencentCountryCode>> listener) {
                AppModelManager.shared().getTencentCountryCodeList(listener);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (signInEventReceiver.isRegistered()) {
            signInEventReceiver.unregisterFrom();
        }
    }

    /**
     * 第一次点击按钮时上报统计事件
     */
    private void checkIsFirst(){
        // Reports the first-click event once per activity instance; isFirst is never set back to
        // true.
        if (isFirst){
            isFirst = false;
            UMengAnalyticManager.getInstance()
                    .setAnalyticEventID("MobileLogin_ClickButton")
                    .trace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_LoginButton")
                        .trace();
                checkIsFirst();
                // Hides the keyboard before sign-in so it does not cover the progress or error
                // feedback.
                closeIME();
                if (isPhoneLogin()) {
                    phoneSignIn();
                } else {
                    passwordSignIn();
                }
                break;
            case R.id.btn_send_verify_code:
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_SendCodeButton")
                        .trace();
                checkIsFirst();
                sendVerifyCode();
                break;
            case R.id.country_code:
                showCountryCodeList();
                break;
            case R.id.countdown_text:
                // Tapping the running countdown only shows how many seconds remain, based on
                // countDownTick from the last tick.
                Toast.makeText(this, "验证码已发送，请稍后 " + countDownTick + " 秒后再试", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_forget_password: //忘记密码
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_ForgotPasswordButton")
                        .trace();
                checkIsFirst();
                startActivity(new Intent(this, ResetPasswordActivityV2.class));
                break;
            case R.id.btn_wechat: //微信
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_WeChatButton")
                        .trace();
                checkIsFirst();

                // With the WeChat app present, the SDK gets the user's data and calls
                // umAuthListener. Without it, a web QR page is opened for a result, and
                // onActivityResult reads the code it returns.
                if (AppUtils.isWeixinAvilible(this)) {
                  UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, umAuthListener);
              	} else{
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setClass(this, WeChatQRCodeWebActivity.class);
                  startActivityForResult(i, REQUEST_CODE_WEB_VIEW);
              	}
                break;
            case R.id.btn_weibo: //微博
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_WeiboButton")
                        .trace();
                checkIsFirst();
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, umAuthListener);
                break;
            case R.id.btn_facebook: //facebook
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_FBButton")
                        .trace();
                checkIsFirst();
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.FACEBOOK, umAuthListener);
                break;
            case R.id.btn_qq: //qq
                UMengAnalyticManager.getInstance()
                        .setAnalyticEventID("MobileLogin_QQButton")
                        .trace();
                checkIsFirst();
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, umAuthListener);
                break;
        }
    }

    /**
     * 密码登陆的
     */
    private void passwordSignIn() {
        // The account is trimmed but the password is not, so spaces in the password stay as typed.
        // Either field being empty makes the tap do nothing.
        final String account = edit_mail.getEditableText().toString().trim();
        final String password = edit_password.getEditableText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }
        SignInReqEntity entity = new SignInReqEntity(this);
        // Any account containing '@' is sent as an email login with type 1. Anything else is sent
        // as a phone login with type 0 and no country code, so for example "13800000000" goes
        // through the phone branch.
        if (account.contains("@")) {
            entity.setLoginType("1");
            SignInReqEntity.EmailBean emailBean = new SignInReqEntity.EmailBean();
            emailBean.setEmail(account);
            emailBean.setPassword(password);
            entity.setEmail(emailBean);
        } else {
            entity.setLoginType("0");
            SignInReqEntity.PhoneBean phoneBean = new SignInReqEntity.PhoneBean();
            phoneBean.setPhone(account);
            phoneBean.setPassword(password);
            entity.setPhone(phoneBean);
        }

        subscribe(AppModelManager.shared().signIn(entity), new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
            @Override
            public void onResponseNext(GartetorUser response) {
                // Only a non-null user is recorded with the PW tag and signed in; a null response
                // does nothing.
                if (response != null) {
                    MobclickAgent.onProfileSignIn("PW", response.getUserId());
                    onSignIn(response);
                }
            }

            @Override
            public void onResponseError(Throwable e) {
                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private boolean isPhoneLogin() {
        //是否为手机号登陆
        return segmentedGroup.getCheckedRadioButtonId() == R.id.rb_mobile;
    }

    private boolean isFirst = true;
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switches which input block is visible. Only the password tab records an analytics event
        // here.
        if (checkedId == R.id.rb_mobile) {
            ll_mobile_login.setVisibility(View.VISIBLE);
            rl_password_login.setVisibility(View.GONE);
        } else {
            ll_mobile_login.setVisibility(View.GONE);
            rl_password_login.setVisibility(View.VISIBLE);
            UMengAnalyticManager.getInstance()
                    .setAnalyticEventID("MobileLogin_PasswordLoginButton")
                    .trace();
            checkIsFirst();
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // Reads the selected country code, for example "86" from the seeded default for a
        // China-region device. An empty code or phone number returns before any request is made.
        final String countryCodeId = countryCodeList.get(countryCodeIndex).getId();
        final String phoneNumber = edit_number.getEditableText().toString().trim();
        if (TextUtils.isEmpty(countryCodeId) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        subscribe(AppModelManager.shared().sendVerifyCodeBySignUp(countryCodeId, phoneNumber),
                new RxUtils.ResponseSubscriber<String>(this, true) {
                    @Override
                    public void onResponseNext(String response) {
                        onSendVerifyCode();
                    }
                });
        // Refreshes the country code text at once. The countdown only begins when the request
        // succeeds and onSendVerifyCode runs.
        updateViews();
    }

    private void onSendVerifyCode() {
        // Moves focus to the code field so the user can type the received code straight away.
        edit_code.requestFocus();
        // Cancels any running timer before starting a new one, so that two timers do not both
        // write countDownTick and call updateViews.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts 60 seconds with 1-second ticks. Each tick redraws the countdown text, and
        // onFinish clears the timer so that updateViews shows the send button again.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies to millisUntilFinished before the division. For example, 59,400
                // ms gives 59,400 / 1000 = 59 seconds, because integer division drops the
                // remainder.
                countDownTick = (int) millisUntilFinished / 1000;
                updateViews();
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                updateViews();
            }
        }.start();
        updateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Every result goes to the share SDK first, so its own login flows can finish, before this
       // activity checks its two request codes.
       UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WEB_VIEW && resultCode == RESULT_OK && data != null) {
            // The QR page returns the WeChat authorization code in the "code" extra. A missing or
            // empty code, a cancelled result or a null intent stops here without any request.
            String code = data.getStringExtra("code");
            if (!TextUtils.isEmpty(code)) {
                subscribe(AppModelManager.shared().signInByWeChatCode(code), new RxUtils.ResponseSubscriber<WechatSignInEntity>(this, true) {
                    @Override
                    public void onResponseNext(WechatSignInEntity response) {
                        //已存在则直接登录, 否则用 WechatInfo 前往绑定
                        if (response.isIsExists()) {
                            onSignIn(response.getMemberInfo());
                        } else {
                            WechatSignInEntity.WechatInfoBean bean = response.getWechatInfo();
                            // Type "5" is the WeChat value in the mapping used by umAuthListener.
                            // The WeChat profile fields are passed through to the binding screen.
                            goToBindingPage("5", bean.getName(), bean.getEmail(), bean.getSocialID(), bean.getWechat_OpenID(), bean.getHeadShot());
                        }
                    }
                });
            }
        }

        //绑定账号界面成功返回后关闭登录界面
        if (requestCode == 10007 && resultCode == RESULT_OK){
            // Clears the introduction flag in shared preferences before this screen closes after a
            // successful binding.
            SharedPrefManager.shared().setDisplayIntroduction(false);
            finish();
        }
    }

    @Override
    protected void receiveEvent(MessageEvent event) {
        super.receiveEvent(event);
    }

    /**
     * 前往绑定账号的界面
     */
    private void goToBindingPage(String type, String name, String email, String socialId, String wechatOpenId, String iconUrl) {
        // The intent class is set against getApplicationContext, which this class overrides to
        // return the activity itself. The result comes back to onActivityResult under 10007.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getApplicationContext(), BindAcountActivityV2.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("email", email);
        intent.putExtra("socialId", socialId);
        intent.putExtra("wechatOpenId", wechatOpenId);
        intent.putExtra("iconurl", iconUrl);
        startActivityForResult(intent, 10007);
    }

    /**
     * 手机验证码登陆
     */
    private void phoneSignIn() {
        // Takes the country code from the same shared list and index as sendVerifyCode, so the
        // picker selection applies to both requests. All three fields must be non-empty or the
        // method returns silently.
        final String countryCodeId = countryCodeList.get(countryCodeIndex).getId();
        final String phoneNumber = edit_number.getEditableText().toString().trim();
        final String verifyCode = ((EditText) findViewById(R.id.edit_code)).getEditableText().toString();
        if (TextUtils.isEmpty(countryCodeId) || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(verifyCode)) {
            return;
        }
        // Only for country code 86 is the number checked locally with AppUtils.checkPhoneNumber
        // before sending; all other codes go straight to the server.
        if (countryCodeId.equals("86")) {
            if (!AppUtils.checkPhoneNumber(phoneNumber)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        SignInReqEntity entity = new SignInReqEntity(this);
        // Login type "0" with a country code and a verification code, unlike the phone branch of
        // passwordSignIn, which sends a password.
        entity.setLoginType("0");
        SignInReqEntity.PhoneBean phoneBean = new SignInReqEntity.PhoneBean();
        phoneBean.setCountryCode(countryCodeId);
        phoneBean.setPhone(phoneNumber);
        phoneBean.setVerifyCode(verifyCode);
        entity.setPhone(phoneBean);
        subscribe(AppModelManager.shared().signIn(entity), new RxUtils.ResponseSubscriber<GartetorUser>(this) {
            @Override
            public void onResponseNext(GartetorUser response) {
                MobclickAgent.onProfileSignIn("Mobile", response.getUserId());
                onSignIn(response);
            }

            @Override
            public void onResponseError(Throwable e) {
                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        updateViews();
    }

    //交给 GartetorUtils.onSignIn 完成登录
    private void onSignIn(GartetorUser gartetorUser) {
        GartetorUtils.onSignIn(this, gartetorUser);
    }

    private void closeIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the phone-number field's window token; any view in the window would work for hiding
        // the keyboard.
        View v = findViewById(R.id.edit_number);
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * 获取国家码回调
     */
    @UiThread
    private void onCountryCodeList(List<TencentCountryCode> result) {
        // Keeps the user's current choice when the list is replaced. For example, if "886" is
        // selected and the fetched list has "886" at position 5, the index becomes 5. If the id is
        // not found, the index falls back to 0.
        final TencentCountryCode tencentCountryCode = countryCodeList.get(countryCodeIndex);

        int index = 0;
        for (TencentCountryCode code : result) {
            if (TextUtils.equals(code.getId(), tencentCountryCode.getId())) {
                index = result.indexOf(code);
                break;
            }
        }
        countryCodeIndex = index;
        countryCodeList.clear();
        countryCodeList.addAll(result);
    }

    /**
     * 展示国家码
     */
    private void showCountryCodeList() {
        // The dialog lists entry names and starts with the current index checked. The item
        // listener is null, so a tap only moves the check mark, and nothing is saved until
        // Confirm.
        final String[] items = new String[countryCodeList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = countryCodeList.get(i).getName();
        }
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setSingleChoiceItems(items, countryCodeIndex, null)
                .setPositiveButton(R.string.global_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm reads the checked position from the dialog's ListView and saves
                        // it. Cancel closes the dialog and leaves countryCodeIndex unchanged.
                        countryCodeIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        updateViews();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.global_button_cancel, null).show();
    }

    @UiThread
    private void updateViews() {
        // Shows the selected code with a leading plus, for example "+86".
        final String countryCode = "+" + countryCodeList.get(countryCodeIndex).getId();
        country_code.setText(countryCode);

        final boolean countDown = countDownTimer != null;
        if (countDown) {
            countdown_text.setVisibility(View.VISIBLE);
            btn_send_verify_code.setVisibility(View.GONE);
            countdown_text.setText("已发送 " + countDownTick + "s");
        } else {
            countdown_text.setVisibility(View.GONE);
            btn_send_verify_code.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setPageStart() {
        MobclickAgent.onPageStart("MobileLogin");
    }

    @Override
    protected void setPageEnd() {
        MobclickAgent.onPageEnd("MobileLogin");
    }

    @Override
    public Context getApplicationContext() {
        // Returns the activity rather than the application, so every getApplicationContext call on
        // this object, including goToBindingPage, gets the activity.
        return this;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Receives the country-code fetch result. Null or empty lists are ignored, and a failure
     * leaves the seeded default in place.
     */
    private class CountryCodeHandler implements ModelApi.PostResultListener<List<TencentCountryCode>>,
            ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi modelApi, String s, final List<TencentCountryCode> result) {
            if (result != null && !result.isEmpty()) {
                // Posts to the main thread because onCountryCodeList changes the list that the UI
                // methods read and is marked @UiThread.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onCountryCodeList(result);
                    }
                });
            }
            return false;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable error) {
            return false;
        }
    }

    /**
     * Gets the platform's user data from the share SDK and asks the server whether that social
     * account is already linked. A linked account signs in and an unlinked one goes to the binding
     * screen. Errors and cancels are not acted on.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(final SHARE_MEDIA platform, int action, Map<String, String> data) {

            // Reads the fields the SDK returned under these keys. Any of them may be absent and is
            // then passed on as null.
            final String socialID = data.get("uid");
            final String wechatOpenID = data.get("openid");
            final String name = data.get("name");
            final String email = data.get("email");
            final String headShot = data.get("iconurl");

            CheckSocialMediaReqEntity checkSocialMedia = new CheckSocialMediaReqEntity(LoginActivity.this);
            // Platforms not listed in the switch keep the default value "5".
            String loginType = "5";//2：Facebook,3：weibo ,4：qq ,5：wechat
            switch (platform){
                case FACEBOOK:
                    loginType = "2";
                    break;
                case SINA:
                    loginType = "3";
                    break;
                case QQ:
                    loginType = "4";
                    break;
                case WEIXIN:
                    loginType = "5";
                    break;
            }
            // The final copy lets the anonymous subscriber below use the chosen type.
            final String finalType = loginType;
            checkSocialMedia.setLoginType(loginType);
            CheckSocialMediaReqEntity.SocialMediaBean socialMediaBean = new CheckSocialMediaReqEntity.SocialMediaBean();
            socialMediaBean.setName(name);
            socialMediaBean.setEmail(email);
            socialMediaBean.setHeadShot(headShot);
            socialMediaBean.setSocialID(socialID);
            socialMediaBean.setWechat_OpenID(wechatOpenID);

            checkSocialMedia.setSocialMedia(socialMediaBean);

            LoginActivity.this.subscribe(AppModelManager.shared().checkSocialMedia(checkSocialMedia),
                    new RxUtils.ResponseSubscriber<CheckSocialMediaEntity>(LoginActivity.this, true) {
                        @Override
                        public void onResponseNext(CheckSocialMediaEntity response) {
                            // A known account records a profile sign-in with a short tag per
                            // platform, then signs in with the member info from the server.
                            if (response.isExists()) {
                                switch (platform){
                                    case FACEBOOK:
                                        MobclickAgent.onProfileSignIn("FB",response.getMemberInfo().getUserId());
                                        break;
                                    case SINA:
                                        MobclickAgent.onProfileSignIn("WB",response.getMemberInfo().getUserId());
                                        break;
                                    case QQ:
                                        MobclickAgent.onProfileSignIn("QQ",response.getMemberInfo().getUserId());
                                        break;
                                    case WEIXIN:
                                        MobclickAgent.onProfileSignIn("WC",response.getMemberInfo().getUserId());
                                        break;
                                }
                                onSignIn(response.getMemberInfo());
                            } else {
                                // An unknown account goes to the binding screen with the same type
                                // and profile fields that were sent in the check.
                                goToBindingPage(finalType, name, email, socialID, wechatOpenID, headShot);
                            }
                        }
                    });
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    //添加链接的点击事件
    private class MyURLSpan extends URLSpan {
        public MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
            UMengAnalyticManager.getInstance()
                    .setAnalyticEventID("MobileLogin_PrivacyButton")
                    .trace();
        }
    }
}
