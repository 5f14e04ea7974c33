/*
 * Screen where the user enters the SMS one-time code for a pending AllPay credit-card purchase,
 * submits it, and can ask for a new code once a countdown ends. On resume it asks
 * CreditTransactionManager for the transaction whose id came with the launching intent. The
 * manager's callbacks are registered in onCreate and removed in onDestroy; they fill in that
 * transaction and drive each step: validating the code, checking the order status on the server,
 * then broadcasting the outcome and finishing. Asking for a new code builds a fresh transaction
 * status, re-creates the order and has AllPay process it, which restarts the countdown. While a
 * code is awaited, a background task polls the SMS inbox every three seconds and fills the field
 * with the first four-digit run found in a matching message.
 */
package com.milador.musicplayalong.credit;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.common.appmodel.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.CreditCard;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.ecpay.tw.mobilesdk.API_Base;
import com.ecpay.tw.mobilesdk.EcpayBackgroundTaskCompleted;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

/**
 * 輸入信用卡驗證碼
 *
 */
public class OtpInputActivity extends MiladorActivity implements EcpayBackgroundTaskCompleted
        , GartetorEditText.TextValidateListener {

    /**
     * Request code that onRequestPermissionsResult matches to start the SMS scanner once the
     * permission is granted.
     */
    private static final int REQ_CODE_ASK_SMS = 100;

    /**
     * Bundle key under which onSaveInstanceState stores the remaining countdown seconds and
     * onRestoreInstanceState reads them back.
     */
    private static final String KEY_COUNTING_SEDOND = "counting_second";
    /**
     * Seconds left before a new code may be requested. The timer writes it through setCountdown
     * under lock, and onResume reads it to decide whether to start a timer or only show the resend
     * label.
     */
    private int countdownSecs = 120;    // second
    /**
     * Full countdown length, used when a new timer is created after the previous countdown reached
     * zero.
     */
    private static final int COUNTDOWN_BEGIN = 120; // second
    /**
     * Value that verificationQuota is reset to each time the countdown is started or restarted.
     */
    private final int MAX_VERIFICATION_TIMES = 1;
    /**
     * 使用者的手機號碼，作為驗證碼輸入欄位的提示用
     */
    public static final String KEY_MOBILE_NUMBER = "mobiel_number";
    /**
     * Current resend timer. It stays null until onResume or a resend result starts one, and it is
     * replaced once its isFinished flag is set.
     */
    private CDTimer cdTimer = null;
    /**
     * Monitor guarding countdownSecs in setCountdown and getCountdown.
     */
    private Object lock = new Object();
    private TextView countdownText, numberDisplayText;
    private View sendBtn;
    /**
     * Background SMS polling task; a new instance is created for every scan because an AsyncTask
     * can execute only once.
     */
    private OtpCodeScanner scannerTask;
    /**
     * Whether the screen still expects an OTP by SMS; onResume restarts the scanner only while
     * this is true. It is cleared when a code is found, when the user submits or asks to resend,
     * or when the countdown runs out.
     */
    private boolean isWaittingOtp = true;
    private GartetorEditText otpCodeEditor;
    /**
     * Reset to MAX_VERIFICATION_TIMES on each timer start and passed to
     * showVerificationErrorMessage.
     */
    private int verificationQuota = MAX_VERIFICATION_TIMES;

    /**
     * Id taken from the launching intent and used on resume to look up the transaction; it is -1
     * when the extra is missing.
     */
    private int transactionId;
    /**
     * Status of the transaction this screen works on. It is set either from the looked-up
     * transaction or from a newly established status after a resend request, and it filters later
     * lookup results by transaction id.
     */
    private CreditTransactionStatus transStatus;
    /**
     * Transaction being paid. The button handlers and result callbacks act only when it is an
     * AllPayTransaction and otherwise do nothing.
     */
    private CreditTransaction transaction;

    @Override
    protected void onDestroy() {
        // A finished timer needs no cancel; a running one is cancelled so that its tick callbacks
        // stop updating this activity's views.
        if (this.cdTimer != null) {
            if (this.cdTimer.isFinished == false) {
                this.cdTimer.cancel();
                this.cdTimer = null;
            }
        }

        // Unregisters the listeners added in onCreate, so the shared manager stops calling back
        // into this activity once it is gone.
        CreditTransactionManager creditTransManager = CreditTransactionManager.shared();
        creditTransManager.removeOnTransactionStatusEstablishListener(this.statusCreateListener);
        creditTransManager.removeOnTransactionDataListener(this.transDataObserver);
        creditTransManager.removeOnCreditTransactionEventListener(this.creditTransHandler);

        // Tells the AllPay transaction that the screen driving it is being destroyed.
        if (this.transaction instanceof AllPayTransaction) {
            AllPayTransaction allpayTrans = (AllPayTransaction) this.transaction;
            allpayTrans.onDestoryOrDie();
        }
        // Cancels the SMS polling task so it does not keep querying the inbox after the screen
        // closes.
        stopOtpScanner();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this
                , this.activityHelper
                , this.getString(R.string.crd_creditcard_otp_actionbar_title)
                , true
                , null);

        Intent intent = getIntent();
        // Defaults to -1 when the caller passed no transaction id.
        this.transactionId = intent.getIntExtra("extra_trans_id", -1);

        // 交易狀態建立傾聽 (非流水號透過此來建立, 一開始要得到流水號)
        CreditTransactionManager creditTransManager = CreditTransactionManager.shared();
        // The manager is a shared instance created on demand; it is initialised here with the
        // application context if none exists yet, so the listener registration below does not run
        // on null.
        if (creditTransManager == null) {
            CreditTransactionManager.init(getApplicationContext());
            creditTransManager = CreditTransactionManager.shared();
        }
        // Listeners are registered here, before onResume triggers the lookup, so the lookup result
        // and any later resend replies reach this activity.
        creditTransManager.setOnTransactionStatusEstablishListener(this.statusCreateListener);
        // 交易狀態資料新增傾聽
        creditTransManager.addOnTransactionDataListener(this.transDataObserver);
        creditTransManager.addOnCreditTransactionEventListener(this.creditTransHandler);

        // 完成驗證, 輸入該碼
        setContentView(R.layout.otp_code_validation_layout);

        // The mobile number passed by the caller is shown masked in the title; a missing number
        // yields null from getMaskedPhoneNumber.
        String phoneNumber = this.getIntent().getStringExtra(KEY_MOBILE_NUMBER);
        phoneNumber = getMaskedPhoneNumber(phoneNumber);

        ClickedHandler clickedHandler = new ClickedHandler();
        this.numberDisplayText = (TextView) findViewById(R.id.otp_input_number_display);
        this.numberDisplayText.setText(this.getString(R.string.crd_creditcard_otp_title, phoneNumber));
        // The activity validates the code field itself through onValidate, and the result controls
        // whether the send button is enabled.
        this.otpCodeEditor = (GartetorEditText) findViewById(R.id.input_edit_text);
        this.otpCodeEditor.setTextValidateListener(this);
        this.sendBtn = findViewById(android.R.id.button1);
        this.sendBtn.setOnClickListener(clickedHandler);
        this.countdownText = (TextView) findViewById(R.id.countdown_text);
        // The countdown label doubles as the resend button; onCountdowning enables it only when
        // the countdown reaches zero.
        this.countdownText.setOnClickListener(clickedHandler);
    }

    // 處理輸入驗證
    @Override
    public String onValidate(GartetorEditText view, String input) {
        // Only the OTP field is checked. An empty code yields an error text carrying the
        // configured error number, and any non-empty input of any length passes with an empty
        // string. Other views always pass.
        if (view.getId() == R.id.input_edit_text) {
            return TextUtils.isEmpty(input) ? "Empty code (" + this.getResources().
                    getInteger(R.integer.err_empty_validation_code) + ")" : "";
        }
        return "";
    }

    @Override
    public void onValidateChanged(GartetorEditText view, boolean valid) {
        // Each change in validity re-evaluates the send button.
        updateViews();
    }

    private void updateViews() {
        sendBtn.setEnabled(otpCodeEditor.isValid());
    }

    // 事件處理器
    private class ClickedHandler implements View.OnClickListener {
        /**
         * Handles both the send button and the resend label. A click does nothing without network
         * access, or before the looked-up transaction is an AllPayTransaction. The view is made
         * unclickable while the handler runs and clickable again at the end, while the actual work
         * finishes later in the manager callbacks.
         */
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (GartetorUtils.checkNetwork(OtpInputActivity.this) == false) {
                return;
            }
            v.setClickable(false);
            int id = v.getId();

            AllPayTransaction allpayTrans = null;

            if (transaction instanceof AllPayTransaction) { // 此時實體必為 AllPayTransaction
                allpayTrans = (AllPayTransaction) transaction;
            }

            if (allpayTrans == null) {
                v.setClickable(true);
                return;
            }

            // Read before branching so the send path can put the typed code on the order.
            String otpCode = (otpCodeEditor == null)
                    ? null : otpCodeEditor.getEditableText().toString();
            if (id == android.R.id.button1) {
                     /*
                    停止掃描簡訊, 以免同時掃描
                 */
                if (scannerTask != null) {
                    // Stops a running SMS scan so it cannot overwrite the field with a different
                    // code after the user has submitted.
                    if (scannerTask.getStatus() == AsyncTask.Status.RUNNING && scannerTask.isCancelled() == false) {
                        scannerTask.cancel(true);
                        isWaittingOtp = false;
                    }
                }
                // 收起輸入法
                View view = getCurrentFocus();
                // Hides the soft keyboard of whichever view has focus; nothing is done when no
                // view has focus.
                if (view != null) {
                    InputMethodManager inputMgr = (InputMethodManager) OtpInputActivity.this.getSystemService(OtpInputActivity.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Only an AllPayBuyCredit order carries an OTP; for any other order the send click
                // does nothing further.
                if (allpayTrans != null && allpayTrans.getOrder() instanceof AllPayBuyCredit) {
                    AllPayBuyCredit cr = (AllPayBuyCredit) allpayTrans.getOrder();

                    handleProgress(GartetorUtils.showProgressDialog(OtpInputActivity.this, R.layout.progressbar, null));
                    cr.setOtpCode(otpCode);
                    CreditTransactionManager creditManager = CreditTransactionManager.shared();
                    if (creditManager != null) {
                        // The result arrives in creditTransHandler.onCreditOrderValidated, which
                        // hands it to onOtpVerified on the UI thread.
                        creditManager.validateCreditOrder(OtpInputActivity.this, allpayTrans);
                    }
                }
            } else if (id == R.id.countdown_text) {
                // Resend path: stops scanning for the old code, then asks the server for a new
                // transaction status. The new status copies the current transaction's IAP type,
                // product id and target id, with type 2. The reply arrives in
                // statusCreateListener, which re-creates the order.
                stopOtpScanner();
                isWaittingOtp = false;
                CreditTransaction trans = transaction;
                String iapType = (trans == null) ? null : trans.getIapType();
                String productId = (trans == null) ? null : trans.getProductId();
                String targetId = (trans == null) ? null : trans.getTargetId();
                TransactionStatusBuilder build = TransactionStatusBuilder.obtain();
                build.setModifyDateTime(new Date(System.currentTimeMillis()))
                        .setIapType(iapType).setProdId(productId)
                        .setTargetId(targetId).setType(2);
                handleProgress(GartetorUtils.showProgressDialog(OtpInputActivity.this, R.layout.progressbar, null));
                CreditTransactionManager creditManager = CreditTransactionManager.shared();
                if (creditManager != null) {
                    creditManager.createTransactionStatus(build.build());
                }
            }
            v.setClickable(true);
        }
    }

    /**
     * Final step after the server reports the order status. A payMsg of "1" shows a success toast
     * and broadcasts CREDIT_PURCHASED with the id of this screen's transaction status. Any other
     * value, including null, shows a failure toast and opens an email draft with the order
     * details. The screen finishes in both cases.
     */
    private void onAllPayOrderStatusChecked(CreditTransaction trans, String payMsg) {
        //1: 付款結果為成功
        if (TextUtils.equals(payMsg, "1")){
            AlertDialogUtils.showIconWithTextToast(this
                    , R.drawable.ic_toast_succeeded
                    , getString(R.string.crd_creditcard_toast_purchase_succeeded)
                    , Toast.LENGTH_SHORT);

            Intent intent = new Intent("com.milador.musicplayalong.action.CREDIT_PURCHASED");
            intent.putExtra("extra_trans_id"
                    , this.transaction.getStatus().getTransactionId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            AlertDialogUtils.showTextToast(this
                    ,getString(R.string.global_msg_credit_purchase_transaction_fail)
                    , Toast.LENGTH_SHORT);

            startToSendEmail(null);
        }

        this.finish();
    }

    private static final String NEW_LINE = "\r\n";
    /**
     * Prepares a support email for a failed purchase, but only when the current transaction is an
     * AllPayTransaction. Missing user or order fields become empty strings and a missing amount
     * becomes "0", so every body line is filled. The subject is the failure message followed by
     * the merchant trade number.
     */
    private void startToSendEmail(String code){
        if (this.transaction instanceof AllPayTransaction){
            AllPayBuyCredit order = (AllPayBuyCredit)((AllPayTransaction) this.transaction)
                    .getStatus().getOrder();

            GartetorUser user = UserUtils.getUser(getApplicationContext());
            /*
                使用者信箱
             */
            String mail = user == null ? "" : user.getEmailAddress();
            /*
                訂單編號
             */
            String tradeNo = (order == null ? "" : order.getMerchantTradeNo());
            /*
                產生訂單時間
             */
            String tradeDate = (order == null ? "" : order.getMerchantTradeDate());
            /*
                app 版本名稱
             */
            String appVer = AppUtils.getAppVersion(getApplicationContext());
            /*
                商品名稱
             */
            String itemName = (order == null ? "" : order.getItemName());
            /*
                商品金額
             */
            String price = (order == null || order.getTotalAmount() == null ? "0"
                    : String.valueOf(order.getTotalAmount()));

            /*
                Email 主旨
             */
            String subject = getString(R.string.otp_code_msg_transaction_fail) + tradeNo;

            // Each detail goes on its own CRLF-separated line, in this order: email, trade number,
            // trade date, app version, item name, price.
            String mailBody = getString(R.string.crd_creditcard_order_user_email, mail)
                    + NEW_LINE + getString(R.string.crd_creditcard_order_number, tradeNo)
                    + NEW_LINE + getString(R.string.crd_creditcard_order_trande_date, tradeDate)
                    + NEW_LINE + getString(R.string.crd_creditcard_order_app_ver, appVer)
                    + NEW_LINE + getString(R.string.crd_creditcard_order_product_name, itemName)
                    + NEW_LINE + getString(R.string.crd_creditcard_order_product_price, price);

            Intent intent = GartetorUtils.openEmail(getApplicationContext(), subject, mailBody);
            try{
                // Shown through a chooser so the user picks the mail app. When no app can handle
                // the intent, a toast reports that no email client is installed instead of the
                // activity crashing.
                startActivity(Intent.createChooser(intent, getString(R.string.global_send_email)));
            }
            catch (ActivityNotFoundException ex){
                Toast toast = Toast.makeText(this
                        , getString(R.string.global_no_email_client_installed)
                        , Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        }
    }

    /**
     * 手機號碼以*取代中間約一半的數字
     *
     * @param number 手機號碼
     * @return 遮蔽後的號碼, 號碼為空時回傳 null
     */
    private String getMaskedPhoneNumber(String number) {
        // Masks roughly the middle half of the number. Example: for the 10-character 0123456789,
        // maskLength is 10/2 = 5 and offset is (10 - 5)/2 = 2, so the result is 01*****789.
        // Characters outside the masked span are appended through Character.getNumericValue, so
        // each digit is written back as the same digit.
        if (TextUtils.isEmpty(number) == false) {
            StringBuilder sb = new StringBuilder();
            int maskLength = number.length() / 2;
            int offset = (number.length() - maskLength) / 2;
            for (int index = 0; index < number.length(); index++) {
                if (index < offset) {
                    sb.append(Character.getNumericValue(number.charAt(index)));
                } else if (index < (offset + maskLength)) {
                    sb.append("*");
                } else {
                    sb.append(Character.getNumericValue(number.charAt(index)));
                }
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the remaining seconds, so onResume continues the countdown from where it
            // stopped instead of restarting it from the full length.
            this.countdownSecs = savedInstanceState.getInt(KEY_COUNTING_SEDOND);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(KEY_COUNTING_SEDOND, this.countdownSecs);
        }
    }

    /**
     * 掃描簡訊
     */
    private void startOtpScanner() {
        // remove previous scanner if exists
        stopOtpScanner();
        // create scanner for scanning purpose
        scannerTask = new OtpCodeScanner();
        // Any previous scanner was cancelled just above, so at most one task polls the inbox at a
        // time.
        scannerTask.execute();
    }

    private void stopOtpScanner() {
        // cancel(true) interrupts the worker thread, which ends its sleep early; the poll loop
        // then sees isCancelled and returns. A task that is already cancelled or finished is left
        // alone.
        if (scannerTask != null && scannerTask.isCancelled() == false) {
            if (scannerTask.getStatus() != AsyncTask.Status.FINISHED) {
                scannerTask.cancel(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume for the analytics session.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_ASK_SMS:
                // The scanner starts only when the first requested permission was granted; on a
                // denial or an empty result the user has to type the code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startOtpScanner();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 取得交易狀態
        CreditTransactionManager creditTransManager = CreditTransactionManager.shared();
        if (creditTransManager != null) {
            // Triggers the lookup whose result arrives in transDataObserver. This runs on every
            // resume, so the transaction is fetched again each time the screen returns.
            creditTransManager.getTransaction(this.transactionId);
        }
        /*
            倒數為 0 代表倒數已經結束, 只更新顯示
         */
        if (this.countdownSecs == 0){
            onCountdowning(this.countdownSecs);
        }
        else if (this.cdTimer == null || this.cdTimer.isFinished) {
            startOrRestartCountdownTimer();
            isWaittingOtp = true;
        }
        // While a code is still expected, a fresh scanner replaces any previous one. onStop
        // cancelled the old one, so scanning resumes from the stored request time.
        if (isWaittingOtp) {
            if (scannerTask != null && scannerTask.isCancelled() == false
                    && scannerTask.getStatus() != AsyncTask.Status.RUNNING) {
                scannerTask.cancel(true);
            }
            startOtpScanner();
        }

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        // Scanning stops whenever the screen is no longer visible; onResume restarts it while
        // isWaittingOtp holds.
        stopOtpScanner();
        super.onStop();
    }

    /**
     * 重送驗證碼的倒數計時器
     */
    private class CDTimer extends CountDownTimer {
        /**
         * Set once onFinish has run. onResume and startOrRestartCountdownTimer create a new timer
         * only when this is true or no timer exists.
         */
        boolean isFinished = false;

        CDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Forces the count to 0 so the label switches to the resend text, even though the last
            // tick may have reported 1.
            setCountdown(0);
            onCountdowning(getCountdown());
            this.isFinished = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts the remaining milliseconds to whole seconds by truncation; for example,
            // 119500 ms becomes 119.
            setCountdown(millisUntilFinished);
            onCountdowning(getCountdown());
        }
    }


    /**
     * Updates the resend label on the UI thread. At 0 the label shows the resend text and is
     * enabled; if it was disabled, isWaittingOtp is cleared so onResume will not restart the
     * scanner. A positive count disables the label and shows the seconds left, and negative values
     * change nothing.
     */
    private void onCountdowning(final int sec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countdownText != null) {
                    if (sec == 0) {
                        countdownText.setText(getString(R.string.crd_creditcard_otp_resend_code));
                        if (countdownText.isEnabled() == false) {
                            countdownText.setEnabled(true);
                            isWaittingOtp = false;
                        }
                    } else if (sec > 0) {
                        if (countdownText.isEnabled()){
                            countdownText.setEnabled(false);
                        }
                        countdownText.setText(getString(R.string.crd_creditcard_otp_resend_countdown, sec));
                    }
                }
            }
        });
    }

    private void setCountdown(long millis) {
        synchronized (lock) {
            this.countdownSecs = (int) (millis / 1000);
        }
    }

    private int getCountdown() {
        synchronized (lock) {
            return this.countdownSecs;
        }
    }

    /**
     * Polls the SMS inbox in the background until it finds a code or is cancelled; onPostExecute
     * puts a found code into the input field.
     */
    private class OtpCodeScanner extends AsyncTask<Void, Void, String> {
        /**
         * Lower bound for message dates, in epoch milliseconds written as a string.
         */
        private String lastReqOtpTime;

        /**
         * Queries inbox messages received at or after lastReqOtpTime, newest first. It returns the
         * first four consecutive digits of the newest message that contains the payment provider's
         * site name and has such digits, or null. A query failure is logged and yields null, and
         * the cursor is closed after use.
         */
        private String scan() {
            String code = null;
            String body;
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = getContentResolver();
                cursor = contentResolver.query(Uri.parse("content://sms/inbox"), null,
                        "date >= ?", new String[]{lastReqOtpTime}, "date DESC");
            } catch (Throwable e) {
                Log.e(getClass().getSimpleName(), "scan sms exception:" + e, e);
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                        if (!TextUtils.isEmpty(body) && body.contains("www.allpay.com.tw")) {
                            // 取訊息中第一組四位數字
                            int count = body.length();
                            int start, end;
                            int i;
                            String window;
                            for (i = 0; i < count; i++) {
                                start = i;
                                end = start + 4;
                                // Stops once fewer than four characters remain, so substring never
                                // runs past the end of the body.
                                if (end > count) {
                                    break;
                                }
                                window = body.substring(start, end);
                                if (window.matches("[0-9]{4}")) {
                                    code = window;
                                    break;
                                }
                            }
                        }
                        // Stops at the first code found or after the last row.
                        if (code != null || cursor.isLast()) {
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return code;
        }

        @Override
        protected String doInBackground(Void... params) {
            String code = null;
            // SharedPrefManager may not exist yet in this process, so it is created before the
            // last OTP request time is read.
            if (SharedPrefManager.shared() == null) {
                SharedPrefManager.init(getApplicationContext());
            }
            long otpReqTime = SharedPrefManager.shared().getLastRequestOTPTime();
            // When no request time was ever stored (0), the current time is used, so only messages
            // arriving from now on are accepted.
            lastReqOtpTime = String.valueOf(otpReqTime == 0 ? System.currentTimeMillis() : otpReqTime);
            // Scans again every 3 seconds until a code is found or the task is cancelled. When a
            // cancel interrupts the sleep, the exception is logged and the loop condition ends the
            // task.
            while (!isCancelled()) {
                code = scan();
                Log.d("OtpCodeScanner", "otp validation scan .... code :" + code);
                if (!TextUtils.isEmpty(code)) {
                    break;
                }
                try {
                    try {
                        Thread.sleep(3000l);
                    } catch (InterruptedException e) {
                        Log.e("OtpCodeScanner", "otp validation scan error :" + e);
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            // Runs on the UI thread; a found code ends the waiting state and is written into the
            // field.
            if (!TextUtils.isEmpty(code)) {
                isWaittingOtp = false;
                if(otpCodeEditor != null) {
                    otpCodeEditor.setEditableText(code);
                }
            }
        }
    }

    /**
     * Receives the server's answer to the resend request. A non-null status records the request
     * time, so the scanner accepts only later messages. It then builds a new AllPayTransaction
     * from the stored token, the status and the saved card, and the manager establishes its order,
     * with the reply arriving in onCreditOrderEstablished. A null status only closes the progress
     * dialog.
     */
    private CreditTransactionManager.OnTransactionStatusEstablishListener statusCreateListener
            = new CreditTransactionManager.OnTransactionStatusEstablishListener() {

        @Override
        public void onTransactionEstablished(CreditTransactionStatus transStatus) {
            OtpInputActivity.this.transStatus = transStatus;
            // 後端建置交易狀態之結果
            if (OtpInputActivity.this.transStatus != null) {
                SharedPrefManager pref = SharedPrefManager.shared();
                if (pref == null) {
                    SharedPrefManager.init(getApplicationContext());
                    pref = SharedPrefManager.shared();
                }
                // 記錄本次 request otp 時刻
                pref.setLastRequestOTPTime(System.currentTimeMillis());

                CreditCard card = CreditCard.getFullCreditCard(getApplicationContext());
                TransactionBuilder builder = new TransactionBuilder(getApplicationContext());
                builder.setTokenId(pref.getTokenId())
                        .setStatus(OtpInputActivity.this.transStatus);
                AllPayTransaction allpayTrans = builder.buildAllpayTransaction();
                allpayTrans.setCreditCard(card);
                CreditTransactionManager creditManager = CreditTransactionManager.shared();
                if (creditManager != null) {
                    creditManager.establishCreditOrder(allpayTrans);
                    // The new transaction becomes current only when a manager exists to process
                    // it.
                    OtpInputActivity.this.transaction = allpayTrans;
                }
            } else {
                closeProgress();
            }
        }
    };

    // 交易資料傾聽 (非流水號透過此來建立, 一開始要得到流水號)
    private CreditTransactionManager.OnTransactionDataListener<AllPayTransaction> transDataObserver
            = new CreditTransactionManager.OnTransactionDataListener() {
        // Answer to the lookup started in onResume. The first transaction that has a status is
        // adopted; after that, only one with the same transaction id replaces it, so results for
        // other transactions are ignored. The progress dialog is closed in every case.
        @Override
        public void onTransactionFound(CreditTransaction transaction) {
            closeProgress();
            if (transaction != null) {
                if (transaction.getStatus() != null) {
                    if (OtpInputActivity.this.transStatus == null) {
                        OtpInputActivity.this.transStatus = transaction.getStatus();
                        OtpInputActivity.this.transaction = transaction;
                    } else if (transaction.getStatus().getTransactionId()
                            == OtpInputActivity.this.transStatus.getTransactionId()) {
                        OtpInputActivity.this.transStatus = transaction.getStatus();
                        OtpInputActivity.this.transaction = transaction;
                    }
                }
            }
        }
    };

    /**
     * Manager callbacks for each payment step. Every one except onTransactionDone posts its work
     * to the UI thread before touching views.
     */
    private CreditTransactionManager.OnCreditTransactionEventListener creditTransHandler
            = new CreditTransactionManager.OnCreditTransactionEventListener() {

        // 回到 UI 執行緒執行
        private void post(Runnable runnable) {
            OtpInputActivity.this.runOnUiThread(runnable);
        }

        @Override
        public void onTransactionFailure(CreditTransaction transaction, int errcode, String errmsg) {
            // Any failure reported by the manager shows a failure toast and ends the screen.
            post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(OtpInputActivity.this
                            , getString(R.string.otp_code_msg_transaction_fail)
                            , Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                    OtpInputActivity.this.finish();
                }
            });
        }

        @Override
        public void onCreditOrderEstablished(final CreditTransaction creditTransaction
                , final CreditOrder order) {
            post(new Runnable() {
                @Override
                public void run() {
                    onOrderReCreated(creditTransaction, order);
                }
            });
        }

        @Override
        public void onCreditOrderValidated(CreditTransaction trans, PaymentResult result) {
            // The cast runs on the calling thread before posting and expects the result to be an
            // AllpayPayment.
            final AllpayPayment otpCheckRes = (AllpayPayment) result;
            post(new Runnable() {
                @Override
                public void run() {
                    onOtpVerified(otpCheckRes);
                }
            });
        }

        // Reply to the AllPay processing started by a resend; onOrderProcessedByAllPay decides
        // whether a new countdown starts.
        @Override
        public void onPaymentResultReceived(CreditTransaction trans, PaymentResult result) {
            final PaymentResult reSendOtpRes = result;
            post(new Runnable() {
                @Override
                public void run() {
                    onOrderProcessedByAllPay(reSendOtpRes);
                }
            });
        }

        @Override
        public void onTransactionDone(CreditTransaction transaction, String payMsg) {
            // For a successful transaction, the follow-up depends on the status. A product
            // purchase (no IAP type, no VIP subscription number, a product id and no target id)
            // restarts the user product sync and broadcasts PRODUCT_ADDED. A status with an IAP
            // type or a VIP subscription number notifies the data synchronizer and, when a
            // subscription number is present, broadcasts USER_BECOMES_VIP.
            if(transaction != null && transaction.isTransactionSuccess()){
                CreditTransactionStatus status = transaction.getStatus();
                if(status != null){
                    if(TextUtils.isEmpty(status.getIapType())
                            && TextUtils.isEmpty(status.getVipSubscriptionNo())){
                        if(!TextUtils.isEmpty(status.getProductId())
                                && TextUtils.isEmpty(status.getTargetId())){
                            UsrProductSyncManager usrProdSyncMgr = UsrProductSyncManager.shared();
                            if(usrProdSyncMgr != null){
                                // A running sync is stopped first, so the restarted one starts
                                // after the purchase.
                                if(usrProdSyncMgr.userProductsTaskIsRunning()){
                                    usrProdSyncMgr.stopUserProductsSync();
                                }
                                usrProdSyncMgr.startUserProductsSyncTask();
                            }
                            Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
                            intent.putExtra("extra_product_id", transaction.getProductId());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                    else{
                        MiladorDataSyncHelper.notifySynchronizer(getApplication()
                                , 1);
                        if(!TextUtils.isEmpty(status.getVipSubscriptionNo())){
                            Intent intent = new Intent("com.milador.musicplayalong.action.USER_BECOMES_VIP");
                            intent.putExtra("extra_id", transaction.getVipSubscriptionNo());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            }
            // Whatever the outcome above, the result is shown and the screen finishes.
            OtpInputActivity.this.onAllPayOrderStatusChecked(transaction, payMsg);
        }
    };

    /**
     * OTP 驗證失敗時的提示, 目前不做任何事
     */
    private void showVerificationErrorMessage(int times) {
    }

    /**
     * Reports that the order could not be re-created, restarts the countdown and marks the screen
     * as waiting, so the resend label stays disabled until the timer runs out again.
     */
    private void onReTransFail() {
        closeProgress();
        Toast toast = Toast.makeText(OtpInputActivity.this, getString(R.string.crd_msg_order_failto_create), Toast.LENGTH_SHORT);
        VdsAgent.showToast(toast);
        startOrRestartCountdownTimer();
        isWaittingOtp = true;
    }

    /**
     * Creates a new timer when none exists or the last one finished. It starts from countdownSecs,
     * or from COUNTDOWN_BEGIN when that is 0; for example, a restored value of 45 gives a 45000 ms
     * timer. A timer that exists and has not finished is restarted from its own original length by
     * CountDownTimer.start. verificationQuota is reset in both cases.
     */
    private void startOrRestartCountdownTimer(){
        // 計時器不存在或已結束時重新建立, 否則重新開始倒數
        if (cdTimer == null || cdTimer.isFinished) {
            if (countdownSecs == 0) {
                countdownSecs = COUNTDOWN_BEGIN;
            }
            cdTimer = new CDTimer(countdownSecs * 1000, 1000);
            cdTimer.start();
            verificationQuota = MAX_VERIFICATION_TIMES;
        }
        else{
            cdTimer.start();
            verificationQuota = MAX_VERIFICATION_TIMES;
        }
    }

    /**
     * Callback from the ECPay SDK when a background request completes. The result is handed to the
     * current AllPayTransaction while holding its monitor, and notify wakes one thread waiting on
     * that object, if any. Nothing happens when AppModelManager is absent or the transaction is
     * not an AllPay one.
     */
    @Override
    public void onEcpayBackgroundTaskCompleted(API_Base taskServer) {
        AllPayTransaction trans = null;
        if (AppModelManager.shared() != null) {
            if (this.transaction instanceof AllPayTransaction) {
                trans = (AllPayTransaction) this.transaction;
            }
        }
        if (trans != null) {
            synchronized (trans) {
                trans.onAllpayTaskCompleted(taskServer);
                trans.notify();
            }
        }
    }

    /**
     * Second step of a resend. When both the order and the transaction are AllPay types, the
     * manager has AllPay process the order, and the reply comes through onPaymentResultReceived.
     * Any other combination counts as a failed re-creation.
     */
    private void onOrderReCreated(CreditTransaction trans, CreditOrder order){
        this.closeProgress();
        if (order instanceof AllPayBuyCredit && trans instanceof AllPayTransaction){
            CreditTransactionManager transManager = CreditTransactionManager.shared();
            if (transManager != null){
                transManager.processCreditOrderByAllPay(this, trans);
            }
        }
        else {
            this.onReTransFail();
        }
    }

    /**
     * Handles the code validation result. A valid OTP on an AllPay transaction moves on to
     * checking the order status on the server, which ends in onTransactionDone. Otherwise, when a
     * payment result exists, the progress is closed and a dialog shows the return code as a
     * number, or 0 when it is empty. The screen finishes when the user confirms the dialog.
     */
    public void onOtpVerified(AllpayPayment payment) {
        if (transaction instanceof AllPayTransaction && payment != null && payment.isOtpVaild()) { // 此時實體必為 AllPayTransaction
            CreditTransactionManager creditManager = CreditTransactionManager.shared();
            AllPayTransaction allpayTrans = (AllPayTransaction) transaction;
            if (creditManager != null) {
                creditManager.checkCreditOrderStatusOnServer(allpayTrans);
            }
        } else if (payment != null) {
            this.closeProgress();
            AlertDialogUtils.showSimpleMessageDialog(OtpInputActivity.this,
                    getString(R.string.my_credit_pay_fail,
                            !TextUtils.isEmpty(payment.getReturnCode()) ? Integer.parseInt(payment.getReturnCode()) : 0),
                    getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            OtpInputActivity.this.finish();
                        }
                    }, false);
        } else {
            this.closeProgress();
            if(payment != null){
                startToSendEmail(payment.getReturnCode());
                AlertDialogUtils.showTextToast(this, payment.getReturnMessage(), Toast.LENGTH_SHORT);
            }
            this.showVerificationErrorMessage(this.verificationQuota);
        }
    }

    /**
     * A result that is not an AllpayPayment counts as a failed re-creation. An AllpayPayment with
     * a true status starts a new countdown and a new SMS scan for the resent code, and a false
     * status only closes the progress dialog.
     */
    private void onOrderProcessedByAllPay(PaymentResult payResult){
        this.closeProgress();
        if (payResult instanceof AllpayPayment){
            boolean isStatusOk = ((AllpayPayment) payResult).status();
            if (isStatusOk){
                startOrRestartCountdownTimer();
                isWaittingOtp = true;
                startOtpScanner();
            }
        }
        else {
            this.onReTransFail();
        }
    }
}
