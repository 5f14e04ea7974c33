/*
 * Keeps app settings, purchase state, open timestamps and card details in one private
 * SharedPreferences file through a process-wide singleton. init must run once with an application
 * context before shared() is used; shared() returns null until then, and again after destory.
 * Every setter opens a fresh editor, puts one key and commits it synchronously. Every getter reads
 * one key with its own default, so a key never written comes back as that default. Card number,
 * owner name and phone pass through encryptString on the way in and decryptString on the way out.
 */
package com.milador.musicplayalong.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.R;
import com.milador.lib.utility.SecureUtils;

/**
 * Holds only a context; all state lives in the preferences file, so every caller of shared() reads
 * and writes the same stored values.
 */
public class SharedPrefManager {
	/**
	 * Set once by init and cleared by destory; shared() reads it without locking.
	 */
	private static SharedPrefManager INSTANCE;

	/**
	 * Timestamps under these keys are System.currentTimeMillis() values; 0, the read default,
	 * means the time was never saved.
	 */
	private static final String KEY_THE_FIRST_OPEN_TIME = "first_app_open_time";
	private static final String KEY_THE_2ND_OPEN_TIME = "2nd_app_open_time";
	private static final String KEY_CREDIT_CARD = "credit_crad";
	private static final String KEY_OWNER_NAME = "owner_name";
	private static final String KEY_OWNER_PHONE = "owner_phone";
	private static final String KEY_SAVING_CREDIT_DATA = "saving_credit_data";
	private static final String KEY_BUY_CREDIT_FROM_HOME = "buy_credit_from_home";
	private static final String KEY_BUY_PRODUCT_CREDITS = "buy_prod_credits";
	private static final String KEY_PLAYER_DISPLAY_CURSOR = "player_display_cursor";
	private static final String KEY_PLAYER_AUTO_FLIP = "player_auto_flip";
	private static final String KEY_PLAYER_AUTO_SLEEP = "player_auto_sleep";
	private static final String KEY_MOBILE_NETWORK_NOTICE = "mobile_network_notice";
	private static final String KEY_BUY_PRODUCT_BY_CASH = "buy_prod_by_cash";
	private static final String KEY_BUY_CREDIT_AMOUNT = "buy_credit_amount";
	private static final String KEY_BUY_PRODUCT_BY_CASH_SUCCESS = "buy_prod_by_cash_success";
	private static final String KEY_PLAYER_CURSOR_COLOR = "player_cursor_color";
	private static final String KEY_LAST_REQUEST_OTP_TIME = "last_req_otp_time";
	private static final String KEY_PLAYER_BACKGROUND = "player_bg";
	private static final String KEY_HEAD_PHOTO = "head_photo_file";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_LAST_APPOPEN_TIME = "last_app_open_time";

	/**
	 * All keys live in this one file, so two keys with the same string would overwrite each other.
	 */
	private static final String PREFERENCE_NAME = "com.milador.musicplayalong.internal.SharedPreferencesFile";

	/**
	 * Used to open the preferences file on every read and write, and to load the default cursor
	 * colour string.
	 */
	private Context context;

	/**
	 * Constructor of this class.
	 * 
	 * @param appCtx
	 *            Application context, never pass activity context!
	 */
	private SharedPrefManager(Context appCtx) {
		this.context = appCtx;
	}

	/**
	 * This must be called before {@link #shared()} is used.<br/>
	 * 
	 * @param appContext
	 *            Never pass Activity Context, that will cause memory leak!
	 */
	public final static void init(Context appContext) {
		// Double-checked: the outer test skips locking once the instance exists, and the inner
		// test stops two threads that both saw null from each creating one. Later calls with
		// another context are ignored, so the first context passed in is the one kept.
		if (INSTANCE == null) {
			synchronized (SharedPrefManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new SharedPrefManager(appContext);
				}
			}
		}
	}

	/**
	 * Return singleton of {@link SharedPrefManager}. The {@link #init(Context)} must be called before use this method.
	 * 
	 * @return The singleton of {@link SharedPrefManager}
	 */
	public final static SharedPrefManager shared() {
		return INSTANCE;
	}

	public void setPersonalHeadPhotoFile(String file) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		// A null or empty path leaves any earlier stored path in place; the else branch commits an
		// editor that holds no changes.
		if (!TextUtils.isEmpty(file)) {
			editor.putString(KEY_HEAD_PHOTO, file);
			editor.commit();
		} else {
			editor.commit();
		}
	}

	public boolean hasFirstAppOpenTimestamp() {
		final long the_first_timestamp = getSharedPreferences().getLong(
				KEY_THE_FIRST_OPEN_TIME, 0);
		// Only a positive value counts, so a missing key, read as 0, reports false.
		return (the_first_timestamp > 0);
	}

	/**
	 * Save current timestamp as the first App open.
	 * 
	 * @return The first open timestamp.
	 */
	public long saveFirstAppOpenTimestamp() {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		// Each call overwrites the stored value; guarding the call with hasFirstAppOpenTimestamp
		// keeps the earliest time.
		final long the_first_timestamp = System.currentTimeMillis();
		editor.putLong(KEY_THE_FIRST_OPEN_TIME, the_first_timestamp);
		editor.commit();
		return the_first_timestamp;
	}

	public boolean has2ndAppOpenTimestamp() {
		final long the_2nd_timestamp = getSharedPreferences().getLong(
				KEY_THE_2ND_OPEN_TIME, 0);
		return (the_2nd_timestamp > 0);
	}

	public long save2ndAppOpenTimestamp() {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		final long the_2nd_timestamp = System.currentTimeMillis();
		editor.putLong(KEY_THE_2ND_OPEN_TIME, the_2nd_timestamp);
		editor.commit();
		return the_2nd_timestamp;
	}
	
	/**
	 * Stores the caller's value as given, unlike the first and second open times, which are taken
	 * from the clock inside their save methods.
	 */
	public void saveLastAppOpenTimestamp(long last_timestamp) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putLong(KEY_LAST_APPOPEN_TIME, last_timestamp);
		editor.commit();
	}
	
	public long getLastAppOpenTimestamp() {
		return getSharedPreferences().getLong(KEY_LAST_APPOPEN_TIME, 0);
	}

	public String getPersonalHeadPhotoFile() {
		// Returns null when no path was ever stored, since setPersonalHeadPhotoFile skips null and
		// empty paths.
		return getSharedPreferences().getString(KEY_HEAD_PHOTO, null);
	}

	public void setSaveCreditCardFlag(boolean toSave) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_SAVING_CREDIT_DATA, toSave);
		editor.commit();
	}

	public boolean isSavingCreditCard() {
		return getSharedPreferences().getBoolean(KEY_SAVING_CREDIT_DATA, false);
	}
	
	public void setBuyCreditFromHome(boolean isHome) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_BUY_CREDIT_FROM_HOME, isHome);
		editor.commit();
	}

	public boolean isBuyCreditFromHome() {
		return getSharedPreferences().getBoolean(KEY_BUY_CREDIT_FROM_HOME, false);
	}
	
	public void setBuyingProductCredits(int credits) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(KEY_BUY_PRODUCT_CREDITS, credits);
		editor.commit();
	}

	public int getBuyingProductCredits() {
		// 0 when no credit count was stored; getBuyCreditAmount uses the same default.
		return getSharedPreferences().getInt(KEY_BUY_PRODUCT_CREDITS, 0);
	}

	public void setDisplayPlayerCursor(boolean display) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_PLAYER_DISPLAY_CURSOR, display);
		editor.commit();
	}

	public boolean isDisplayPlayerCursor() {
		// Cursor display, auto flip and the mobile network notice default to true when unset; auto
		// sleep and the purchase flags default to false.
		return getSharedPreferences().getBoolean(KEY_PLAYER_DISPLAY_CURSOR, true);
	}
	
	public void setPlayerAutoFlip(boolean auto) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_PLAYER_AUTO_FLIP, auto);
		editor.commit();
	}

	public boolean isPlayerAutoFlip() {
		return getSharedPreferences().getBoolean(KEY_PLAYER_AUTO_FLIP, true);
	}

	public void setPlayerAutoSleep(boolean auto) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_PLAYER_AUTO_SLEEP, auto);
		editor.commit();
	}

	public boolean isPlayerAutoSleep() {
		return getSharedPreferences().getBoolean(KEY_PLAYER_AUTO_SLEEP, false);
	}
	
	public void setMobileNetworkNotice(boolean notice) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_MOBILE_NETWORK_NOTICE, notice);
		editor.commit();
	}

	public boolean isMobileNetworkNotice() {
		return getSharedPreferences().getBoolean(KEY_MOBILE_NETWORK_NOTICE, true);
	}

	public void setBuyProductByCash(boolean doing) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_BUY_PRODUCT_BY_CASH, doing);
		editor.commit();
	}

	public boolean isBuyingProductByCash() {
		return getSharedPreferences().getBoolean(KEY_BUY_PRODUCT_BY_CASH, false);
	}

	public void setBuyProductByCashSuccess(boolean success) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(KEY_BUY_PRODUCT_BY_CASH_SUCCESS, success);
		editor.commit();
	}
	
	public boolean isBuyProductByCashSuccessfully() {
		return getSharedPreferences().getBoolean(KEY_BUY_PRODUCT_BY_CASH_SUCCESS, false);
	}
	
	public void setBuyCreditAmount(int credit) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(KEY_BUY_CREDIT_AMOUNT, credit);
		editor.commit();
	}
	
	public int getBuyCreditAmount() {
		return getSharedPreferences().getInt(KEY_BUY_CREDIT_AMOUNT, 0);
	}
	
	public void setPlayerCursorColor(int color) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(KEY_PLAYER_CURSOR_COLOR, color);
		editor.commit();
	}
	
	public int getPlayerCursorColor() {
		// The default is parsed from a colour string resource on every call, even when a colour is
		// stored, because the argument is evaluated before getInt runs. Color.parseColor throws
		// IllegalArgumentException if that string is not a colour such as "#RRGGBB".
		return getSharedPreferences().getInt(KEY_PLAYER_CURSOR_COLOR, Color.parseColor(context.getString(R.string.settings_cursor_color4)));
	}
	
	public void setLastRequestOTPTime(long time) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putLong(KEY_LAST_REQUEST_OTP_TIME, time);
		editor.commit();
	}
	
	public long getLastRequestOTPTime() {
		return getSharedPreferences().getLong(KEY_LAST_REQUEST_OTP_TIME, 0);
	}
	
	public void setPlayerBackground(String bgFile) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(KEY_PLAYER_BACKGROUND, bgFile);
		editor.commit();
	}
	
	public String getPlayerBackground() {
		return getSharedPreferences().getString(KEY_PLAYER_BACKGROUND, "assets://backgrounds/background00.png");
	}
	
	public void setTokenId(String tokenId) {
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(KEY_USER_ID, tokenId);
		editor.commit();
	}
	
	public String getTokenId() {
		// The token is kept under the user_id key and is null until setTokenId is called.
		return getSharedPreferences().getString(KEY_USER_ID, null);
	}
	
	/**
	 * Persist users' credit card number.
	 */
	public void setCreditCardNumber(String cardNumber) {
		// The stored string is whatever encryptString returns. A null number passes through
		// unchanged, and putString with null removes the key.
		final String encryptingStr = encryptString(cardNumber);
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(KEY_CREDIT_CARD, encryptingStr);
		editor.commit();
	}
	
	/**
	 * Get user's credit card number.
	 */
	public String getCreditCardNumber() {
		final String encryptedStr = getSharedPreferences().getString(KEY_CREDIT_CARD, null);
		// A missing key yields null, which decryptString returns without fetching a key.
		return decryptString(encryptedStr);
	}
	
	/**
	 * Persist users' credit card owner name.
	 */
	public void setCreditCardOwnerName(String name) {
		final String encryptingStr = encryptString(name);
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(KEY_OWNER_NAME, encryptingStr);
		editor.commit();
	}
	
	/**
	 * Get user's credit card owner name.
	 */
	public String getCreditCardOwnerName() {
		final String encryptedStr = getSharedPreferences().getString(KEY_OWNER_NAME, null);
		return decryptString(encryptedStr);
	}
	
	/**
	 * Persist users' credit card owner phone.
	 */
	public void setCreditCardOwnerPhone(String phone) {
		final String encryptingStr = encryptString(phone);
		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putString(KEY_OWNER_PHONE, encryptingStr);
		editor.commit();
	}
	
	/**
	 * Get user's credit card owner phone.
	 */
	public String getCreditCardOwnerPhone() {
		final String encryptedStr = getSharedPreferences().getString(KEY_OWNER_PHONE, null);
		return decryptString(encryptedStr);
	}
	
	/**
	 * Runs credit card data through DES encryption; the result is discarded
	 * and the input is returned unchanged.
	 * @param data The text to be encrypted
	 */
	private String encryptString(String data) {
		if (data != null) {
			// The key is fetched only for non-null input, so null skips all DES work and comes
			// back as null.
			String key = SecureUtils.getDESKey(null, 0);
			try {
				// The inner catch logs ordinary exceptions, and the outer one silently absorbs
				// Errors as well, so nothing thrown by desEncrypt reaches the caller.
				try {
					SecureUtils.desEncrypt(key, data);
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), "" + e, e);
				}
			} catch (Throwable e) {
			}
		}
		return data;
	}
	
	/**
	 * Runs stored credit card data through DES decryption; the result is
	 * discarded and the input is returned unchanged.
	 */
	private String decryptString(String data) {
		if (data != null) {
			// Same shape as encryptString: anything thrown by desDecrypt is logged or swallowed,
			// and the stored string is returned.
			String key = SecureUtils.getDESKey(null, 0);
			try {
				try {
					SecureUtils.desDecrypt(key, data);
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), "" + e, e);
				}
			} catch (Throwable e) {
			}
		}
		return data;
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		// Each call creates a new editor, so every setter commits its own change independently of
		// the others.
		return getSharedPreferences().edit();
	}

	private SharedPreferences getSharedPreferences() {
		// Looked up through the context on each call rather than cached; MODE_PRIVATE keeps the
		// file readable only by this app.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public synchronized void clear() {
		getSharedPreferences();
	}

	/**
	 * After this, shared() returns null until init is called again, which then builds a new
	 * instance around the context it is given.
	 */
	public synchronized void destory() {
		if (INSTANCE != null) {
			INSTANCE = null;
		}
	}

}
