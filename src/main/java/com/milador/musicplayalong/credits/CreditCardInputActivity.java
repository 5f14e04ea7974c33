/*
 * Collects credit-card details for an AllPay credit purchase, validates them and hands them to the
 * shared AllPayTransaction held by AppModelManager. The send button runs the field checks, saves
 * or clears the card details in SharedPrefManager according to the save checkbox, builds a
 * CreditCard and starts the transaction with a progress dialog. The activity registers itself as
 * the transaction's completion adapter in onResume and detaches in onStop, so results arrive
 * through onCompleted only while it is visible. A completion with return code "3" opens
 * OtpInputActivity; any other code shows its message in an error dialog.
 */
package com.milador.musicplayalong.credits;

import android.app.Activity;
import android.app.DatePickerDialog;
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

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.activity.OtpInputActivity;
import com.milador.musicplayalong.commons.api.MusicPlayAlongAPIServer;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.allpay.AllPayTransaction;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;
import com.milador.musicplayalong.common.widget.CreditCardEditText;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.credits.api.entity.AllpayPayment;
import com.milador.musicplayalong.credits.api.entity.CreditCard;

import java.util.Calendar;
import java.util.Locale;

public class CreditCardInputActivity extends Activity implements
		AllPayTransaction.OnAllPayTransactionCompletedAdapter {

	/**
	 * Expiry field; it is not typed into but filled by the date picker as "MM/YY".
	 */
	private TextView utilDateView;
	private TextView cardCategoryDisplayView;
	/**
	 * Custom editor that detects the card category while the number is typed and checks the number
	 * in isValidCardNumber.
	 */
	private CreditCardEditText cardNumberEditor;
	private EditText cvcEditor;
	private EditText ownerNameEditor;
	private EditText ownerMobileEditor;
	private CheckBox saveCreditCardView;
	private CheckBox allPayAgreeFlag;
	private TextView totalAmountTextView;
	private View sendBtn;

	/**
	 * Expiry year and month (1 to 12) sent with the card; the date picker overwrites them, so
	 * these values are sent only if the picker is never confirmed.
	 */
	private int vaildYear = 2019;
	private int vaildMonth = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarHelper.setupHomeUpTitleBar(this,
				getString(R.string.crd_credit_card_input_title));
		setContentView(R.layout.credit_creditcard_input);

		TextView priceTable = (TextView) findViewById(R.id.crd_cardinput_priceinfo);
		TextView cvcTip = (TextView) findViewById(R.id.crd_creditcard_cvc_tip);

		// font
		ViewUtils.setupTextViewFontType(priceTable, "fontawesome-webfont.ttf");
		ViewUtils.setupTextViewFontType(cvcTip, "fontawesome-webfont.ttf");

		TextView agreementTextView = (TextView) findViewById(R.id.crd_allpay_policy_agreement);
		// Builds the policy sentence from a string resource with the policy link embedded, then
		// renders it as HTML with LinkMovementMethod so the link can be tapped.
		String agreement = getString(
				R.string.crd_allpay_policy,
				AppUtils.loadUrlForSimpleWeb(getApplicationContext(),
						R.string.pattern_allpay_notice_url,
						getString(R.string.global_allpay_policy)));
		CharSequence styledAgreement = Html.fromHtml(agreement);
		agreementTextView.setText(styledAgreement);
		agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
		allPayAgreeFlag = (CheckBox) findViewById(R.id.crd_allpay_policy_agree_flag);
		// Ticking the agreement box enables the send button and unticking disables it; sendBtn is
		// null-checked because it is looked up later in onCreate.
		allPayAgreeFlag
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (sendBtn != null) {
							sendBtn.setEnabled(isChecked);
						}
					}
				});

		ClickedHandler clickedHandler = new ClickedHandler();

		priceTable.setOnClickListener(clickedHandler);
		cvcTip.setOnClickListener(clickedHandler);

		totalAmountTextView = (TextView) findViewById(R.id.crd_card_total_amount);
		saveCreditCardView = (CheckBox) findViewById(R.id.crd_creditcard_save_cardnum_flag);
		cardNumberEditor = (CreditCardEditText) findViewById(R.id.crd_creditcard_cardnum);

		// The display view is assigned only after this listener is registered, so the null check
		// keeps early detections from failing.
		cardNumberEditor
				.setOnCardCategoryDetectListener(new CreditCardEditText.OnCardCategoryDetectListener() {

					@Override
					public void onCardCategoryDetect(int cardCategory,
							String cardName, CharSequence s) {
						if (cardCategoryDisplayView != null) {
							cardCategoryDisplayView.setText(cardName);
						}
					}
				});

		cardNumberEditor
				.setOnCardNumberCheck2FailureListener(new CreditCardEditText.OnCardNumberCheck2FailureListener() {

					@Override
					public void onErrorCardNumber(CharSequence s,
							int checkingNumber, int validNumber) {

					}
				});

		String cardCategory = cardNumberEditor.getCurrentCardName();

		// Shows the category name the editor reports at start, before any number is entered.
		cardCategoryDisplayView = (TextView) findViewById(R.id.crd_creditcard_category_tag);
		cardCategoryDisplayView.setText(cardCategory);

		utilDateView = (TextView) findViewById(R.id.crd_creditcard_date_limit);
		utilDateView.setOnClickListener(clickedHandler);

		// Opens the picker on focus as well as on click, so keyboard focus on the field also
		// brings up the dialog.
		utilDateView
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							onAvailableDateClicked();
						}
					}
				});

		cvcEditor = (EditText) findViewById(R.id.crd_creditcard_cvc);
		ownerNameEditor = (EditText) findViewById(R.id.crd_creditcard_owner);
		ownerMobileEditor = (EditText) findViewById(R.id.crd_creditcard_owner_mobile);
		sendBtn = findViewById(R.id.crd_creditcard_send_data);
		sendBtn.setOnClickListener(clickedHandler);

		// Runs after every field is bound, because it writes the saved values straight into those
		// views.
		toLoadPresistedCreditData(saveCreditCardView, cardNumberEditor,
				ownerNameEditor, ownerMobileEditor);
	}

	private void toLoadPresistedCreditData(CheckBox saveFlag, EditText cardNum,
			EditText ownerName, EditText ownerPhone) {
		// Initialises the shared preference manager on demand, so it works whether or not another
		// screen did this first.
		if (SharedPrefManager.shared() == null) {
			SharedPrefManager.init(getApplicationContext());
		}

		SharedPrefManager mgr = SharedPrefManager.shared();

		if (saveFlag != null) {
			saveFlag.setChecked(mgr.isSavingCreditCard());
		}

		if (cardNum != null) {
			cardNum.setText(mgr.getCreditCardNumber());
		}

		if (ownerName != null) {
			ownerName.setText(mgr.getCreditCardOwnerName());
		}

		if (ownerPhone != null) {
			ownerPhone.setText(mgr.getCreditCardOwnerPhone());
		}
	}

	private void toPresistCreditData(String tokenId, CheckBox saveFlag,
			EditText cardNum, EditText ownerName, EditText ownerPhone) {
		if (SharedPrefManager.shared() == null) {
			SharedPrefManager.init(getApplicationContext());
		}

		SharedPrefManager mgr = SharedPrefManager.shared();
		// Stores the transaction token even when it is null, which happens when no transaction
		// exists.
		mgr.setTokenId(tokenId);

		mgr.setSaveCreditCardFlag(saveFlag.isChecked());
		mgr.setCreditCardNumber(cardNum.getEditableText().toString());
		mgr.setCreditCardOwnerName(ownerName.getEditableText().toString());
		mgr.setCreditCardOwnerPhone(ownerPhone.getEditableText().toString());
	}

	/**
	 * Runs when the save box is unchecked; it clears the flag and the stored number, name and
	 * phone.
	 */
	private void toRemoveCreditData() {
		if (SharedPrefManager.shared() == null) {
			SharedPrefManager.init(getApplicationContext());
		}

		SharedPrefManager mgr = SharedPrefManager.shared();
		mgr.setSaveCreditCardFlag(false);
		mgr.setCreditCardNumber(null);
		mgr.setCreditCardOwnerName(null);
		mgr.setCreditCardOwnerPhone(null);
	}

	/**
	 * A null payment is ignored; a non-null one is first stored on the shared transaction so the
	 * next screen can read it.
	 */
	@Override
	public void onCompleted(AllpayPayment payment) {
		if (payment != null) {
			if (AppModelManager.shared() != null
					&& AppModelManager.shared().getAllpayTransaction() != null) {
				AppModelManager.shared().getAllpayTransaction()
						.setAllpayPayment(payment);
			}

			if (TextUtils.equals(payment.getReturnCode(), "3")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Passes the entered mobile number under the extra key "mobiel_number" and
				// finishes this screen so Back does not return to the form.
				String m_num = ownerMobileEditor.getEditableText().toString();
				intent.putExtra("mobiel_number", m_num);
				intent.setClass(getApplicationContext(), OtpInputActivity.class);
				startActivity(intent);
				finish();
			} else {
				toShowErrorDialog(null, false, payment.getReturnMessage());
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppModelManager.shared() == null) {
			AppModelManager.initManager(getApplicationContext());
		}

		if (AppModelManager.shared() != null
				&& AppModelManager.shared().getAllpayTransaction() != null) {
			AllPayTransaction trans = AppModelManager.shared()
					.getAllpayTransaction();
			// The adapter must be attached before trans.onResume(), so a result delivered during
			// resume reaches onCompleted.
			trans.setOnAllPayTransactionCompletedAdapter(this);

			AllPayBuyCredit allPayCredit = trans.getBuyCredit();

			if (allPayCredit != null && totalAmountTextView != null) {
				String total = getString(
						R.string.crd_creditcard_input_total_amount,
						allPayCredit.getTotalAmount());
				totalAmountTextView.setText(total);
			}

			// Runs only when a transaction exists; without one the total stays unset and send
			// starts nothing.
			trans.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (AppModelManager.shared() != null
				&& AppModelManager.shared().getAllpayTransaction() != null) {
			AllPayTransaction trans = AppModelManager.shared()
					.getAllpayTransaction();
			// Detaches this activity before stopping the transaction, so results that arrive while
			// the screen is hidden do not touch its views.
			trans.setOnAllPayTransactionCompletedAdapter(null);
			trans.onStop();
		}
		super.onStop();
	}

	/**
	 * One listener shared by the send button, price info, expiry field and CVC tip, dispatched by
	 * view id.
	 */
	private class ClickedHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.crd_creditcard_send_data:
				toSendCreditCardData();
				break;
			case R.id.crd_cardinput_priceinfo:
				onPriceInfoClicked();
				break;
			case R.id.crd_creditcard_date_limit:
				onAvailableDateClicked();
				break;
			case R.id.crd_creditcard_cvc_tip:
				onCVCTipClicked();
				break;
			}
		}

	}

	private void onPriceInfoClicked() {
		String country = Locale.getDefault().getCountry();

		// A default locale country of "HK" is sent to the price page as "TW"; every other country
		// is passed as is.
		if (country != null && country.equals("HK")) {
			country = "TW";
		}

		Intent intent = new Intent();
		// Fills the simple-web URI pattern with the price-info title, a URL built from the API
		// domain and country, and the close-icon resource id as text.
		String uriStr = getString(R.string.pattern_simple_web_uri, "",
				getString(R.string.global_price_info),
				getString(R.string.pattern_price_info_url,
						MusicPlayAlongAPIServer.Domain(getApplicationContext()), country),
				String.valueOf(R.string.font_icon_times));
		intent.setData(Uri.parse(uriStr));
		startActivity(intent);
	}

	private void onCVCTipClicked() {
		AlertDialogUtils
				.showSimpleErrorDialog(this,
						getString(android.R.string.dialog_alert_title),
						getString(R.string.crd_creditcard_input_dialog_msg_cvc),
						getString(android.R.string.ok), null, true);

	}

	private void onAvailableDateClicked() {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH);

		// Starts the spinner picker at the current year and month with day 0, since only month and
		// year are kept.
		DatePickerDialog dialog = AlertDialogUtils
				.getSpnniableDatePickerDialog(
						CreditCardInputActivity.this,
						y,
						m,
						0,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The shown year is the text after the first two digits; picking
								// month index 2 in year 2030 stores 2030 and 3, shows "03/30" and
								// later sends "203003".
								String yStr = String.valueOf(year);
								int subedYear = Integer.parseInt(yStr
										.substring(2));
								vaildYear = year;
								vaildMonth = monthOfYear + 1;

								String formatedDate = String.format("%02d/%02d",
										vaildMonth, subedYear);
								if (utilDateView != null) {
									utilDateView.setText(formatedDate);
								}
							}
						});
		dialog.show();
	}

	/**
	 * The dialog refocuses the given view on OK only when a view is passed and needFocus is true;
	 * otherwise it closes without a listener.
	 */
	private void toShowErrorDialog(final View emptyView,
			final boolean needFocus, String message) {
		View.OnClickListener listener = null;
		if (emptyView != null && needFocus) {
			listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (emptyView != null && needFocus) {
						emptyView.requestFocus();
					}

				}
			};

		}
		AlertDialogUtils.showSimpleErrorDialog(CreditCardInputActivity.this,
				getString(R.string.global_dialog_title_error), message,
				getString(android.R.string.ok), listener, false);
	}

	private void toSendCreditCardData() {
		// Nothing happens unless the network check passes.
		if (Utils.checkNetwork(CreditCardInputActivity.this)) {
			// The field checks run only in non-debuggable builds, so a debuggable build goes
			// straight to building the card.
			if (!AppUtils.isDebuggable(getApplicationContext())) {
				// Checks run in screen order and stop at the first failure, whose dialog returns
				// focus to that field.
				if (cardNumberEditor == null
						|| cardNumberEditor.getEditableText().length() <= 0) {
					toShowErrorDialog(cardNumberEditor, true, getString(
							R.string.crd_creditcard_field_empty,
							getString(R.string.crd_creditcard_input_cardnum_lab)));

					return;
				}

				// A non-empty number must also pass the editor's own number check.
				if (cardNumberEditor != null
						&& !cardNumberEditor.isValidCardNumber()) {
					toShowErrorDialog(cardNumberEditor, true, getString(
							R.string.crd_creditcard_invalid_value,
							getString(R.string.crd_creditcard_input_cardnum_lab)));

					return;
				}

				if (utilDateView == null
						|| utilDateView.getText().length() <= 0) {
					toShowErrorDialog(utilDateView, true, getString(
							R.string.crd_creditcard_field_empty,
							getString(R.string.crd_creditcard_input_date_limit_lab)));

					return;
				}

				if (cvcEditor == null
						|| cvcEditor.getEditableText().length() <= 0) {
					toShowErrorDialog(
							cvcEditor,
							true,
							getString(R.string.crd_creditcard_field_empty,
									"CVV"));

					return;
				}

				if (ownerNameEditor == null
						|| ownerNameEditor.getEditableText().length() <= 0) {
					toShowErrorDialog(ownerNameEditor, true, getString(
							R.string.crd_creditcard_field_empty,
							getString(R.string.crd_creditcard_input_owner_name_lab)));

					return;
				}

				if (ownerMobileEditor == null
						|| ownerMobileEditor.getEditableText().length() <= 0) {
					toShowErrorDialog(
							ownerMobileEditor,
							true,
							getString(R.string.crd_creditcard_field_empty,
									getString(R.string.crd_creditcard_input_owner_mobile_lab)));

					return;
				}
			}

			// Initialises the app model on demand so the shared transaction can be looked up.
			if (AppModelManager.shared() == null) {
				AppModelManager.initManager(getApplicationContext());
			}

			AllPayTransaction trans = null;

			if (AppModelManager.shared() != null
					&& AppModelManager.shared().getAllpayTransaction() != null) {
				trans = AppModelManager.shared().getAllpayTransaction();
			}

			// Saving or clearing happens before the transaction starts and does not depend on
			// whether a transaction exists.
			if (saveCreditCardView != null && saveCreditCardView.isChecked()) {
				toPresistCreditData(
						trans == null ? null : trans.getTokenId(),
						saveCreditCardView,
						cardNumberEditor,
						ownerNameEditor,
						ownerMobileEditor);
			} else {
				toRemoveCreditData();
			}

			// Without a transaction or its buy-credit details no card is built and no request is
			// sent.
			if (trans != null && trans.getBuyCredit() != null) {
				AllPayBuyCredit credit = trans.getBuyCredit();
				CreditCard card = new CreditCard();
				String cNum = cardNumberEditor.getEditableText().toString();
				// Removes the spaces the editor inserts for grouping, so only digits are sent.
				cNum = cNum.replaceAll(" ", "");
				card.setCardNumber(cNum);
				// Expiry is sent as year followed by a two-digit month, for example 2030 and 3
				// give "203003".
				card.setVaildDate(String.valueOf(vaildYear)
						+ String.format("%02d", vaildMonth));

				String cvvStr = cvcEditor.getEditableText().toString();

				// An empty CVV becomes 0; otherwise Integer.parseInt requires the field to hold
				// only digits.
				card.setCvv2(TextUtils.isEmpty(cvvStr) ? 0 : Integer
						.parseInt(cvvStr));

				card.setOwner(ownerNameEditor.getEditableText().toString());
				card.setOwnerPhoneNumber(ownerMobileEditor.getEditableText()
						.toString());
				trans.setCreditCard(card);

				// The progress dialog is created here and handed to the transaction; the result
				// comes back later through onCompleted.
				trans.startTransaction(credit, AppUtils.showProgressDialog(
						CreditCardInputActivity.this, R.layout.progressbar,
						null));
			}
		}
	}

}
