/*
 * Lets a user who signed in through a social platform bind a phone number before sign-in
 * completes. The social profile arrives as intent extras. The country code list starts with one
 * seed entry chosen by region and is then replaced by a list fetched in the background. Requesting
 * a verification code starts a 60-second countdown, and confirming sends one sign-in request that
 * carries both the profile and the phone details. updateViews redraws the changing parts of the
 * screen from countryCodeIndex and countDownTimer, and a broadcast receiver closes the screen once
 * the user-signed-in action arrives.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.SignInReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.TencentCountryCode;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.appwidget.SignInEventReceiver;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BindAcountActivityV2 extends GartetorActivity implements View.OnClickListener {
    private Button btn_send_verify_code;
    private TextView country_code;
    private EditText edit_number, edit_code;
    private TextView countdown_text;

    private String name;
    private String email;
    private String type;
    private String socialId;
    private String wechatOpenId;
    private String iconurl;

    /**
     * Once initCountryCode has run, this list holds at least the seed entry, and countryCodeIndex
     * must stay a valid position in it, because updateViews, sendVerifyCode and the dialog all
     * read get(countryCodeIndex).
     */
    private List<TencentCountryCode> countryCodeList = new ArrayList<>();
    private int countryCodeIndex;

    /**
     * A non-null timer means a countdown is running. countDownTick holds the whole seconds left
     * that are shown on the countdown label.
     */
    private CountDownTimer countDownTimer;
    private int countDownTick;

    /**
     * Registered in onCreate and unregistered in onDestroy. It finishes this screen once a sign-in
     * completes, whichever code path produced it.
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
        // Runs after onCreate, so the seed country code is already in place when the label is
        // drawn.
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_acount_v2);
        initViews();
        // The isRegistered guard keeps the receiver from being registered twice.
        if (!signInEventReceiver.isRegistered()) {
            signInEventReceiver.registerTo(this);
        }
    }

    private void initViews() {
        // Every profile field comes from the launching intent. type must be non-null, because
        // getPlatformByType switches on it and a switch on a null String throws
        // NullPointerException.
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        name = intent.getStringExtra("name");
        email = intent.getStringExtra("email");
        socialId = intent.getStringExtra("socialId");
        wechatOpenId = intent.getStringExtra("wechatOpenId");
        iconurl = intent.getStringExtra("iconurl");

        ImageView label_icon = (ImageView) findViewById(R.id.label_icon);
        ImageLoaderManager.getInstance(this).displayImage(iconurl, label_icon);
        TextView tv_nikename = (TextView) findViewById(R.id.tv_nikename);
        tv_nikename.setText(name+",你好");

        TextView tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_notice.setText(String.format("首次登录%s需要验证手机号", getPlatformByType(type)));

        country_code = (TextView) findViewById(R.id.country_code);
        country_code.setOnClickListener(this);

        edit_number = (EditText) findViewById(R.id.edit_number);
        edit_code = (EditText) findViewById(R.id.edit_code);

        btn_send_verify_code = (Button) findViewById(R.id.btn_send_verify_code);
        btn_send_verify_code.setOnClickListener(this);

        countdown_text = (TextView) findViewById(R.id.countdown_text);
        countdown_text.setOnClickListener(this);

        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        TextView service_notice = (TextView) findViewById(R.id.service_notice);
        // The policy text is HTML with a link. Its URLSpans are collected, all spans are cleared
        // from a copy, and each link is re-added over the same start and end range as a MyURLSpan.
        // Without clearSpans the original span would remain next to the tracking one.
        Spannable spannable = (Spannable) Html.fromHtml(
                getString(R.string.sign_up_policy,
                        GartetorUtils.loadUrlForSimpleWeb(this, R.string.pattern_policies,
                                getString(R.string.global_terms_n_privacy_policy))));
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannable);
        spannableStringBuilder.clearSpans();

        for (final URLSpan span : urlSpans) {
            spannableStringBuilder.setSpan(
                    new MyURLSpan(span.getURL()),
                    spannable.getSpanStart(span),
                    spannable.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        service_notice.setText(spannableStringBuilder);
        // LinkMovementMethod is what lets taps on the spans reach their onClick; without it the
        // links are shown but do nothing.
        service_notice.setMovementMethod(LinkMovementMethod.getInstance());
        initCountryCode();
    }

    /**
     * Maps login type codes "2" to "5" to a platform label. Any other code keeps the initial
     * value, which is the same label as type "5".
     */
    private String getPlatformByType(String type) {
        String platform = "微信";
        switch (type) {
            case "5":
                platform = "微信";
                break;
            case "4":
                platform = "QQ";
                break;
            case "3":
                platform = "微博";
                break;
            case "2":
                platform = "facebook";
                break;
        }
        return platform;
    }

    /**
     * Runs only while the list is empty. It picks the seed from the device region (mainland China,
     * then Taiwan, otherwise +1), selects it, and then starts the background fetch of the full
     * list.
     */
    private void initCountryCode() {
        if (countryCodeList.size() == 0) {
            TencentCountryCode seedCode = new TencentCountryCode();
            if (GartetorUtils.isInChina()) {
                seedCode.setId("86");
                seedCode.setName("86 中国");
            }else if (GartetorUtils.isInTaiwan()) {
                seedCode.setId("886");
                seedCode.setName("886 台灣");
            } else {
                seedCode.setId("1");
                seedCode.setName("United States " + "+1");
            }
            countryCodeList.add(seedCode);
            countryCodeIndex = 0;
            getCountryCodeList();
        }
    }

    private void getCountryCodeList() {
        // New CountryCodeHandler instances receive both the result and the failure.
        ModelApi modelApi = modelApiBuilder()
                .setPostResultListener(new CountryCodeHandler())
                .setPostExceptionListener(new CountryCodeHandler())
                .create();
        modelApi.start(new TaskRunner<List<TencentCountryCode>>() {
            @Override
            public void run(ModelApi api, TaskResultListener<List<TencentCountryCode>> listener) {
                AppModelManager.shared().getTencentCountryCodeList(listener);
            }
        });
    }

    private class CountryCodeHandler implements ModelApi.PostResultListener<List<TencentCountryCode>>, ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi api, String key, final List<TencentCountryCode> result) {
            // A null or empty result leaves the seed list untouched. A non-empty result is posted
            // to the main handler, so the list is only replaced on the UI thread, where
            // updateViews and the dialog read it.
            if (result != null && !result.isEmpty()) {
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
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable t) {
            // Failures are ignored, so the screen keeps working with the single seed code.
            return false;
        }
    }

    /**
     * Swaps in the fetched list and keeps the current choice by matching ids. For example, if the
     * seed "86" is at position 40 of the new list, the index becomes 40. With no match the index
     * falls back to 0. The label only reflects the change on the next updateViews.
     */
    @UiThread
    private void onCountryCodeList(List<TencentCountryCode> list) {
        TencentCountryCode selectedCountryCode = countryCodeList.get(countryCodeIndex);
        int selectedIndex = 0;
        for (TencentCountryCode code : list) {
            if (TextUtils.equals(code.getId(), selectedCountryCode.getId())) {
                selectedIndex = list.indexOf(code);
                break;
            }
        }

        countryCodeIndex = selectedIndex;
        countryCodeList.clear();
        countryCodeList.addAll(list);

    }

    private void showCountryCodeList() {
        String[] countryArray = new String[countryCodeList.size()];
        for (int i = 0; i < countryArray.length; i++) {
            countryArray[i] = countryCodeList.get(i).getName();
        }

        // No listener is attached to the list items, so a tap only moves the checked row. The
        // choice is applied when Confirm reads getCheckedItemPosition, and Cancel leaves
        // countryCodeIndex unchanged.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                AlertDialog dialog1 = (AlertDialog) dialog;
                ListView listView = dialog1.getListView();
                countryCodeIndex = listView.getCheckedItemPosition();
                updateViews();
                dialog1.dismiss();
            }
        };
        // The dialog opens with the current countryCodeIndex already checked.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setSingleChoiceItems(countryArray, countryCodeIndex, null)
                .setPositiveButton(R.string.global_button_confirm, clickListener)
                .setNegativeButton(R.string.global_button_cancel, null);
        if (builder instanceof AlertDialog.Builder) {
            // The dialog is shown through VdsAgent so the analytics SDK can observe it.
            VdsAgent.showAlertDialogBuilder(builder);
        } else {
            builder.show();
        }
    }

    private void updateViews() {
        TencentCountryCode code = countryCodeList.get(countryCodeIndex);
        // The label shows the id with a plus sign, e.g. id "886" becomes "+886". bindAcount later
        // reads this text back.
        String codeText = "+" + code.getId();
        country_code.setText(codeText);

        // While a countdown runs, the send button is hidden and the countdown label takes its
        // place.
        if (countDownTimer != null) {
            countdown_text.setVisibility(View.VISIBLE);
            btn_send_verify_code.setVisibility(View.GONE);
            countdown_text.setText("已发送 " + countDownTick + "s");
        } else {
            countdown_text.setVisibility(View.GONE);
            btn_send_verify_code.setVisibility(View.VISIBLE);
        }
    }

    private void sendVerifyCode() {
        String code = countryCodeList.get(countryCodeIndex).getId();
        String number = edit_number.getEditableText().toString().trim();
        // Nothing is sent when the selected id or the trimmed number is empty.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(number)) {
            return;
        }

        // The countdown starts only when the server responds successfully. Errors are left to
        // ResponseSubscriber.
        subscribe(AppModelManager.shared().sendVerifyCodeBySignUp(code, number),
                new RxUtils.ResponseSubscriber<String>(this, true) {
                    @Override
                    public void onResponseNext(String response) {
                        onSendVerifyCode();
                    }
                });

        // This runs right after subscribing, before any response, so it redraws with whatever
        // timer state already exists.
        updateViews();
    }

    /**
     * Opens the link as a plain URLSpan would, then reports a privacy-button event.
     */
    private class MyURLSpan extends URLSpan {

        public MyURLSpan(String url) {
            super(url);
        }

        @Override
        @Instrumented
        public void onClick(View widget) {
            VdsAgent.onClick(this, widget);
            super.onClick(widget);
            UMengAnalyticManager.getInstance().setAnalyticEventID(
                    "MobileBinding_PrivacyButton").trace();
        }
    }

    private void onSendVerifyCode() {
        edit_code.requestFocus();
        // Cancelling the previous timer keeps a single countdown writing countDownTick and
        // toggling the views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        final long millisInFuture = 60 * 1000L;
        // Ticks about once per second for 60 s. Integer division floors the value, so 59,400 ms
        // left shows as 59.
        countDownTimer = new CountDownTimer(millisInFuture, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTick = ((int) millisUntilFinished) / 1000;
                updateViews();
            }

            @Override
            public void onFinish() {
                // Setting the field back to null is how updateViews knows to show the send button
                // again.
                countDownTimer = null;
                updateViews();
            }
        };
        countDownTimer.start();
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Each button is dispatched by view id. Most branches log an analytics event before they
        // act.
        switch (v.getId()) {
            case R.id.country_code:
                showCountryCodeList();
                break;
            case R.id.btn_back:
                UMengAnalyticManager.getInstance().setAnalyticEventID("MobileBinding_BackButton").trace();
                finish();
                break;
            case R.id.btn_send_verify_code:
                UMengAnalyticManager.getInstance().setAnalyticEventID("MobileBinding_SendCodeButton").trace();
                sendVerifyCode();
                break;
            // Tapping the countdown label only reminds the user how many seconds are left before a
            // new code can be requested.
            case R.id.countdown_text: {
                Toast toast = Toast.makeText(this,
                        "验证码已发送，请稍后 " + countDownTick + " 秒后再试",
                        Toast.LENGTH_SHORT);
                if (toast instanceof Toast) {
                    VdsAgent.showToast(toast);
                } else {
                    toast.show();
                }
                break;
            }
            case R.id.btn_sign_up:
                UMengAnalyticManager.getInstance().setAnalyticEventID("MobileBinding_ConfirmButton").trace();
                bindAcount();
                break;
            default:
                break;
        }
    }

    private void bindAcount() {
        // Builds one request that nests the phone details inside the social media profile, with
        // the login type taken from the intent.
        SignInReqEntity signInReqEntity = new SignInReqEntity(this);
        signInReqEntity.setLoginType(type);

        SignInReqEntity.SocialMediaBean socialMediaBean = new SignInReqEntity.SocialMediaBean();
        socialMediaBean.setEmail(email);
        socialMediaBean.setHeadShot(iconurl);
        socialMediaBean.setName(name);
        socialMediaBean.setSocialID(socialId);
        socialMediaBean.setWechat_OpenID(wechatOpenId);

        SignInReqEntity.SocialMediaBean.PhoneBeanX phoneBeanX = new SignInReqEntity.SocialMediaBean.PhoneBeanX();
        phoneBeanX.setPhone(edit_number.getEditableText().toString().trim());
        phoneBeanX.setVerifyCode(edit_code.getEditableText().toString().trim());
        // The country code is read from the displayed label, so it carries the plus prefix, e.g.
        // "+86" rather than the bare id.
        phoneBeanX.setCountryCode(country_code.getText().toString().trim());
        socialMediaBean.setPhone(phoneBeanX);
        signInReqEntity.setSocialMedia(socialMediaBean);

        subscribe(AppModelManager.shared().signIn(signInReqEntity), new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
            @Override
            public void onResponseNext(GartetorUser user) {
                // Records the analytics sign-in under a short provider tag for each type code.
                // Other codes record nothing.
                switch (type) {//值为微信 (5)、QQ （4）、微博（3）、 Facebook （2）
                    case "2":
                        MobclickAgent.onProfileSignIn("FB", user.getUserId());
                        break;
                    case "3":
                        MobclickAgent.onProfileSignIn("WB", user.getUserId());
                        break;
                    case "4":
                        MobclickAgent.onProfileSignIn("QQ", user.getUserId());
                        break;
                    case "5":
                        MobclickAgent.onProfileSignIn("WC", user.getUserId());
                        break;
                }
                // Result code 10007 is set before the sign-in is handed on, so the launching
                // screen receives it when this one finishes. Finishing happens through
                // signInEventReceiver.
                setResult(10007);
                GartetorUtils.onSignIn(BindAcountActivityV2.this, user);
            }

            @Override
            public void onResponseError(Throwable e) {
                // A failed sign-in shows the exception message as a short toast.
                Toast toast = Toast.makeText(BindAcountActivityV2.this, e.getMessage(), Toast.LENGTH_SHORT);
                if (toast instanceof Toast) {
                    VdsAgent.showToast(toast);
                } else {
                    toast.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if registration actually happened, mirroring the check
        // in onCreate.
        if (signInEventReceiver.isRegistered()) {
            signInEventReceiver.unregisterFrom();
        }
    }

    @Override
    protected void setPageStart() {
        // The page name is reported to analytics for both page start and page end.
        MobclickAgent.onPageStart("MobileBinding");
    }

    @Override
    protected void setPageEnd() {
        MobclickAgent.onPageEnd("MobileBinding");
    }
}
