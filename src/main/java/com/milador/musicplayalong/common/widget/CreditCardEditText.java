/*
 * Turns an EditText into a card-number field: it classifies the number by its leading digits and
 * length, verifies it with a mod-10 check digit, and regroups it with spaces when focus leaves.
 * DefaultTextWatcher does the work on each text change, detecting the category at lengths 4, 14
 * and 15. It runs checkCardNumber once the length fits the category and notifies the category and
 * failure listeners. Its afterTextChanged arms needToFormatNumber when the text reaches LENGTH_MAX
 * while focused. MyFocusChangeListener then formats on the next focus loss and forwards the event
 * to any listener the caller set.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * 信用卡编辑框。
 *
 * 所作的事:
 * 1 判断卡类型.
 * 2 失去焦点时格式化卡号, 获取焦点时选择最后一位.
 */
public class CreditCardEditText extends EditText {
	
	/**
	 * Category codes double as indexes into CARDS; CARD_INVALID (-1) lies outside it and maps to
	 * an empty name.
	 */
	public static final int CARD_VISA = 0;
	public static final int CARD_MASTERCARD = 1;
	public static final int CARD_JBC = 2;
	public static final int CARD_AMERICAN_EXPRESS = 3;
	public static final int CARD_INVALID = -1;
	
	/**
	 * Length at which afterTextChanged arms formatting; 15 is the shortest full number this class
	 * checks.
	 */
	public static final int LENGTH_MAX = 15;
	
	private static final String[] CARDS = new String[]{ "VISA", "MASTER CARD", "JBC", "AmericanExpress" };
	
	/**
	 * -1 means not yet detected or invalid. getCurrentCard re-detects only in that state, so a
	 * valid category stays cached until the watcher overwrites it.
	 */
	private int currentCardCategory = -1;
	
	// 是否Focusing的标记.
	private boolean focusing;

	
	// 上次输入信用卡的校验位.(最后一位)
	private int lastNumber = -1;
	// 计算出的正确校验位.
	private int validNumber = -1;
	
	
	/**
	 * Installed as the view's real focus listener in init; outside listeners are stored inside it
	 * rather than replacing it.
	 */
	private MyFocusChangeListener myFocusChangeListener;
	/**
	 * 检测输入信用卡的类型. ( VISA / MASTERCARD / JBC / AmericanExpress )
	 * 
	 * @see CreditCardEditText#CARD_VISA
	 * @see CreditCardEditText#CARD_MASTERCARD
	 * @see CreditCardEditText#CARD_JBC
	 * @see CreditCardEditText#CARD_AMERICAN_EXPRESS
	 * 
	 * @see CreditCardEditText#CARD_INVALID
	 */
	public interface OnCardCategoryDetectListener {
		/**
		 * Detect to the corresponding credit card category.
		 * @param cardCategory The category of credit card.
		 * @param cardName The category name of credit card.
		 * @param number The input card number.
		 */
		void onCardCategoryDetect( int cardCategory, String cardName, CharSequence number );
	}
	
	
	/**
	 * Called only when a full-length number fails its check digit; a passing number produces no
	 * callback.
	 */
	public interface OnCardNumberCheck2FailureListener {
		/**
		 * 输入信用卡错误.
		 * @param number The input credit card number.
		 * @param lastNumber The last number of mode-10 check in last of number.
		 * @param validNumber The valid number of mode check in last of number.
		 */
		void onErrorCardNumber( CharSequence number, int lastNumber, int validNumber );
	}
	
	
	private OnCardCategoryDetectListener cardCategoryDetectListener;
	private OnCardNumberCheck2FailureListener errorCardNumberListener;
	
	
	public CreditCardEditText( Context context ) {
		super(context);
		init();
	}
	
	public CreditCardEditText( Context context, AttributeSet attrs ) {
		super(context, attrs);
		init();
	}
	
	public CreditCardEditText( Context context, AttributeSet attrs, int defStyleAttr ) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Runs after the superclass constructor; until then myFocusChangeListener is null and
	 * setOnFocusChangeListener passes listeners straight to the view.
	 */
	private void init( ) {
		addTextChangedListener( new DefaultTextWatcher() );
		myFocusChangeListener = new MyFocusChangeListener();
		super.setOnFocusChangeListener( myFocusChangeListener );
	}
	
	/**
	 * Read by the focus listener to decide whether to regroup the number when focus is lost.
	 */
	private boolean needToFormatNumber;
	
	/**
	 * 格式化15位信用卡号码. ( 4位-6位-5位 )
	 */
	private void format15DigiNumber( String cardNumber ) {
		// Groups a 15-digit number as 4-6-5, so 378282246310005 becomes 3782 822463 10005; any
		// other length leaves the text alone. setText re-enters DefaultTextWatcher, but the
		// 17-character result matches none of its detection or check lengths.
		if (cardNumber == null || cardNumber.length() != 15 ) {
			return;
		}
		else {
			final StringBuilder sb = new StringBuilder();

			for( int idx = 0; idx < 3; idx++ ) {
				switch( idx ) {
					case 0: sb.append( cardNumber.substring( 0, 4 ) ); break;
					case 1: sb.append( " " ).append( cardNumber.substring( 4, 10 ) ); break;
					case 2: sb.append( " " ).append( cardNumber.substring( 10, cardNumber.length() ) ); break;

					default: break;
				}
			}
			this.setText( sb.toString() );
		}
	}
	
	/**
	 * 格式化16位信用卡号码.  ( 4位-4位-4位-4位 )
	 */
	private void format16DigiNumber( String cardNumber ) {
		// Groups a 16-digit number as four blocks of 4, so 4111111111111111 becomes 4111 1111 1111
		// 1111. The 19-character result triggers no detection or check when setText re-enters the
		// watcher.
		if (cardNumber == null || cardNumber.length() != 16 ) {
			return;
		}
		else {
			final StringBuilder sb = new StringBuilder();
			int lastMaxLen = 0;
			for( int idx = 0; idx < 4; idx++ ) {
				int currentMaxLen = ( idx + 1 ) * 4;
				if ( idx == 0) {
					sb.append( cardNumber.substring( idx, currentMaxLen ) );
				} else {
					sb.append( " " ).append( cardNumber.substring( lastMaxLen, currentMaxLen ) );
				}
				lastMaxLen = currentMaxLen;
			}
			this.setText( sb.toString() );
		}
	}
	
	/**
	 * 计算卡类型. (根据开头的数字和长度检测出卡类型)
	 */
	private int toCheckCardCategory( String value ) {
		// Order matters: a leading 4 means VISA and a leading 5 is tested for MASTERCARD at any
		// length, before the 14- and 15-character rules apply. Example: 5412 gives 54, MASTERCARD;
		// a lone 5 gives 5, invalid.
		if( !TextUtils.isEmpty( value ) ) {
			if ( value.startsWith("4") ) {
				// VISA.
				return CreditCardEditText.CARD_VISA;
			} else if ( value.startsWith("5") ) {	// 5开头的
				// Takes the first one or two characters so that a single-digit entry still parses;
				// trim drops a space typed after the 5.
				String sub = value.substring(0, Math.min(2, value.length())).trim();	// 去掉空格.
				int intSub = Integer.parseInt( sub );
				if ( intSub >= 51 && intSub <= 55 ) {
					// MASTER CARD.
					return CreditCardEditText.CARD_MASTERCARD;
				}
			} else if ( value.trim().length() == 14 ) {	// JBC或AmericanExpress 14位 [1800]开头的为JBC,[2131]开头的为JBC
				// At 14 characters, 1800 or 2131 is JBC and 340 to 379 is AmericanExpress. At 15
				// characters, 340 to 379 is AmericanExpress and any other leading 3 is JBC.
				if( value.startsWith( "1" ) || value.startsWith( "2" ) ) {
					// JBC.
					int intSub = Integer.parseInt(value.substring(0, 4));
					if( intSub == 1800 || intSub == 2131 ) {
						return CreditCardEditText.CARD_JBC;
					}
				} else if ( value.startsWith( "3" ) ) {
					int intSub = Integer.parseInt(value.substring(0, 3));
					// AmericanExpress.
					if ( intSub >= 340 && intSub <= 379 ) {
						return CreditCardEditText.CARD_AMERICAN_EXPRESS;
					}
				}
			} else if ( value.trim().length() == 15 ) {	// 15位
				if( value.startsWith( "3" ) ) {
					// AmericanExpress is tested first, so the JBC range here catches only 300 to
					// 339 and 380 to 399. Example: 341234567890123 gives 341, AmericanExpress;
					// 301234567890123 gives 301, JBC.
					int intSub = Integer.parseInt(value.substring(0, 3));
					// AmericanExpress.
					if ( intSub >= 340 && intSub <= 379 ) {
						return CreditCardEditText.CARD_AMERICAN_EXPRESS;
					}
					// JBC.
					if ( intSub >= 300 && intSub <= 399 ) {
						return CreditCardEditText.CARD_JBC;
					}
				}
			}
		}
		return CreditCardEditText.CARD_INVALID;
	}
	
	/**
     * 检测卡号的合法性 ( Mode 10 ).
     */
	private boolean checkCardNumber( CharSequence inputCardNumber ) {
		// Weights start at 1 for 15 digits and at 2 for 16, so the digit just before the check
		// digit is always doubled, as mod-10 requires; a weighted digit above 9 has 9 subtracted.
		// Example: 4111111111111111 sums 8 + 7 + 14 = 29, so the expected last digit is 10 - 9 =
		// 1, which matches.
		if( inputCardNumber != null ) {
			int sum = 0;
			int len = inputCardNumber.length();

			if ( len == 15 ) {
				for ( int i = 0, mul = 1; i < len - 1; i++ ) {
					int tproduct = Character.getNumericValue( inputCardNumber.charAt( i ) ) * mul;
					if ( tproduct > 9 ) {
						tproduct = ( tproduct - 9 );
					}
					sum += tproduct;
					if ( mul == 1 ) {
						mul += 1;
					} else {
						mul -= 1;
					}
				}
				lastNumber = Character.getNumericValue( inputCardNumber.charAt( len - 1 ) );
			} else if ( len == 16 ) {
				for ( int i = 0, mul = 2; i < len - 1 ; i++ ) {
					int tproduct = Character.getNumericValue( inputCardNumber.charAt( i ) ) * mul;
					if ( tproduct > 9 ) {
						tproduct = ( tproduct - 9 );
					}
					sum += tproduct;
					if ( mul == 1 ) {
						mul += 1;
					} else {
						mul -= 1;
					}
				}
				lastNumber = Character.getNumericValue( inputCardNumber.charAt( len - 1 ) );
			}

			if( lastNumber != -1 ) {
				final int lastModule = sum % 10;
				// A remainder of 0 maps to 0 rather than 10, keeping the expected digit in 0..9;
				// it is stored for isValidCardNumber and the failure listener.
				final int multiple = lastModule == 0 ? lastModule : 10 - lastModule;
				validNumber = multiple;
				return lastNumber == multiple ? true : false;
			}
		}
		return false;
	}
	
	/// -------------------------------------------------------------------
	/// < APIs & Listeners.
	/// -------------------------------------------------------------------
	
	public void setOnCardCategoryDetectListener( OnCardCategoryDetectListener cardCategoryDetectListener ) {
		this.cardCategoryDetectListener = cardCategoryDetectListener;
	}
	
	public void setOnCardNumberCheck2FailureListener( OnCardNumberCheck2FailureListener errorCardNumberListener ) {
		this.errorCardNumberListener = errorCardNumberListener;
	}
	
	public boolean isValidCardNumber() {
		// True only after a check has run and the stored last digit matched. The watcher resets
		// both values to -1 on an empty field or any shortening edit, so this stays false until
		// the next check.
		return this.validNumber != -1 ? this.validNumber == this.lastNumber ? true : false : false;
	}
	
	/**
	 * Get the detected category of credit card.
	 */
	public int getCurrentCard() {
		// 只在尚未检测出类型时检测.
		if ( this.currentCardCategory == -1 ) {
			// Reads the live text, so while the category is invalid each call re-detects from
			// whatever is typed now.
			currentCardCategory = toCheckCardCategory( getEditableText().toString() );
		}
		return currentCardCategory;
	}
	
	public String getCurrentCardName() {
		final int currentCard = getCurrentCard();
		return currentCard >= 0 && currentCard < CARDS.length ? CARDS[ currentCard ] : "";
	}
	
	@Override
	public void setOnFocusChangeListener( View.OnFocusChangeListener listener ) {
		// After init, the listener is kept inside the wrapper, so the formatting logic still runs
		// and the caller's listener is called after it.
		if( myFocusChangeListener == null ) {
			super.setOnFocusChangeListener(listener);
		} else {
			myFocusChangeListener.setOnFocusChangeListener( listener );
		}
	}
	
	/// -------------------------------------------------------------------
	/// < Inner Classes.
	/// -------------------------------------------------------------------
	
	private class MyFocusChangeListener implements View.OnFocusChangeListener {
		private View.OnFocusChangeListener wrappedListener;
		
		void setOnFocusChangeListener( View.OnFocusChangeListener listener ) {
			wrappedListener = listener;
		}
		
		@Override
		public void onFocusChange( View v, boolean hasFocus ) {
			// Tracked so that afterTextChanged can tell whether the field reached full length
			// while being edited.
			focusing = hasFocus;
			
			if ( !hasFocus && needToFormatNumber ) {
				final String cardNumber = getEditableText().toString().trim();

				int len = cardNumber.length();
				// Uses the cached field directly rather than getCurrentCard. JBC picks its
				// grouping by length, and an unrecognised category falls back to 16-digit
				// grouping, which changes nothing unless the text is exactly 16 characters.
				switch( currentCardCategory ) {
					case CARD_VISA:
					case CARD_MASTERCARD:
						format16DigiNumber( cardNumber );
						break;
					case CARD_AMERICAN_EXPRESS:
						format15DigiNumber( cardNumber );
						break;
					case CARD_JBC:
						if ( len == 15 ) {
							format15DigiNumber( cardNumber );
						} else if ( len == 16 ) {
							format16DigiNumber( cardNumber );
						}
						break;
					default:
						format16DigiNumber( cardNumber );
				}
			}
			
			// 编辑信用卡号码, 选择最后一位.
			if( hasFocus ) {
				// On focus gain the caret moves to the end, so typing continues the number.
				if( getEditableText().length() > 0 ) {
					// Selection永远是最后一位的位置.
					setSelection( getEditableText().length() );
				}
			}
			
			if( wrappedListener != null ) {
				wrappedListener.onFocusChange(v, hasFocus);
			}
		}
	}
	
	private class DefaultTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {
			// The length counts inner spaces, so a number already grouped with spaces matches none
			// of these cases.
			int len = s.toString().trim().length();

			// Category is detected at 4 characters, which is enough for the prefix rules, and
			// again at 14 and 15, where the length rules apply; a 16th character keeps the last
			// result.
			switch( len ) {
				case 4:
				case 14:
				case 15:
					// 检查卡类型.
					currentCardCategory = toCheckCardCategory( s.toString() );

					if( cardCategoryDetectListener != null ) {
						cardCategoryDetectListener.onCardCategoryDetect(
								CreditCardEditText.this.getCurrentCard(),
								CreditCardEditText.this.getCurrentCardName(), s );
					}
					break;
				default:
					// An empty field resets the category and both check-digit values, so a new
					// number starts from nothing.
					if( len == 0 ) {
						// 为空时, 置为无效卡类型.
						currentCardCategory = CreditCardEditText.CARD_INVALID;

						if( cardCategoryDetectListener != null ) {
							cardCategoryDetectListener.onCardCategoryDetect(
								CreditCardEditText.this.getCurrentCard(),
								CreditCardEditText.this.getCurrentCardName(), s );
						}
						
						// Reset the validate last & valid value.
						lastNumber = -1;
						validNumber = -1;
					}
					break;
			}
			
			// A shortening edit drops the previous check result until a new check runs.
			if ( count < before ) {
				lastNumber = -1;
				validNumber = -1;
			}

			// Mode-10来验证卡号的合法性.
			switch( currentCardCategory ) {
				// The check runs only at lengths the category allows: 15 for AmericanExpress, 15
				// or 16 for JBC, and 16 for all others, including an invalid category.
				case CARD_AMERICAN_EXPRESS:
					// 15.
					if( len == 15 ) {
						if ( !checkCardNumber( s ) ) {
							if( errorCardNumberListener != null ) {
								errorCardNumberListener.onErrorCardNumber( s, lastNumber, validNumber );
							}
						}
					}
					break;
				case CARD_JBC:
					// 15 or 16.
					if( len == 15 || len == 16 ) {
						if( !checkCardNumber( s ) ) {
							if( errorCardNumberListener != null ) {
								errorCardNumberListener.onErrorCardNumber( s, lastNumber, validNumber );
							}
						}
					}
					break;
				default:
					// 16.
					if( len == 16 ) {
						if( !checkCardNumber( s ) ) {
							if( errorCardNumberListener != null ) {
								errorCardNumberListener.onErrorCardNumber( s, lastNumber, validNumber );
							}
						}
					}
					break;
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Formatting is armed only if the field is focused when the text is at least 15
			// characters. Text that reaches that length without focus leaves it unarmed until a
			// later change is made while focused.
			if (!needToFormatNumber && editable.length() >= LENGTH_MAX) {
				needToFormatNumber = focusing;
			}
		}
		
	}
}
