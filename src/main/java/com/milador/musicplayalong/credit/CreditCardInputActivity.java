/*
 * Collects credit-card details for a pending credit purchase, sends them for payment, and can
 * remember the card for later. In onCreate the activity registers two listeners with the shared
 * CreditTransactionManager and builds the form; onResume looks up the transaction by the id passed
 * in the intent and shows a progress dialog. When the manager reports the transaction, the field
 * `transaction` is set, the total is shown and saved card data is filled in. Pressing send stores
 * or clears the card, attaches it to the transaction and asks the manager to process it. A
 * successful payment result opens OtpInputActivity, and onDestroy unregisters both listeners.
 */
package com.milador.musicplayalong.credit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.common.appmodel.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.CreditCard;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.CreditCardEditText;
import com.ecpay.tw.mobilesdk.API_Base;
import com.ecpay.tw.mobilesdk.EcpayBackgroundTaskCompleted;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * 輸入信用卡資訊並驗證，以及綁定信用卡
 *
 */
public class CreditCardInputActivity extends MiladorActivity implements EcpayBackgroundTaskCompleted{
	private CheckBox saveCreditCardView;
	private CreditCardEditText cardNumberEditor;
	private TextView utilDateView;
	private TextView cardCategoryDisplayView;
	private EditText cvcEditor;
	private EditText ownerNameEditor;
	private EditText ownerMobileEditor;
	private View sendBtn;
	/**
	 * Year and month (1-based) of the card expiry; the date picker overwrites them, and both the
	 * stored and the submitted card use them to build the valid date.
	 */
	private int validYear = 2019;
	private int validMonth = 7;
	/**
	 * Id read from the intent in onCreate, -1 when absent; used to look up the task in onResume
	 * and forwarded to the OTP screen.
	 */
	private int transactionId;
	/**
	 * Only set by the two manager callbacks; until one arrives, sending saves or clears card data
	 * but starts no payment.
	 */
	private CreditTransaction transaction;
	/**
	 * 交易處理 listener
	 */
	private CreditTransactionManager.OnCreditTransactionEventListener <CreditTransaction, CreditOrder, PaymentResult> creditTransHandler = new CreditTransactionManager.OnCreditTransactionEventListener <CreditTransaction, CreditOrder, PaymentResult>() {
		
		/**
		 * 交易失敗
		 */
		@Override
		public void onTransactionFailure(CreditTransaction transaction, int reason, String msg) {
			
			// Nothing is done here beyond the base listener; failures are not shown on this
			// screen.
			super.onTransactionFailure(transaction, reason, msg);
		}

		/**
		 * 收到allpay回傳, 正常流程
		 */
		@Override
		public void onPaymentResultReceived(CreditTransaction transaction, PaymentResult result) {
			
			// Keeps the latest transaction so onDestroy and the ECPay callback act on the same
			// object.
			CreditCardInputActivity.this.transaction = transaction;
			if(result instanceof AllpayPayment){
				final AllpayPayment allpayPayment = (AllpayPayment)result;
				// The UI work is posted through runOnUiThread so it runs on the main thread
				// whichever thread delivers the result.
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// On success the progress dialog closes and the OTP screen receives the
						// mobile number and transaction id; otherwise toShowErrorDialog closes
						// progress and shows the returned message.
						if(allpayPayment.status()){
							closeProgress();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.putExtra("mobiel_number", ownerMobileEditor.getEditableText().toString());
							intent.putExtra("extra_trans_id", transactionId);
							
							intent.setClass(getApplicationContext(), OtpInputActivity.class);
							startActivity(intent);
							
							// Finishing removes the form from the back stack, so returning from
							// the OTP screen does not show it again.
							CreditCardInputActivity.this.finish();
							
						} else {
							toShowErrorDialog(null, false, allpayPayment.getReturnMessage());
						}
					}
					
				});
			}
		}
	};
	
	/**
	 * 訂單資訊更新通知
	 */
	private CreditTransactionManager.OnTransactionDataListener transDataObserver = new CreditTransactionManager.OnTransactionDataListener(){

		@Override
		public void onTransactionFound(CreditTransaction transact) {
			closeProgress();
			CreditCardInputActivity.this.transaction = transact;
			CreditOrder order = null;
			// Reads the field just assigned above, so a null transaction or status leaves order
			// null and skips the total.
			CreditTransactionStatus status = (transaction == null) ? null :transaction.getStatus();
			if(status != null){
				order = status.getOrder();
			}
			
			if(order instanceof AllPayBuyCredit){
				// The null check covers a callback that arrives before onCreate has looked this
				// view up.
				if(totalAmountTextView != null){
					AllPayBuyCredit credit = (AllPayBuyCredit)order;
					String totalAmount = getString(R.string.crd_creditcard_input_total_amount, credit.getTotalAmount());
					totalAmountTextView.setText(totalAmount);
				} 
			}
			
			// Runs on every found notification, so saved values replace whatever the user has
			// typed in these fields.
			toLoadPersistCreditData(saveCreditCardView, cardNumberEditor, ownerNameEditor, ownerMobileEditor);
		}
		
	};
	/**
	 * 顯示總金額訊息
	 */
	private TextView totalAmountTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The id must be read before onResume, which uses it to find the task.
		transactionId = getIntent().getIntExtra("extra_trans_id", -1);
		CreditTransactionManager manager = CreditTransactionManager.shared();
		// The manager is created lazily; if it is still null after init, no listeners are
		// registered and no transaction will arrive.
		if(manager == null){
			CreditTransactionManager.init(getApplicationContext());
			manager = CreditTransactionManager.shared();
		}
		
		if(manager != null){
			
			// Registered before the layout exists, so both listeners null-check views they touch.
			manager.addOnTransactionDataListener(transDataObserver);
			manager.addOnCreditTransactionEventListener(creditTransHandler);
		}
		
		ActionBarHelper.getGartetorActionBar(this, this.activityHelper, 
											getString(R.string.crd_credit_card_input_title), 
											true,
											null);
		setContentView(R.layout.credit_creditcard_input);
		
		View priceInfo = findViewById(R.id.crd_cardinput_priceinfo);
		View cvcTips	= findViewById(R.id.crd_creditcard_cvc_tip);
		TextView allPayNotice = (TextView)findViewById(R.id.crd_allpay_policy_agreement);
		String allpayNotice = getString(R.string.crd_allpay_policy, 
										GartetorUtils.loadUrlForSimpleWeb(getApplicationContext(), 
										  								R.string.pattern_allpay_notice_url, 
										  								getString(R.string.global_allpay_policy)));
		
		allPayNotice.setText(Html.fromHtml(allpayNotice));
		allPayNotice.setMovementMethod(LinkMovementMethod.getInstance());
		
		CheckBox agreePolicy = (CheckBox)findViewById(R.id.crd_allpay_policy_agree_flag);
		// The send button follows the agreement checkbox, so data can only be sent while the
		// policy is accepted.
		agreePolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				
				if(sendBtn != null){
					sendBtn.setEnabled(isChecked);
				}
			}
			
		});
		
		// One handler serves all clickable views and dispatches on view id.
		ClickedHandler handler = new ClickedHandler();
		priceInfo.setOnClickListener(handler);
		cvcTips.setOnClickListener(handler);
		
		totalAmountTextView = (TextView)findViewById(R.id.crd_card_total_amount);
		
		saveCreditCardView = (CheckBox)findViewById(R.id.crd_creditcard_save_cardnum_flag);
		
		cardNumberEditor = (CreditCardEditText)findViewById(R.id.crd_creditcard_cardnum);
		// cardCategoryDisplayView is assigned further down, so the callback guards against it
		// still being null.
		cardNumberEditor.setOnCardCategoryDetectListener(new CreditCardEditText.OnCardCategoryDetectListener(){

			@Override
			public void onCardCategoryDetect(int category,
					String name, CharSequence preformmatedString) {
				
				if(cardCategoryDisplayView != null){
					cardCategoryDisplayView.setText(name);
				}
			}
			
		});
		
		cardNumberEditor.setOnCardNumberCheck2FailureListener(new CreditCardEditText.OnCardNumberCheck2FailureListener(){

			@Override
			public void onErrorCardNumber(CharSequence checkedString,
											int errorStartPos,
											int errorEndPos) {
				
			}
			
		});
		
		// Seeds the category label with the editor's current card name before any typing.
		String currentName = cardNumberEditor.getCurrentCardName();
		cardCategoryDisplayView = (TextView)findViewById(R.id.crd_creditcard_category_tag);
		cardCategoryDisplayView.setText(currentName);
		
		utilDateView = (TextView)findViewById(R.id.crd_creditcard_date_limit);
		utilDateView.setOnClickListener(handler);
		// Gaining focus also opens the picker, so keyboard navigation onto the date field behaves
		// like a tap.
		utilDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				
				if(hasFocus){
					onAvailableDateClicked();
				}
			}
		});
		
		
		cvcEditor = (EditText)findViewById(R.id.crd_creditcard_cvc);
		ownerNameEditor = (EditText)findViewById(R.id.crd_creditcard_owner);
		ownerMobileEditor = (EditText)findViewById(R.id.crd_creditcard_owner_mobile);
		
		
		
		sendBtn = findViewById(R.id.crd_creditcard_send_data);
		sendBtn.setOnClickListener(handler);	
		
	}
	
	/**
	 * 還原信用卡資訊從 preference
	 * @param saveCreditCardView
	 * @param cardNumberEditor
	 * @param ownerNameEditor
	 * @param ownerMobileEditor
	 */
	private void toLoadPersistCreditData(
							CheckBox saveCreditCardView, 
							EditText cardNumberEditor, 
							EditText ownerNameEditor,
							EditText ownerMobileEditor
							){
		
		// Loaded before the preference check; when it is null only the save checkbox is restored.
		CreditCard creditCard = 
				CreditCard.getNeccessaryCreditCard(CreditCardInputActivity.this.getApplicationContext());
		
		
		// SharedPrefManager is a lazily created singleton, so it is initialised here if no earlier
		// code did.
		if(SharedPrefManager.shared() == null){
			SharedPrefManager.init(CreditCardInputActivity.this.getApplicationContext());
		}
		SharedPrefManager prefManager = SharedPrefManager.shared();
		
		if(saveCreditCardView != null){
			saveCreditCardView.setChecked(prefManager.isSavingCreditCard());
		}
		
		if(creditCard  != null){
			
			
			if(cardNumberEditor != null){
				cardNumberEditor.setText(creditCard.getCardNumber());
			}
			
			
			if(ownerNameEditor  != null){
				ownerNameEditor.setText(creditCard.getOwner());
			}
			
			if(ownerMobileEditor != null){
				ownerMobileEditor.setText(creditCard.getOwnerPhoneNumber());
			}
			
		}
		
	}
	
	/**
	 * 通通儲存資料
	 * @param saveCreditCardView
	 * @param cardNumberEditor
	 * @param ownerNameEditor
	 * @param ownerMobileEditor
	 * @param cvcEditor
	 */
	@SuppressLint("DefaultLocale")
	private void toPersistCreditData(
							CheckBox saveCreditCardView, 
							EditText cardNumberEditor, 
							EditText ownerNameEditor,
							EditText ownerMobileEditor,
							EditText cvcEditor
							){
		
		if(SharedPrefManager.shared() == null){
			SharedPrefManager.init(CreditCardInputActivity.this.getApplicationContext());
		}
		SharedPrefManager prefManager = SharedPrefManager.shared();
		prefManager.setSaveCreditCardFlag(saveCreditCardView.isChecked());
		
		CreditCard toSaveCard = new CreditCard();
		// Spaces inserted by the formatting editor are stripped, e.g. "4111 1111" is stored as
		// "41111111".
		toSaveCard.setCardNumber(cardNumberEditor.getEditableText().toString().replaceAll(" ", ""));
		toSaveCard.setOwnerPhoneNumber(ownerMobileEditor.getEditableText().toString());
		toSaveCard.setOwner(ownerNameEditor.getEditableText().toString());
		// Builds year plus zero-padded month, e.g. 2027 and 3 give "202703".
		toSaveCard.setVaildDate(String.valueOf(validYear) + String.format("%02d", validMonth));
		
		//儲存
		toSaveCard.saveCreditCard(CreditCardInputActivity.this.getApplicationContext());
		
		
	}
	
	/**
	 * 清除信用卡資料 
	 */
	private void toRemoveCreditData(){
		
		if(SharedPrefManager.shared() == null){
			SharedPrefManager.init(getApplicationContext());
		}
		
		SharedPrefManager manager = SharedPrefManager.shared();
		// Clears the flag and the stored number, owner name and phone in one pass.
		manager.setSaveCreditCardFlag(false);
		manager.setCreditCardNumber(null);
		manager.setCreditCardOwnerName(null);
		manager.setCreditCardOwnerPhone(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppModelManager.shared() == null){
			AppModelManager.initManager(getApplicationContext());
		}	
		
		final CreditTransactionManager manager = CreditTransactionManager.shared();
		if(manager != null){
			// The task may be null when the id is unknown; handleProgress then receives null with
			// the dialog.
			final MusicPlayAlongTask task = manager.getTransaction(transactionId);
			handleProgress(
					task, 
					GartetorUtils.showProgressDialog(this, 
											R.layout.progressbar, 
											new DialogInterface.OnCancelListener(){

												@Override
												public void onCancel(
														DialogInterface dialog) {
													if(task != null){
														
														CreditTransactionManager manager = CreditTransactionManager.shared();
														// Cancelling the dialog cancels the task only while
														// it is still pending; finished, cancelled or
														// rejected tasks are left alone.
														if(!task.isDone() && !task.isCancelled() && !task.isRejected() && manager != null){
															
															manager.cancelTask(task);
														}
													}
												}
				
											}));
		}
		
		
		// Paired with MobclickAgent.onPause in onPause so session analytics see matching resume
		// and pause calls.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onDestroy() {
		
		// Undoes the registrations from onCreate so the manager no longer calls into a destroyed
		// activity.
		CreditTransactionManager manager = CreditTransactionManager.shared();
		if(manager != null){
			manager.removeOnCreditTransactionEventListener(creditTransHandler);
			manager.removeOnTransactionDataListener(transDataObserver);
		}
		
		// Lets an AllPay transaction release its own resources before the activity goes away.
		if(transaction instanceof AllPayTransaction){
			AllPayTransaction allPayTransaction = (AllPayTransaction)transaction;
			allPayTransaction.onDestoryOrDie();
		}
		
		super.onDestroy();
	}

	private class ClickedHandler implements View.OnClickListener {

		@Override
		@Instrumented
		public void onClick(View v) {
			// Every click is reported to VdsAgent first, then routed by id; unknown ids do
			// nothing.
			VdsAgent.onClick(this, v);
			
			switch(v.getId()){
			
			case R.id.crd_cardinput_priceinfo:	//費用說明
				onPriceInfoClicked();
				break;
			case R.id.crd_creditcard_cvc_tip:	//cvc2提示
				onCVCTipClicked();
				break;
			case R.id.crd_creditcard_date_limit://有效月份查詢
				onAvailableDateClicked();
				break;
			case R.id.crd_creditcard_send_data:	//輸入讓allpay執行交易
				toSendCreditCardData();
				break;
			}
			
		}
		
	}
	
	private void onPriceInfoClicked(){
		String countryCode = Locale.getDefault().getCountry();
		/* HK 使用 TW 的價格資訊 */
		countryCode = (countryCode != null && countryCode.equals("HK")) 
									? "TW" : countryCode;
		Intent intent = new Intent();
		// The price page URL is built from the API server domain and country code, then wrapped in
		// the simple-web URI pattern for an implicit view intent.
		Uri uri = Uri.parse(getString(R.string.pattern_simple_web_uri,
				 	"",
				 	getString(R.string.global_price_info),
				 	getString(R.string.pattern_price_info_url, 
				 				MusicPlayAlongAPIServer.Domain(CreditCardInputActivity.this.getApplicationContext()), 
				 				countryCode),
				 	String.valueOf(R.string.font_icon_times)
				 	));
		intent.setData(uri);
		startActivity(intent);
	}
	
	/**
	 * 顯示 CVC 的說明對畫匡
	 */
	private void onCVCTipClicked(){
		
		AlertDialogUtils.showDialog(this, 
									R.drawable.ic_popup_info, 
									R.drawable.bg_dialog_solid, 
									getString(R.string.crd_creditcard_input_dialog_title_cvc), 
									getString(R.string.crd_creditcard_input_dialog_msg_cvc), 
									null, 
									null, 
									null, 
									getString(android.R.string.ok), 
									null,
									true);
	}
	
	/**
	 * 開啟選填月時間的UI
	 */
	private void onAvailableDateClicked(){
		
		// The picker opens on the current year and month with day 0; only year and month are kept
		// from the result.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		DatePickerDialog  dialog= AlertDialogUtils.getSpnniableDatePickerDialog(this, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH), 
							0, 
							new DatePickerDialog.OnDateSetListener(){

								@Override
								public void onDateSet(DatePicker view, int year, 
										int monthOfYear, int dayOfMonth) {
									// Keeps the last two digits for display, e.g. 2027 gives
									// "2027".substring(2) = "27".
									int yearValue = Integer.parseInt(String.valueOf(year).substring(2));
									CreditCardInputActivity.this.validYear = year;
									// DatePicker months are 0-based, so March (2) is stored as 3
									// and shown as "03/27".
									CreditCardInputActivity.this.validMonth = monthOfYear + 1;
									
									String dateText = String.format("%02d/%02d", validMonth,  yearValue);
									if(utilDateView != null){
										utilDateView.setText(dateText);
									}
									
								}
								
							});
		
		// The declared type is DatePickerDialog, so a non-null dialog is always shown through
		// VdsAgent.showDialog.
		if(!(dialog instanceof DatePickerDialog)){
			dialog.show();
		} else {
			VdsAgent.showDialog(dialog);
		}
		
	}
	
	/**
	 * 對畫框通知資料有誤
	 * @param errorView
	 * @param toHightLight
	 * @param msg
	 */
	private void toShowErrorDialog(
								final View errorView, 
								final boolean toHightLight, 
								String msg){
		
		// Closing progress first keeps the spinner from covering the message.
		this.closeProgress();
		// A focus-on-OK listener is built only when a view is given and highlighting is asked for;
		// with null and false the dialog just closes.
		View.OnClickListener listener = (errorView != null && toHightLight) 
												? new View.OnClickListener(){

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				
				errorView.requestFocus();
				
			}
			
		}
												:	null;
		AlertDialogUtils.showSimpleMessageDialog(
				this, 
				msg, 
				getString(android.R.string.ok), 
				listener, 
				false);
	}
	
	/**
	 * 發送交易
	 */
	@SuppressLint("DefaultLocale")
	private void toSendCreditCardData(){
		// Without a network nothing is saved or sent.
		if(!GartetorUtils.checkNetwork(this)){
			return;
		}
		
		if(AppModelManager.shared() == null){
			AppModelManager.initManager(getApplicationContext());
		}
		
		
		//save data or remove it
		if(saveCreditCardView != null && saveCreditCardView.isChecked()){
			toPersistCreditData(saveCreditCardView, 
					cardNumberEditor, 
					ownerNameEditor, 
					ownerMobileEditor,
					cvcEditor);
			
		} else {
			toRemoveCreditData();
		}
		
		if(transaction == null){
			return;
		}
		
		//設定信用卡資訊
		CreditCard creditCard = CreditCard.getFullCreditCard(getApplicationContext());
		
		creditCard.setCardNumber(cardNumberEditor.getEditableText().toString().replaceAll(" ", ""));
		creditCard.setVaildDate(String.valueOf(validYear) + String.format("%02d", validMonth));
		String cvc2Code = cvcEditor.getEditableText().toString();
		// An empty CVC becomes 0; leading zeros are lost, e.g. "012" becomes 12, and a non-numeric
		// entry makes parseInt throw NumberFormatException.
		creditCard.setCvv2((!TextUtils.isEmpty(cvc2Code)) ? Integer.parseInt(cvc2Code) : 0);
		creditCard.setOwner(ownerNameEditor.getEditableText().toString());
		creditCard.setOwnerPhoneNumber(ownerMobileEditor.getEditableText().toString());
		
		//具體化
		if(transaction instanceof AllPayTransaction){
			AllPayTransaction allpayTrans = (AllPayTransaction)transaction;
			allpayTrans.setCreditCard(creditCard);
		}
		handleProgress(GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
		
		CreditTransactionManager manager = CreditTransactionManager.shared();
		// The activity is passed as the ECPay completion callback, so
		// onEcpayBackgroundTaskCompleted receives the result.
		manager.processCreditOrderByAllPay(this, transaction);
	}

	@Override
	public void onEcpayBackgroundTaskCompleted(API_Base result) {
		
		if(transaction instanceof AllPayTransaction){
			final AllPayTransaction allPayTransaction = (AllPayTransaction)transaction;
			// notify must be called while holding the transaction's monitor, or it throws
			// IllegalMonitorStateException; it wakes one thread waiting on that object after the
			// result is stored.
			synchronized(allPayTransaction){
				allPayTransaction.onAllpayTaskCompleted(result);
				allPayTransaction.notify();
				// A null result is treated as a dropped connection: progress closes and an error
				// dialog offers OK, which finishes the activity.
				if(result == null){	//網路拔線
					closeProgress();
					AlertDialogUtils.showDialog(
							this, 
							R.drawable.ic_popup_info, 
							R.drawable.bg_dialog_solid, 
							null, 
							getString(R.string.crd_allpay_network_error), 
							null, 
							null, 
							null, 
							getString(android.R.string.ok), 
							new View.OnClickListener(){
								@Override
								@Instrumented
								public void onClick(View v) {
										VdsAgent.onClick(this, v);
										
										CreditCardInputActivity.this.finish();
									}
							},
							true);
				}
			}
		}
		
	}
	
}
