/*
 * desEncrypt and desDecrypt both get their Cipher from obtainCipher, which always derives the key
 * with getDESKey(key, 0). Both sides must therefore use the same key string, and the offset
 * matters only to callers of getDESKey itself.
 */
package com.milador.lib.utility;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES helpers for passwords sent to the server and for values kept in the shared preferences.
 * Texts are encrypted as UTF-8 with DES/CBC/PKCS5Padding, the key bytes doubling as the IV, and
 * handed on as Base64.
 */
public class SecureUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final String DEFAULT_KEY = "mpaKey08";
	private static final int KEY_LENGTH = 8;

	private SecureUtils() {
	}

	/**
	 * The 8-character DES key: the given key, or the app's own when it is empty, read from offset
	 * (wrapping round) and repeated up to 8 characters.
	 */
	public static String getDESKey(String key, int offset) {
		String source = TextUtils.isEmpty(key) ? DEFAULT_KEY : key;
		StringBuilder sb = new StringBuilder(KEY_LENGTH);
		// Math.abs keeps a negative offset in range. For example, key "abc" with offset 4 gives
		// start 1 and the result "bcabcabc", while a key longer than 8 contributes just 8
		// characters from start.
		int start = Math.abs(offset) % source.length();
		for (int i = 0; i < KEY_LENGTH; i++) {
			sb.append(source.charAt((start + i) % source.length()));
		}
		return sb.toString();
	}

	public static String desEncrypt(String key, String data) throws Exception {
		Cipher cipher = obtainCipher(Cipher.ENCRYPT_MODE, key);
		// Text is encoded as UTF-8 in both directions, and NO_WRAP yields Base64 without line
		// breaks.
		byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String desDecrypt(String key, String data) throws Exception {
		Cipher cipher = obtainCipher(Cipher.DECRYPT_MODE, key);
		byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
		return new String(decrypted, UTF_8);
	}

	private static Cipher obtainCipher(int mode, String key) throws Exception {
		// getDESKey always gives 8 characters, but a non-ASCII character encodes to more than one
		// byte. Only the first 8 bytes are used, by DESKeySpec and by the IV alike.
		byte[] keyBytes = getDESKey(key, 0).getBytes(UTF_8);
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, secretKey, new IvParameterSpec(keyBytes, 0, KEY_LENGTH));
		return cipher;
	}
}
