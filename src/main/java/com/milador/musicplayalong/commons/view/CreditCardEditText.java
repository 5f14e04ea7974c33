/*
 * Extends an EditText so it classifies a typed card number by its leading digits, runs a mod-10
 * check-digit test once the text reaches the length for that category, and regroups the digits
 * with spaces when the field loses focus. A text watcher updates the shared category, lastNumber
 * and validNumber fields on each edit and notifies the two optional listeners. The focus wrapper
 * reads the category and the needToFormatNumber flag set by the watcher to choose 15- or 16-digit
 * grouping. Focus listeners set from outside are chained behind that wrapper rather than replacing
 * it.
 */
package com.milador.musicplayalong.commons.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * 
 * 1) Formatting mask <br/>
 * 2) Check card number <br/>
 * 3) check card category <br/>
 *
 */
public class CreditCardEditText extends EditText {
	
	/**
	 * Mirrors the last focus state seen by the wrapper; afterTextChanged copies it into
	 * needToFormatNumber, so only text typed while focused arms formatting.
	 */
	private boolean focusing;
	private boolean needToFormatNumber;
	
	/**
	 * The watcher tests both LENGTH_MAX (15) and LENGTH_MAX + 1 (16) as check lengths.
	 */
	public static final int LENGTH_MAX = 15;
	
	public static final int CARD_INVALID = -1;
	public static final int CARD_VISA = 0;
	public static final int CARD_MASTERCARD = 1;
	public static final int CARD_JBC = 2;
	public static final int CARD_AMERICAN_EXPRESS = 3;
	
	/**
	 * Indexed by the CARD_* codes 0 to 3, so the order must match those constants.
	 */
	private static final String[] CARDS = new String[]{"VISA", "MASTER CARD", "JBC", "AmericanExpress" };
	
	private int currentCardCategory = CARD_INVALID;
	/**
	 * lastNumber holds the final digit seen at the last check and validNumber the check digit
	 * computed from the digits before it; -1 in either means no current result.
	 */
	private int lastNumber = -1;
	private int validNumber = -1;
	
	private MyFocusChangeListener myFocusChangeListener;
	private OnCardCategoryDetectListener cardCategoryDetectListener;
	private OnCardNumberCheck2FailureListener errorCardNumberListener;
	
	private class MyFocusChangeListener implements OnFocusChangeListener{
		
		private OnFocusChangeListener wrappedListener;
		
		void setOnFocusChangeListener(OnFocusChangeListener listener){
			wrappedListener = listener;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			focusing = hasFocus;
			Log.d(getClass().getSimpleName(), "onFocusChange .... , needToFormatNumber :" + needToFormatNumber + ", focusing :" + focusing);
			// Formatting happens only on losing focus. For example, AmericanExpress
			// "378282246310005" becomes "3782 822463 10005".
			if(!hasFocus && needToFormatNumber ){
				final String orgStr = getEditableText().toString().trim();
				final int len = orgStr.length();
				Log.d(getClass().getSimpleName(), "formatCardNumber ....len: "+ len );
				switch (currentCardCategory) {
				case CARD_AMERICAN_EXPRESS:
					format15DigiNumber( orgStr);
					break;
				// JBC is grouped by its actual length; any other length leaves the text as typed.
				case CARD_JBC:
					if(len == 15){
						format15DigiNumber( orgStr);
					}else if(len == 16){
						format16DigiNumber(orgStr);
					}
					break;
				default:
					format16DigiNumber(orgStr);
					break;
				}
			}
			
			if(hasFocus){
				// On gaining focus the caret is moved to the end of any existing text.
				if( getEditableText().length() > 0 ){
					setSelection( getEditableText().length() );
				}
			}
			// The outside listener is called after this class's own formatting.
			if(wrappedListener != null){
				wrappedListener.onFocusChange(v, hasFocus);
			}
		}
	};
	
	private class DefaultTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int len = s.toString().trim().length();
			switch (len) {
			// The category is recomputed at 4, 14 and 15 characters; at 4 only the leading 4 or 51
			// to 55 rules can match, since the other rules need 14 or 15 characters.
			case 4:
			case 14:
			case 15:
				currentCardCategory = toCheckCardCategory(s.toString());
				if(cardCategoryDetectListener!= null){
					cardCategoryDetectListener.onCardCategoryDetect(getCurrentCard(), getCurrentCardName(), s);
				}
				break;
			// Emptied text clears the category and any earlier check result.
			case 0:
				currentCardCategory = CARD_INVALID;
				if(cardCategoryDetectListener!= null){
					cardCategoryDetectListener.onCardCategoryDetect(getCurrentCard(), getCurrentCardName(), s);
				}
				lastNumber = -1;
				validNumber = -1;
				break;

			default:
				break;
			}
			// A shortening edit drops the previous check result until a new check runs.
			if (count < before) {
				lastNumber = -1;
				validNumber = -1;
			}
			// Validation runs at a type-specific length: JBC at 15 or 16 characters,
			// AmericanExpress at exactly 15, and all other types at exactly 16.
			switch (currentCardCategory) {
			case CARD_JBC:
				if (len == LENGTH_MAX || len == LENGTH_MAX + 1) {
					if (!checkCardNumber(s) && errorCardNumberListener != null) {
						errorCardNumberListener.onErrorCardNumber(s, lastNumber, validNumber);
					}
				}
				break;
			case CARD_AMERICAN_EXPRESS:
				if (len == LENGTH_MAX) {
					if (!checkCardNumber(s) && errorCardNumberListener != null) {
						errorCardNumberListener.onErrorCardNumber(s, lastNumber, validNumber);
					}
				}
				break;
			default:
				if (len == LENGTH_MAX + 1) {
					if (!checkCardNumber(s) && errorCardNumberListener != null) {
						errorCardNumberListener.onErrorCardNumber(s, lastNumber, validNumber);
					}
				}
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(!needToFormatNumber){
				if(s.length() >= 15){
					needToFormatNumber = focusing;
				}
			}
		}
		
	};

	public CreditCardEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CreditCardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CreditCardEditText(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		addTextChangedListener(new DefaultTextWatcher());
		MyFocusChangeListener focusListener = new MyFocusChangeListener();
		// Called while myFocusChangeListener is still null, so the override hands the wrapper
		// straight to the superclass.
		setOnFocusChangeListener(focusListener);
		// listeners set later are chained through the formatting listener
		myFocusChangeListener = focusListener;
	}
	
	/**
	 * Groups exactly 15 characters as 4-6-5; any other length returns without change, and setText
	 * runs the watcher again on the spaced text.
	 */
	private void format15DigiNumber( String src ){
		if(src == null || src.length() != 15) return;
		
		StringBuilder sBuilder = new StringBuilder();
		for(int i = 0; i < 3; i++){
			switch (i) {
			case 0:
				sBuilder.append(src.substring(0, 4));
				break;
			case 1:
				sBuilder.append(" ").append(src.substring(4, 10));
				break;
			case 2:
				sBuilder.append(" ").append(src.substring(10, src.length()));
				break;
			}
		}
		
		setText( sBuilder.toString() );
		
	}
	
	/**
	 * Groups exactly 16 characters as 4-4-4-4, for example "4111111111111111" becomes "4111 1111
	 * 1111 1111".
	 */
	private void format16DigiNumber( String src ){
		if(src == null || src.length() != 16) return;
		int begin = 0;
		int limit = 0;
		StringBuilder sBuilder = new StringBuilder();
		for(int i = 0; i < 4; i++){
			begin = limit;
			limit = (i+1)*4; 
			Log.d(getClass().getSimpleName(), "format16DigiNumber ...begin:" + begin + ", limit :" + limit);
			// On the first pass limit is already 4, so the first group is taken without a leading
			// space.
			if(i == 0){
				begin = i;
				Log.d(getClass().getSimpleName(), "format16DigiNumber 0...begin:" + begin + ", limit :" + limit);
				sBuilder.append(src.substring(begin, limit));
			}else{
				sBuilder.append(" ").append(src.substring(begin, limit));
			}
			Log.d(getClass().getSimpleName(), "format16DigiNumber sBuilder:" + sBuilder );
		}
		
		setText( sBuilder.toString() );
		
	}
	
	/**
	 * Returns a CARD_* code from the prefix and length. For example "5412..." yields 54, which is
	 * MASTERCARD; "50..." returns CARD_INVALID because the leading-5 branch ends the else-if
	 * chain.
	 */
	private int toCheckCardCategory(String num){
		if(!TextUtils.isEmpty(num)){
			if(num.startsWith("4")){
				return CARD_VISA;
			}else if(num.startsWith("5")){//Mastercard starts with 51 to 55
				String code = num.substring(0, 2);
				int codeN  = Integer.parseInt(code.trim());
				if(codeN >=51 && codeN <= 55){
					return CARD_MASTERCARD;
				}
			} else if(num.trim().length() == 14){//14 digits
				if (num.startsWith("1") || num.startsWith("2")) {
					//1800 or 2131 // JBC
					String prefix = num.substring(0, 4);
					int prefixNum = Integer.parseInt(prefix);
					if(prefixNum == 1800 || prefixNum == 2131){
						return CARD_JBC;
					}
				}else if(num.startsWith("3")){
					//3xx
					String prefix = num.substring(0, 3);
					int prefixNum = Integer.parseInt(prefix);
					if(prefixNum >= 340 && prefixNum <= 379){
						//American Express 340 to 379
						return CARD_AMERICAN_EXPRESS;
					}
				}
			}else if(num.trim().length() == 15){ //15 digits
				// The 340 to 379 range is tested before 300 to 399, so 37x is AmericanExpress and
				// 30x is JBC.
				if(num.startsWith("3")){//JBC 3xx
					String prefix = num.substring(0, 3);
					int prefixNum = Integer.parseInt(prefix);
					if(prefixNum >= 340 && prefixNum <= 379){
						return CARD_AMERICAN_EXPRESS;
					}
					if(prefixNum >= 300 && prefixNum <= 399){
						return CARD_JBC;
					}
				}
			}
		}
		return CARD_INVALID;
	}
	
	/**
	 * Runs a mod-10 check over the raw text, which counts every character, including spaces. For
	 * 16 characters the weights on the first 15 start at 2 and alternate 2,1; for 15 they start at
	 * 1. Products above 9 lose 9, and the check digit is (10 - sum%10)%10. For "4111111111111111":
	 * 8 + 7*1 + 7*2 = 29, which gives check digit 1, so it matches the last digit.
	 */
	private boolean checkCardNumber(CharSequence s){
		boolean rs = true;
		if(s != null){
			
			int len = s.length();
			Log.d(getClass().getSimpleName(), "checkCardNumber ...len:" + len );
			int num = 0;
			int sum = 0;
			if(len == 15){
				int multiple = 1;
				for(int i = 0; i < len-1; i++){
					num = Character.getNumericValue( s.charAt(i) );
					Log.d(getClass().getSimpleName(), "checkCardNumber ...num:" + num );
					num *= multiple;
					Log.d(getClass().getSimpleName(), "checkCardNumber ...num*n:" + num );
					if(num > 9){
						num -= 9;
					}
					sum += num;
					if(multiple == 1 ){
						multiple++;
					}else{
						multiple--;
					}
				}
				lastNumber = Character.getNumericValue( s.charAt(len-1) ); //validating Number
			}else if(len == 16){
				int multiple = 2;
				for(int i = 0; i < len-1; i++){
					num = Character.getNumericValue( s.charAt(i) );
					Log.d(getClass().getSimpleName(), "checkCardNumber ...num:" + num );
					num *= multiple;
					Log.d(getClass().getSimpleName(), "checkCardNumber ...num*n:" + num );
					if(num > 9){
						num -= 9;
					}
					sum += num;
					if(multiple == 1 ){
						multiple++;
					}else{
						multiple--;
					}
				}
				lastNumber = Character.getNumericValue( s.charAt(len-1) ); //validating Number
			}
			Log.d(getClass().getSimpleName(), "checkCardNumber ...sum:" + sum + ", checkingNumber :" + lastNumber);
			// lastNumber is set only by the 15- and 16-character branches; -1 here means neither
			// has run since the last reset.
			if(lastNumber != -1){
				int rs2 = sum%10;
				Log.d(getClass().getSimpleName(), "checkCardNumber ...rs:" + rs2);
				if(rs2 != 0){
					rs2 = 10 - rs2;
				}
				validNumber = rs2;
				Log.d(getClass().getSimpleName(), "checkCardNumber ...validNumber:" + validNumber);
				rs = lastNumber == validNumber;
			}else{
				rs = false;
			}
		}else{
			rs = false;
		}
		return rs;
	}
	
	public void setOnCardCategoryDetectListener( OnCardCategoryDetectListener listener){
		cardCategoryDetectListener = listener;
	}
	
	public void setOnCardNumberCheck2FailureListener( OnCardNumberCheck2FailureListener listener){
		errorCardNumberListener = listener;
	}
	
	/**
	 * Reflects only the most recent check, which is cleared by a shortening edit or empty text.
	 */
	public boolean isValidCardNumber(){
		return validNumber != -1 && validNumber == lastNumber;
	}
	
	/**
	 * When no category is stored, the current text is classified again and the result is kept in
	 * currentCardCategory.
	 */
	public int getCurrentCard(){
		if(currentCardCategory == CARD_INVALID){
			currentCardCategory = toCheckCardCategory( getEditableText().toString() );
		}
		return currentCardCategory;
	}
	
	public String getCurrentCardName(){
		final int cc = getCurrentCard();
		// CARD_INVALID and any other out-of-range code give an empty name.
		return (cc >= 0 && cc < CARDS.length ? CARDS[cc] : "");
	}
	
	/**
	 * Once init has run, listeners are stored in the wrapper instead of replacing it.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		if(myFocusChangeListener == null){
			super.setOnFocusChangeListener(l);
		}else{
			myFocusChangeListener.setOnFocusChangeListener(l);
		}
	}
	
	public interface OnCardCategoryDetectListener{
		void onCardCategoryDetect( int categoryCode, String name, CharSequence cardNumber );
	}
	public interface OnCardNumberCheck2FailureListener{
		/**
		 * checkingCode is the typed final digit and validatingCode the expected check digit.
		 */
		void onErrorCardNumber(CharSequence cardNumer, int checkingCode, int validatingCode);
	}
}
