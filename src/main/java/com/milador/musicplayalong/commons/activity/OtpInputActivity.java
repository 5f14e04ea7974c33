/*
 * Runs the one-time-code step of a cash credit purchase. It shows the masked phone number and lets
 * the user type a 4-digit code or have it filled in from SMS, then submits the code through the
 * shared payment transaction held by AppModelManager. A background task checks the SMS inbox every
 * three seconds, and a two-minute countdown keeps the resend button disabled. When the code is
 * verified, the order status is checked and the result is stored in SharedPrefManager and
 * broadcast locally. A failure opens an email chooser with the order details, and a resend places
 * a new order whose callbacks restart the countdown and the scanner.
 */
package com.milador.musicplayalong.commons.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.allpay.AllPayTransaction;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.credits.api.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.IAPType;
import com.milador.musicplayalong.user.api.entity.UserInfo;

public class OtpInputActivity extends Activity implements AllPayTransaction.OnAllPayOTPVerifyListener {

	/**
	 * Countdown length in seconds; every CDTimer built from it multiplies by 1000 because the
	 * timer takes milliseconds.
	 */
	private static final int COUNTDOWN_BEGIN = 2 * 60; // 2 minutes
	/**
	 * Number of failed verifications onVerified allows before closing the screen; every countdown
	 * start resets the quota to this value.
	 */
	private static final int MAX_VERIFICATION_TIMES = 1;
	private TextView numberDisplayText;
	/**
	 * Intent extra key that callers must use for the phone number; the key string is matched
	 * exactly as written.
	 */
	public static final String KEY_MOBILE_NUMBER = "mobiel_number";
	/**
	 * Bundle key that carries countdownSecs across a save and restore of instance state.
	 */
	private static final String KEY_COUNTING_SEDOND = "counting_second";

	private EditText otpCodeEditor;
	private View sendBtn;
	private TextView otpResendBtn;
	private ProgressDialog waittingForOrderProgress;

	/**
	 * Seconds left in the countdown, where 0 means it has run out; CDTimer writes it under lock,
	 * and onResume and the restart logic read it.
	 */
	private int countdownSecs = COUNTDOWN_BEGIN;
	/**
	 * Started only from startOrRestartCountdownTimer. A restart builds a new timer because a
	 * CountDownTimer runs for a fixed length.
	 */
	private CDTimer cdTimer = new CDTimer(COUNTDOWN_BEGIN * 1000, 1000);
	/**
	 * Guards countdownSecs between setCountdown and getCountdown.
	 */
	private Object lock = new Object();
	private OtpCodeScanner scannerTask;
	/**
	 * True while a code is expected by SMS; onResume starts a scanner only while this is set.
	 */
	private boolean isWaittingOtp = true;
	/**
	 * Failed verifications still allowed before the activity finishes.
	 */
	private int verificationQuota = MAX_VERIFICATION_TIMES;

	@Override
	protected void onDestroy() {
		// Cancels a running timer so later ticks do not touch the views of a destroyed activity.
		if(cdTimer != null && !cdTimer.isFinished){
			cdTimer.cancel();
			cdTimer = null;
		}
		// Detaches this activity as the verify listener before telling the transaction the screen
		// is gone, so a late result cannot call back into it.
		if(AppModelManager.shared() != null
				&& AppModelManager.shared().getAllpayTransaction() != null){
			AllPayTransaction trans = AppModelManager.shared().getAllpayTransaction();
			trans.setOnAllPayOTPVerifyListener(null);
			trans.onDestoryOrDie();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.otp_code_input_title));

		setContentView(R.layout.otp_code_validation_layout);
		String mobileNumber = getIntent().getStringExtra(KEY_MOBILE_NUMBER);
		String maskNumber = getMaskedPhoneNumber(mobileNumber);
		ClickedHandler clickedHandler = new ClickedHandler();
		numberDisplayText = (TextView) findViewById(R.id.otp_input_number_display);
		// Only the masked number is shown; a missing extra gives a null mask.
		numberDisplayText.setText(getString(R.string.otp_code_msg_otp_has_sent, maskNumber));
		otpCodeEditor = (EditText) findViewById(R.id.otp_code_field);
		otpCodeEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Send is enabled only while the field holds text. sendBtn is looked up after this
				// watcher is added, hence the null checks.
				if(s.length() == 0){
					if(sendBtn != null)
						sendBtn.setEnabled(false);
				}else{
					if(sendBtn != null)
						sendBtn.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Both buttons share one handler, which tells them apart by view id.
		sendBtn = findViewById(android.R.id.button1);
		sendBtn.setOnClickListener(clickedHandler);
		otpResendBtn = (TextView) findViewById(android.R.id.button2);
		otpResendBtn.setOnClickListener(clickedHandler);
		ViewUtils.setupTextViewFontType((TextView) findViewById(R.id.otp_otpcode_label_icon),
			"fontawesome-webfont.ttf");
		// Registers for the verify result. Without a transaction at this point, nothing reaches
		// onVerified until TransactionProcessHandler registers later.
		if(AppModelManager.shared() != null
				&& AppModelManager.shared().getAllpayTransaction() != null){
			AllPayTransaction trans = AppModelManager.shared().getAllpayTransaction();
			trans.setOnAllPayOTPVerifyListener(this);
		}

	}

	/**
	 * Handles the result of the order-status check started in onVerified. It posts to the UI
	 * thread because the task listener may call back off it.
	 */
	private void onAllPayOrderStatusChecked(final String result) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SharedPrefManager prefManager = SharedPrefManager.shared();
				// Only "1" counts as success; any other value, null included, takes the failure
				// branch.
				if(TextUtils.equals(result, "1")){
					AlertDialogUtils.showTextToast(OtpInputActivity.this,
							getString(R.string.global_msg_credit_purchase_transaction_done),
							Toast.LENGTH_SHORT);
					int purchasedCredit = 0;
					if(prefManager != null){
						prefManager.setBuyProductByCashSuccess(true);
						if(AppModelManager.shared() != null
								&& AppModelManager.shared().getAllpayTransaction() != null){
							AllPayTransaction trans = AppModelManager.shared().getAllpayTransaction();
							String iapType = trans.getIapType();
							// Credit count for the broadcast, looked up in the IAP type map; a
							// null type gives 0.
							purchasedCredit = iapType==null ? 0 : IAPType.CREDIT_NUMBER_INT_MAP.get(iapType).intValue();
							// The stored amount comes from three fixed type codes, so "A0010"
							// stores 10. Any other type, including a product purchase with no
							// type, stores 0.
							if(TextUtils.equals("A0001", iapType))
								prefManager.setBuyCreditAmount(1);
							else if(TextUtils.equals("A0010", iapType))
								prefManager.setBuyCreditAmount(10);
							else if(TextUtils.equals("A0050", iapType))
								prefManager.setBuyCreditAmount(50);
							else
								prefManager.setBuyCreditAmount(0);
						}
					}
					// Receivers get the looked-up credit count, which stays 0 if prefs or the
					// transaction were missing.
					Intent intent = new Intent("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS");
					intent.putExtra("purchased_credit", purchasedCredit);
					LocalBroadcastManager.getInstance(OtpInputActivity.this).sendBroadcast(intent);

				}else{
					AlertDialogUtils.showTextToast(OtpInputActivity.this,
							getString(R.string.global_msg_credit_purchase_transaction_fail),
							Toast.LENGTH_SHORT);
					if(prefManager != null){
						prefManager.setBuyCreditAmount(0);
						prefManager.setBuyProductByCashSuccess(false);
					}
					// A failed status opens the report email before the screen closes.
					startToSendEmail(null);
				}
				// The screen closes after either outcome.
				finish();
			}
		});
	}

	/**
	 * Opens an email chooser whose subject and body describe the current order, so the user can
	 * report a failed transaction; errorCode is not read. Nothing happens without a transaction.
	 * Missing user or order fields become empty strings, and a missing total becomes "0".
	 */
	private void startToSendEmail(String errorCode) {
		if(AppModelManager.shared() != null
				&& AppModelManager.shared().getAllpayTransaction() != null){
			AllPayTransaction transaction = AppModelManager.shared().getAllpayTransaction();
			AllPayBuyCredit buyCredit = transaction.getBuyCredit();
			UserInfo userInfo = AppModelManager.shared().getUserInformation();
			String userEmail = userInfo==null ? "" : userInfo.getEmailAddress();
			String orderNo = buyCredit==null ? "" : buyCredit.getMerchantTradeNo();
			String date = buyCredit==null ? "" : buyCredit.getMerchantTradeDate();
			String appVer = AppUtils.getAppVersion(getApplicationContext());
			String prodName = buyCredit==null ? "" : buyCredit.getItemName();
			String prodPrice = buyCredit==null || buyCredit.getTotalAmount()==null ? "0"
					: String.valueOf(buyCredit.getTotalAmount());

			// The subject is the failure message with the order's trade number appended.
			String subject = getString(R.string.otp_code_msg_transaction_fail)+orderNo;
			// Each field goes on its own CRLF-ended line, in this order: user email, order number,
			// trade date, app version, product name, price.
			StringBuilder bodyBuilder = new StringBuilder();
			bodyBuilder.append(getString(R.string.crd_creditcard_order_user_email, userEmail))
			.append("\r\n").append(getString(R.string.crd_creditcard_order_number, orderNo))
			.append("\r\n").append(getString(R.string.crd_creditcard_order_trande_date, date))
			.append("\r\n").append(getString(R.string.crd_creditcard_order_app_ver, appVer))
			.append("\r\n").append(getString(R.string.crd_creditcard_order_product_name, prodName))
			.append("\r\n").append(getString(R.string.crd_creditcard_order_product_price, prodPrice));

			Intent emailIntent = AppUtils.openEmail(getApplicationContext(), subject, bodyBuilder.toString());
			// With no app able to handle the chooser, a toast is shown instead of crashing.
			try {
				startActivity(Intent.createChooser(
						emailIntent, getString(R.string.global_send_email)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(OtpInputActivity.this,
						getString(R.string.global_no_email_client_installed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}



	/**
	 * Callback from the transaction after a code is submitted. A payment with return code "1"
	 * triggers a server order-status check, and its result goes to onAllPayOrderStatusChecked. Any
	 * other non-null payment counts as one failed attempt, and a null payment is ignored.
	 */
	@Override
	public void onVerified(AllpayPayment payment) {
		AppModelManager aMgr = AppModelManager.shared();
		if(aMgr != null && aMgr.getAllpayTransaction() != null
				&& payment != null && TextUtils.equals("1", payment.getReturnCode())){
			AllPayBuyCredit buyCredit = aMgr.getAllpayTransaction().getBuyCredit();
			String token = aMgr.getAllpayTransaction().getTokenId();
			// The check sends the transaction token, the order's trade number (null without an
			// order) and the product id.
			aMgr.toCheckAllPayOrderStatus(token,
					buyCredit==null ? null : buyCredit.getMerchantTradeNo(),
							aMgr.getAllpayTransaction().getProductId(),
							new TaskResultListener<String>() {

				@Override
				public void onCompleted(String action, String result) {
					onAllPayOrderStatusChecked(result);
				}

				@Override
				public void onException(MusicPlayAlongTask<String> task,
						MusicPlayAlongManager manager, Throwable problem) {
					// If the check throws, a failure toast is shown, the stored credit amount is
					// cleared and the screen closes.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(OtpInputActivity.this,
									getString(R.string.otp_code_msg_transaction_fail),
									Toast.LENGTH_SHORT).show();
							SharedPrefManager.shared().setBuyCreditAmount(0);
							OtpInputActivity.this.finish();
						}
					});
				}
			});
		}else if(payment != null){
			// Send the details of the failed transaction by email
			startToSendEmail(payment.getReturnCode());

			// With a quota of 1, the first failure brings this to 0 and finishes, unless a
			// countdown restart reset the quota in between.
			verificationQuota--;
			if(verificationQuota == 0){
				SharedPrefManager.shared().setBuyCreditAmount(0);
				finish();
			}
		}
	}

	/**
	 * Shows the remaining-attempts message and makes it visible if it was hidden.
	 */
	private void showVerificationErrorMessage(int times){
		TextView message = (TextView) findViewById(R.id.otp_code_verification_fail_msg);
		message.setText(getString(R.string.otp_code_tip_verification_times, times));
		if(message.getVisibility() == View.GONE)
			message.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the middle half of the number with asterisks. maskLen is half the length, rounded
	 * down, and offset centres the mask. For "1234567890", maskLen=5 and offset=2, so positions 2
	 * to 6 are masked, giving "12*****890". The other characters go through
	 * Character.getNumericValue. Null or empty input returns null.
	 */
	private String getMaskedPhoneNumber(String number) {
		String s = null;
		if (!TextUtils.isEmpty(number)){
			int maskLen = number.length()/2;
			int offset = (number.length()-maskLen)/2;
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < number.length(); i++){
				if(i < offset)
					builder.append(Character.getNumericValue(number.charAt(i)));
				else if(i < (offset+maskLen))
					builder.append("*");
				else
					builder.append(Character.getNumericValue(number.charAt(i)));
			}
			s = builder.toString();
		}
		return s;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the seconds left, so onResume continues the countdown instead of starting over.
		if(savedInstanceState != null)
			countdownSecs = savedInstanceState.getInt(KEY_COUNTING_SEDOND);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null)
			outState.putInt(KEY_COUNTING_SEDOND, countdownSecs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A spent countdown only refreshes the resend label. Otherwise a timer starts or restarts
		// from the saved seconds and SMS waiting resumes.
		if(countdownSecs == 0){
			onCountdowning(countdownSecs);
		}else if((countdownSecs != 0) || (countdownSecs == 0 && !isWaittingOtp)){
			startOrRestartCountdownTimer();
			isWaittingOtp = true;
		}
		// Each resume creates a new scanner while a code is still expected.
		if(isWaittingOtp){
			if((scannerTask != null) && (!scannerTask.isCancelled())
					&& (scannerTask.getStatus() != AsyncTask.Status.RUNNING)){
				scannerTask.cancel(true);
			}
			scannerTask = new OtpCodeScanner();
			scannerTask.execute();
		}
	}

	/**
	 * Stops SMS polling while the screen is not visible; onResume creates a new scanner.
	 */
	@Override
	protected void onStop() {
		if((scannerTask != null) && (!scannerTask.isCancelled())
				&& (scannerTask.getStatus() != AsyncTask.Status.FINISHED)){
			scannerTask.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Updates the resend button from the seconds left. At 0 it shows the resend label, enables the
	 * button and stops waiting for SMS; above 0 it keeps the button disabled and shows the
	 * seconds. The timer callbacks call this, so the update is posted to the UI thread.
	 */
	private void onCountdowning(final int sec) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(otpResendBtn != null){
					if(sec == 0){
						otpResendBtn.setText(getString(R.string.otp_code_btn_resend));
						if(!otpResendBtn.isEnabled()){
							otpResendBtn.setEnabled(true);
							isWaittingOtp = false;
						}
					}else if(sec > 0){
						if(otpResendBtn.isEnabled())
							otpResendBtn.setEnabled(false);
						otpResendBtn.setText(getString(R.string.otp_code_btn_countdown, sec));
					}
				}
			}
		});
	}

	/**
	 * Stores milliseconds as whole seconds, rounded down, so 119500 ms becomes 119.
	 */
	private void setCountdown(long millseconds){
		synchronized (lock) {
			countdownSecs = (int) (millseconds/1000);
		}
	}

	private int getCountdown(){
		synchronized (lock) {
			return countdownSecs;
		}
	}


	private void startOrRestartCountdownTimer(){
		// An unfinished timer is cancelled and replaced by one that runs from the remaining seconds.
		// Each start restores the verification quota.
		if(cdTimer != null && !cdTimer.isFinished){
			cdTimer.cancel();
			// Continues from the seconds left; the 1000L multiplier makes the product a long.
			cdTimer = new CDTimer(getCountdown()*1000L, 1000);
			cdTimer.start();
			verificationQuota = MAX_VERIFICATION_TIMES;
		}else{
			// A finished countdown starts over from the beginning
			if(countdownSecs == 0)
				countdownSecs = COUNTDOWN_BEGIN;
			// After a finish, 0 has become 120, so this timer runs 120000 ms.
			cdTimer = new CDTimer(countdownSecs*1000, 1000);
			cdTimer.start();
			verificationQuota = MAX_VERIFICATION_TIMES;
		}
	}

	/**
	 * Called when a resent order cannot be created or completed. It hides the order progress
	 * dialog, shows a toast, and restarts the countdown and SMS waiting.
	 */
	private void onReTransFail(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(waittingForOrderProgress!=null && waittingForOrderProgress.isShowing()){
					waittingForOrderProgress.dismiss();
					waittingForOrderProgress.cancel();
				}
				Toast.makeText(OtpInputActivity.this,
						getString(R.string.crd_msg_order_failto_create), Toast.LENGTH_SHORT).show();
				startOrRestartCountdownTimer();
				isWaittingOtp = true;
			}
		});
	}

	/**
	 * Handles send and resend clicks. It returns early when offline or when no transaction exists,
	 * and it keeps the clicked view unclickable while the request is being sent.
	 */
	private class ClickedHandler implements View.OnClickListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(final View v) {

			if(!Utils.checkNetwork(OtpInputActivity.this)){
				return;
			}
			v.setClickable(false);
			int id = v.getId();
			AllPayTransaction transaction = null;
			if(AppModelManager.shared() != null
					&& AppModelManager.shared().getAllpayTransaction() != null){
				transaction = AppModelManager.shared().getAllpayTransaction();
			}
			if(transaction == null){
				v.setClickable(true);
				return;
			}
			String otpCode = otpCodeEditor==null ? null : otpCodeEditor.getEditableText().toString();
			// Trade number of the current transaction's payment, submitted together with the code.
			String tradeNo = transaction.getAllpayPayment().getTradeNo();
			switch (id) {
			// Send stops SMS polling, hides the keyboard and submits the typed code with the
			// current order and a progress dialog. The result arrives in onVerified.
			case android.R.id.button1:
				if(scannerTask != null && scannerTask.getStatus() == AsyncTask.Status.RUNNING
						&& !scannerTask.isCancelled()){
					scannerTask.cancel(true);
					isWaittingOtp = false;
				}
				// Hide soft keyboard
				View focusedView = OtpInputActivity.this.getCurrentFocus();
				if(focusedView != null){
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				}
				transaction.otpCodeVerify(otpCode, tradeNo, transaction.getBuyCredit(),
						AppUtils.showProgressDialog(OtpInputActivity.this,
						R.layout.progressbar, null));
				break;
			// Resend stops polling and begins a new transaction that copies the old token, IAP
			// type, product id and card. It then places a new order, and ReOrderHandler continues
			// once the order exists.
			case android.R.id.button2:
				if(scannerTask != null && scannerTask.getStatus() == AsyncTask.Status.RUNNING
				&& !scannerTask.isCancelled())
				{
					scannerTask.cancel(true);
					isWaittingOtp = false;
				}
				// Create a new order to get a new OTP code sent
				AppModelManager mgr = AppModelManager.shared();
				if(mgr == null)
					AppModelManager.initManager(getApplicationContext());
				AllPayTransaction old_trans = mgr.getAllpayTransaction();
				String tId = old_trans==null?null:old_trans.getTokenId();
				String iapType = old_trans==null?null:old_trans.getIapType();
				String prodId = old_trans==null?null:old_trans.getProductId();
				AllPayTransaction currTransaction = mgr.beginAllPayTransaction(tId, iapType, prodId);
				if(currTransaction != null){
					currTransaction.setCreditCard(old_trans==null ? null :
						old_trans.getCreditCard());
					currTransaction.setOnAllpayOrderCreatedListener(new ReOrderHandler());
					waittingForOrderProgress = AppUtils.showProgressDialog(
							OtpInputActivity.this,
							R.layout.progressbar, null);
					if(SharedPrefManager.shared() == null)
						SharedPrefManager.init(v.getContext().getApplicationContext());
					// Records the request time so the next scanner reads only SMS received from
					// this moment on.
					SharedPrefManager.shared().setLastRequestOTPTime(System.currentTimeMillis());
					// A non-empty IAP type buys credits; otherwise a non-empty product id buys
					// that product. With neither, no order is placed and the progress dialog stays
					// up.
					if(!TextUtils.isEmpty(iapType))
						mgr.toBuyCredit(currTransaction);
					else if(!TextUtils.isEmpty(prodId))
						mgr.productPurchaseByCash(currTransaction);
				}
				break;
				default:
					break;
			}
			// Makes the view clickable again once either request has been sent.
			v.setClickable(true);
		}

	}

	/**
	 * Each tick writes the remaining seconds to countdownSecs and updates the resend button.
	 * isFinished lets startOrRestartCountdownTimer tell a running timer from a spent one.
	 */
	private class CDTimer extends CountDownTimer {

		private boolean isFinished = false;

		CDTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Sets 0 explicitly because the last tick can leave a second or more behind.
			setCountdown(0);
			onCountdowning(getCountdown());
			isFinished = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			setCountdown(millisUntilFinished);
			onCountdowning(getCountdown());
		}
	}

	/**
	 * Polls the SMS inbox in the background until a code is found or the task is cancelled, then
	 * puts the code into the input field on the UI thread.
	 */
	private class OtpCodeScanner extends AsyncTask<Void, Void, String> {

		/**
		 * Lower bound on SMS date, kept as a millisecond string for the query argument.
		 */
		private String lastReqOtpTime;

		// Looks for a 4-digit code in inbox SMS from the payment service received since the last request
		private String scan(){
			Cursor cursor = null;
			try {
				// Asks for messages dated at or after the last request, newest first, so the most
				// recent matching SMS wins. A throwing query is logged and treated as no result.
				cursor = getContentResolver().query(
						Uri.parse("content://sms/inbox"),
						null, "date >= ?",
						new String[]{lastReqOtpTime},
							"date DESC");
			} catch (Throwable t) {
				Log.e(getClass().getSimpleName(), "scan sms exception:"+t, t);
			}
			if(cursor != null && cursor.moveToFirst()){
				String field_body = "body";
				int bodyPosition;
				do{
					bodyPosition = cursor.getColumnIndexOrThrow(field_body);
					String body = cursor.getString(bodyPosition);
					// Only messages that contain the payment service's domain text are searched.
					if(!TextUtils.isEmpty(body) && body.contains("www.allpay.com.tw")){
						int count = 4;
						int length = body.length();
						count = (count > length) ? length : count;
						// Slides a 4-character window along the body and returns the first window
						// made of four digits. For example, "code 1234." yields "1234", and a
						// longer run of digits yields its first four.
						for(int i = 0; i < length ; i++){
							if((i + count) > length)
								break;
							String matchable = body.substring(i, i + count);
							if(matchable.matches("[0-9]{4}")){
								cursor.close();
								return matchable;
							}
						}
					}
				}while(!cursor.isLast() && cursor.moveToNext());
			}
			if(cursor != null)
				cursor.close();
			return null;
		}

		@Override
		protected String doInBackground(Void... params) {
			if(SharedPrefManager.shared() == null)
				SharedPrefManager.init(getApplicationContext());
			long time = SharedPrefManager.shared().getLastRequestOTPTime();
			// With no recorded request time, only messages from the moment of scanning on are
			// considered.
			lastReqOtpTime = String.valueOf(time == 0 ? System.currentTimeMillis() : time);
			String s;
			// Retries every three seconds. cancel(true) interrupts the sleep, and the loop then
			// sees isCancelled and stops.
			while(!isCancelled()){
				s = scan();
				if(!TextUtils.isEmpty(s))
					return s;
				try{
					Thread.sleep(3000);
				}catch(InterruptedException ie){
					Log.e("OtpCodeScanner", ""+ie);
				}catch(Throwable t){}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// A found code fills the field, which enables send through the watcher; the user still
			// has to tap send.
			if(!TextUtils.isEmpty(s)){
				isWaittingOtp = false;
				if(otpCodeEditor != null)
					otpCodeEditor.setText(s);
			}
		}

	}

	/**
	 * Completion handler for a resent order's transaction. It stores the new payment and registers
	 * this activity again for verify results. On return code "3" it restarts the countdown and a
	 * new SMS scanner; a null payment goes to onReTransFail.
	 */
	private class TransactionProcessHandler implements AllPayTransaction.OnAllPayTransactionCompletedAdapter {

		@Override
		public void onCompleted(AllpayPayment payment) {
			if(payment != null){
				// Keep the new payment on the current transaction
				if(AppModelManager.shared() != null){
					AllPayTransaction transaction = AppModelManager.shared().getAllpayTransaction();
					if(transaction != null){
						transaction.setAllpayPayment(payment);
						transaction.setOnAllPayOTPVerifyListener(OtpInputActivity.this);
					}
				}
				if(TextUtils.equals(payment.getReturnCode(), "3")){
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(waittingForOrderProgress!=null && waittingForOrderProgress.isShowing()){
								waittingForOrderProgress.dismiss();
								waittingForOrderProgress.cancel();
							}
							startOrRestartCountdownTimer();
							isWaittingOtp = true;
							scannerTask = new OtpCodeScanner();
							scannerTask.execute();
						}
					});

				}
			}else{
				onReTransFail();
			}
		}

	}

	/**
	 * Runs once the resent order is created. It attaches the order to the current transaction and
	 * installs TransactionProcessHandler. It then swaps the order progress dialog for a new one
	 * while the transaction starts, and a null order or missing transaction goes to onReTransFail.
	 */
	private class ReOrderHandler implements AllPayTransaction.OnAllpayOrderCreatedListener {
		@Override
		public void onAllpayOrderCreated(AllPayBuyCredit buyCredit) {
			if(buyCredit != null){
				if(AppModelManager.shared() != null){
					final AllPayTransaction transaction = AppModelManager.shared().getAllpayTransaction();
					if(transaction == null){
						onReTransFail();
						return;
					}
					transaction.setBuyCredit(buyCredit);
					transaction.setOnAllPayTransactionCompletedAdapter(new TransactionProcessHandler());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(waittingForOrderProgress!=null && waittingForOrderProgress.isShowing()){
								waittingForOrderProgress.dismiss();
								waittingForOrderProgress.cancel();
							}
							transaction.startTransaction(transaction.getBuyCredit(),
									AppUtils.showProgressDialog(
											OtpInputActivity.this,
											R.layout.progressbar, null));
						}
					});
				}
			}else{
				onReTransFail();
			}
		}
	}

}
