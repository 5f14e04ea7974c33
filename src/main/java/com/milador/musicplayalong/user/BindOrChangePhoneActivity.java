/*
 * Lets the user bind or change the phone number on their account. The user picks a calling code,
 * requests an SMS code, then submits number and code. `initViews` fills `countryCodeList` with one
 * entry chosen from the device region, then starts a fetch whose result replaces the list while
 * keeping the same selection. `updateViews` draws the selected code and either the send button or
 * a 60-second countdown, driven by `countDownTimer`. A successful bind returns the new bind list
 * to the caller as the activity result.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.BindAcountReqEntity;
import com.milador.musicplayalong.common.appmodel.entity3.BindListEntity;
import com.milador.musicplayalong.common.appmodel.entity3.TencentCountryCode;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;

import java.util.ArrayList;
import java.util.List;

public class BindOrChangePhoneActivity extends GartetorActivity implements View.OnClickListener {
    /**
     * Holds at least one entry once `initCountryCode` has run. `updateViews`, `sendVerifyCode` and
     * `bindOrChangePhone` all index it with `countryCodeIndex` without a bounds check.
     */
    private List<TencentCountryCode> countryCodeList = new ArrayList<>();
    /**
     * Position of the selected code in `countryCodeList`. It must be remapped whenever the list is
     * replaced, as `onCountryCodeList` does.
     */
    private int countryCodeIndex;
    private TextView country_code;
    private EditText edit_number;
    private EditText edit_code;
    private Button btn_send_verify_code;
    private TextView countdown_text;
    /**
     * Non-null only while a countdown is running. `updateViews` uses it as the flag for showing
     * `countdown_text` instead of the send button.
     */
    private CountDownTimer countDownTimer;
    /**
     * Whole seconds left on the current countdown, as last set by `onTick`. It is shown in the
     * label and in the wait toast.
     */
    private int countDownTick;
    private boolean isbound=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_or_change_phone);
        initViews();
    }

    private void initViews() {
        isbound=getIntent().getBooleanExtra("type",false);
        TextView tv_title= (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.bind_title_mobile_num));
        findViewById(R.id.btn_back).setOnClickListener(this);
        country_code = ((TextView) findViewById(R.id.country_code));
        country_code.setOnClickListener(this);
        edit_number = ((EditText) findViewById(R.id.edit_number));
        edit_code = ((EditText) findViewById(R.id.edit_code));
        btn_send_verify_code = ((Button) findViewById(R.id.btn_send_verify_code));
        btn_send_verify_code.setOnClickListener(this);
        countdown_text = ((TextView) findViewById(R.id.countdown_text));
        countdown_text.setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        // Runs after every view is bound, and before `onResume` calls `updateViews`, which reads
        // the list and the label views.
        initCountryCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.country_code:
                showCountryCodeList();
                break;
            case R.id.countdown_text:
                // This label only shows while a countdown is running, so tapping it reports the
                // remaining wait instead of sending again.
                Toast.makeText(this, "验证码已发送，请稍后 " + countDownTick + " 秒后再试",
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_send_verify_code:
                sendVerifyCode();
                break;
            case R.id.btn_sign_up:
                bindOrChangePhone();
            default:
                break;
        }
    }

    private void bindOrChangePhone() {
        // The verify code is read through a fresh `findViewById` on the same id as `edit_code`. If
        // any of the three fields is empty, the method returns without feedback.
        final String countryCode = countryCodeList.get(countryCodeIndex).getId();
        final String phone = edit_number.getEditableText().toString().trim();
        String verifyCode = ((EditText) findViewById(R.id.edit_code)).getEditableText().toString();
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(verifyCode)) {
            return;
        }
        // country ids are stored without the leading "+"
        if ((countryCode.equals("86") || countryCode.equals("+86")) && !AppUtils.checkPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        BindAcountReqEntity entity=new BindAcountReqEntity();
        // Bind type "0" is the value this screen sends for a phone binding.
        entity.setBindType("0");
        BindAcountReqEntity.PhoneBean phoneEntity=new BindAcountReqEntity.PhoneBean();
        phoneEntity.setCountryCode(countryCode);
        phoneEntity.setPhone(phone);
        phoneEntity.setVerifyCode(verifyCode);
        entity.setPhone(phoneEntity);
        // On a non-null response, the new bind list goes back under the "data" key with
        // `RESULT_OK` and the screen closes. A null response leaves the screen open. Errors show
        // the exception message in a toast.
        subscribe(AppModelManager.shared().bindingAccount(entity), new RxUtils.ResponseSubscriber<BindListEntity>(this,true) {
            @Override
            public void onResponseNext(BindListEntity result) {
                if (result!=null){
                    Intent intent=new Intent();
                    intent.putParcelableArrayListExtra("data",result.getBindList());
                    BindOrChangePhoneActivity.this.setResult(Activity.RESULT_OK,intent);
                    BindOrChangePhoneActivity.this.finish();
                }
            }

            @Override
            public void onResponseError(Throwable e) {
                Toast.makeText(BindOrChangePhoneActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initCountryCode() {
        // The guard means the default entry and the fetch are created only while the list is
        // empty.
        if (countryCodeList.size() == 0) {
            TencentCountryCode countryCode = new TencentCountryCode();

            // The default depends on the device region. China gives "86", Taiwan gives "886", and
            // anything else gives "1". This keeps the screen usable before, or without, the
            // fetched list.
            if (GartetorUtils.isInChina()) {
                countryCode.setId("86");
                countryCode.setName("86 中国");
            } else if (GartetorUtils.isInTaiwan()) {
                countryCode.setId("886");
                countryCode.setName("886 台灣");
            } else {
                countryCode.setId("1");
                countryCode.setName("United States +1");
            }
            countryCodeList.add(countryCode);
            countryCodeIndex = 0;
            getCountryCodeList();
        }
    }

    private void getCountryCodeList() {
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        CountryCodeHandler handler = new CountryCodeHandler();
        builder.setPostResultListener(handler);
        builder.setPostExceptionListener(handler);
        builder.create().start(new TaskRunner<List<TencentCountryCode>>() {
            @Override
            public void run(ModelApi api,
                            TaskResultListener<List<TencentCountryCode>> postResultListener) {
                AppModelManager.shared().getTencentCountryCodeList(postResultListener);
            }
        });
    }

    /**
     * The dialog passes a null item listener, so tapping a row only moves the check mark. The
     * selection is read from the list view when confirm is pressed, and cancel leaves
     * `countryCodeIndex` unchanged.
     */
    private void showCountryCodeList() {
        String[] strings = new String[countryCodeList.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = countryCodeList.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT).setSingleChoiceItems(strings, countryCodeIndex, null)
                .setPositiveButton(R.string.global_button_confirm,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BindOrChangePhoneActivity.this.countryCodeIndex = ((AlertDialog) dialog)
                        .getListView().getCheckedItemPosition();
                updateViews();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.global_button_cancel, null);


       builder.show();
    }

    private void onSendVerifyCode() {
        edit_code.requestFocus();
        // Cancelling any running timer first keeps a single countdown ticking after a resend.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division. For example, 59 000 ms left gives 59.
                countDownTick = (int) millisUntilFinished / 1000;
                updateViews();
            }

            @Override
            public void onFinish() {
                // Clearing the field before `updateViews` brings the send button back once the 60
                // seconds end.
                countDownTimer = null;
                updateViews();
            }
        };
        countDownTimer.start();
        updateViews();
    }

    /**
     * The countdown does not start here. It starts only in `onSendVerifyCode`, when the server's
     * response arrives, so a failed request leaves the send button visible.
     */
    private void sendVerifyCode() {
        String countryCode = countryCodeList.get(countryCodeIndex).getId();
        String phoneNumber = edit_number.getEditableText().toString().trim();
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        RxUtils.ResponseSubscriber<String> subscriber = new RxUtils.ResponseSubscriber<String>(this,true) {
            @Override
            public void onResponseNext(String s) {
                onSendVerifyCode();
            }
        };
        subscribe(AppModelManager.shared().sendVerifyCodeBySignUp(countryCode, phoneNumber), subscriber);
        updateViews();
    }

    private void updateViews() {
        // Ids are stored without the "+", so it is added here for display. For example, "886" is
        // shown as "+886".
        String countryCode = "+" + countryCodeList.get(countryCodeIndex).getId();
        country_code.setText(countryCode);

        if (countDownTimer != null) {
            countdown_text.setVisibility(View.VISIBLE);
            btn_send_verify_code.setVisibility(View.GONE);
            countdown_text.setText("已发送 " + countDownTick + "s");
        } else {
            countdown_text.setVisibility(View.GONE);
            btn_send_verify_code.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The fetched list replaces the default list. The selection is moved to the entry with the
     * same id, so a default of "886" found at position 3 becomes index 3. If the id is not in the
     * fetched list, the first entry is selected. The label is not redrawn here; it changes on the
     * next `updateViews`.
     */
    private void onCountryCodeList(List<TencentCountryCode> fetchedList) {
        TencentCountryCode old = countryCodeList.get(countryCodeIndex);

        int index = 0;
        for (TencentCountryCode tencentCountryCode : fetchedList) {
            if (TextUtils.equals(tencentCountryCode.getId(), old.getId())) {
                index = fetchedList.indexOf(tencentCountryCode);
                break;
            }
        }

        countryCodeIndex = index;
        countryCodeList.clear();
        countryCodeList.addAll(fetchedList);
    }

    /**
     * Receives the result and any failure of the country list fetch. On failure nothing happens,
     * and the default single-entry list stays in use.
     */
    private class CountryCodeHandler
            implements ModelApi.PostResultListener<List<TencentCountryCode>>,
            ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi api, String id,
                                  final List<TencentCountryCode> result) {
            // A null or empty result is ignored, which keeps the list non-empty. A usable list is
            // handed to the main thread, so it is only replaced on the UI thread, where the views
            // and click handlers read it.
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
        public boolean postException(ModelApi api,
                                     MusicPlayAlongTask task,
                                     MusicPlayAlongManager manager, Throwable exception) {
            return false;
        }
    }
}
