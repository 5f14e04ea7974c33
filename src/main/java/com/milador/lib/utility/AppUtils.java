/*
 * Gathers static Android helpers for storage folders, device and locale facts, network state,
 * installed-package checks and ready-made intents for the camera, the gallery, email and the
 * in-app web page. The class keeps no state, and each method reads the passed Context, the
 * platform Build values or the default Locale at call time. The cache helpers build on one
 * another: getAppCacheFolderFile picks the external or internal cache, and getMusicCacheFolderFile
 * and getFolder place subfolders under it. Most context-taking methods return null, false or a
 * default for a null context, but getDeviceID, isTablet and isPackageInstalled need a non-null
 * one.
 */
package com.milador.lib.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.milador.lib.R;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class AppUtils {

	/**
	 * The private constructor keeps the class a holder of static helpers only.
	 */
	private AppUtils() {
	}

	public static boolean isDebuggable(Context ctx) {
		// True only for a non-null context whose application carries the debuggable flag;
		// getAppVersion and openEmail branch on this result.
		return (ctx != null && (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
	}

	/**
	 * Prefers the app-specific external cache dir and falls back to the internal cache dir when
	 * the external one is null; returns null only for a null context.
	 */
	public static File getAppCacheFolderFile(Context ctx) {
		File folderFile = null;
		if (ctx != null) {
			folderFile = ctx.getExternalCacheDir();
			if (folderFile == null) {
				folderFile = ctx.getCacheDir();
			}
		}

		return folderFile;
	}

	/**
	 * Returns a Music subfolder under the app cache folder, but creates it only when external
	 * storage is mounted writable, so the returned File may point to a folder that does not exist
	 * yet.
	 */
	public final static File getMusicCacheFolderFile(Context ctx) {
		File musicFolder = null;
		File cacheFolder = getAppCacheFolderFile(ctx);
		if (cacheFolder != null) {
			musicFolder = new File(cacheFolder.getAbsolutePath() + File.separator + "Music/");
			if (isExternalStorageWritable() && !musicFolder.exists()) {
				musicFolder.mkdirs();
			}
		}

		return musicFolder;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts as writable, while isExternalStorageReadable also
	 * accepts a read-only mount.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the dialog at once and then swaps its content for the given layout. The back key
	 * cancels it and calls cancelListener, touches outside do not, and the background is not
	 * dimmed. A null context returns null without showing anything.
	 */
	public final static ProgressDialog showProgressDialog(Context context, int layoutId, final DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog progressDialog = null;

		if (context != null) {
			progressDialog = ProgressDialog.show(context, null, null);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setContentView(layoutId);
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setOnCancelListener(cancelListener);
		}

		return progressDialog;
	}

	/**
	 * Returns a camera-capture intent that writes to oneTimeFilePath, or null when the context or
	 * path is missing, the device has no camera, no activity handles capture, or the target file
	 * cannot be created.
	 */
	public final static Intent takeAPicture(Context context, String oneTimeFilePath) {
		Intent saveIntent = null;
		if (context != null && !TextUtils.isEmpty(oneTimeFilePath)) {
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File picFile = new File(oneTimeFilePath);
				if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
					// The file is created up front so the existence check below decides whether
					// the intent is returned; a failed create is logged and leads to null.
					if (!picFile.exists()) {
						try {
							picFile.createNewFile();
						} catch (IOException ioe) {
							Log.e("AppUtils", " Fail to create a new file :" + ioe, ioe);
						}
					}

					if (picFile.exists()) {
						saveIntent = takePictureIntent;
						// EXTRA_OUTPUT makes the camera app save the full image into this file
						// instead of returning a thumbnail.
						saveIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
					}
				}

			}
		}

		return saveIntent;
	}

	/**
	 * Builds an intent to pick a single image or multiple images.
	 */
	private static Intent pickPicture(boolean multiple) {
		Intent getIntent = new Intent(Intent.ACTION_PICK);
		getIntent.setType("image/*");
		// The extra is added only when multiple is true, so the single-pick intent carries no
		// extra at all.
		if (multiple) {
			getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		}

		return getIntent;
	}

	public final static Intent pickAPicture() {
		return pickPicture(false);
	}

	public final static Intent pickMultiplePictures() {
		return pickPicture(true);
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID, and c is dereferenced directly, so it must be non-null;
	 * getDeviceId is an alias for this method.
	 */
	public static String getDeviceID(Context c) {
		String deviceID = Settings.Secure.getString(c.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return deviceID;
	}

	/**
	 * Returns the package version name with " D" appended on debuggable builds, so 1.2 becomes
	 * "1.2 D". It returns "0" when the context is null or the package lookup fails.
	 */
	public final static String getAppVersion(Context context) {
		String versionName = "0";
		if (context != null) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pInfo.versionName;
				if (AppUtils.isDebuggable(context)) {
					versionName += " D";
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				Log.e("AppUtil", "" + nnfe, nnfe);
			}
		}

		return versionName;
	}

	public final static String decodeURLSpaceString(String encodedStr) {
		String decode = null;
		if (!TextUtils.isEmpty(encodedStr)) {
			// %20 is turned into + before decoding so that URLDecoder maps both to a space; e.g.
			// "a%20b%2Fc" becomes "a+b%2Fc" and then "a b/c". Null or empty input returns null.
			decode = encodedStr.replaceAll("%20", "\\+");

			try {
				decode = URLDecoder.decode(decode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("AppUtils", "decode url exception:" + e);
			} catch (Throwable t) {
				// malformed input keeps the string with only the spaces replaced
			}
		}

		return decode;
	}

	/**
	 * Formats the page URL from urlResId with the API domain and the device country, URL-encodes
	 * it, and puts it with the encoded title into the pattern_simple_web_uri string. A null
	 * context or a zero resource id returns null.
	 */
	public final static String loadUrlForSimpleWeb(Context ctx, int urlResId, String title) {
		String urlResult = null;
		if (ctx != null && urlResId != 0) {
			String urlStr = null;
			String titleStr = null;
			try {
				if (!TextUtils.isEmpty(title)) {
					titleStr = URLEncoder.encode(title, "UTF-8");
				}

				if (urlResId != 0) {
					// HK pages are served with the TW code.
					String country = Locale.getDefault().getCountry();
					if (country != null && country.equals("HK")) {
						country = "TW";
					}

					String pageUrl = ctx.getString(urlResId, MusicPlayAlongAPIServer.Domain(ctx), country);
					if (!TextUtils.isEmpty(pageUrl)) {
						urlStr = URLEncoder.encode(pageUrl, "UTF-8");
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("AppUtils", "encode url exception:" + e);
			} catch (Throwable t) {
				// build the uri from whatever was encoded so far
			} finally {
				// This runs in finally, so a URI is built even when encoding throws, and any part
				// not yet encoded is passed as null. The last argument is the resource id of
				// font_icon_times as a decimal string, not its text.
				urlResult = ctx.getString(R.string.pattern_simple_web_uri, "", titleStr, urlStr, String.valueOf(R.string.font_icon_times));
			}
		}

		return urlResult;
	}

	/**
	 * Wraps a URI, such as one from loadUrlForSimpleWeb, in a browsable VIEW intent; the caller
	 * starts it.
	 */
	public final static Intent openSimpleWebActivity(String simpleWebUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(simpleWebUri));
		return intent;
	}

	/**
	 * Builds a send intent with the given subject and body whose recipient list depends on
	 * isDebuggable; a null context counts as debuggable and gets the developer list.
	 */
	public final static Intent openEmail(Context ctx, String subject, String content) {
		String[] miladorEmails;
		boolean debug = true;
		if (ctx != null) {
			debug = isDebuggable(ctx);
		}

		if (debug) {
			miladorEmails = new String[]{"developer1@mail.example", "developer2@mail.example", "developer3@mail.example"};
		} else {
			miladorEmails = new String[]{"support@company.example"};
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email-capable apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, miladorEmails);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);

		return emailIntent;
	}

	public static String getDeviceId(Context c) {
		return getDeviceID(c);
	}

	/**
	 * Manufacturer and model, e.g. "samsung SM-T820".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// When the model already starts with the manufacturer, ignoring case, the model alone is
		// returned so the name is not doubled; e.g. manufacturer "xyz" with model "XYZ 10" gives
		// "XYZ 10".
		if (model != null && manufacturer != null && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
			return model;
		}
		return manufacturer + " " + model;
	}

	public static boolean isSamsung() {
		// Compares Build.MANUFACTURER with a fixed vendor name, ignoring case.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The version name as the server expects it in the AppVersion header: the plain number,
	 * without the debug suffix of getAppVersion.
	 */
	public static String getAppVerNumberField(Context context) {
		String versionName = "0";
		if (context != null) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// A null or empty versionName keeps the default "0".
				if (!TextUtils.isEmpty(pInfo.versionName)) {
					versionName = pInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				Log.e("AppUtil", "" + nnfe, nnfe);
			}
		}
		return versionName;
	}

	/**
	 * Language tag of the device locale for the Accept-Language header and the local error-code
	 * table, e.g. "zh-TW", "zh-CN", "en-US".
	 */
	public static String getCountryCode() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		// Without a country only the bare language is returned, e.g. "en".
		if (TextUtils.isEmpty(country)) {
			return locale.getLanguage();
		}
		return locale.getLanguage() + "-" + country;
	}

	/**
	 * 1 for simplified Chinese, 2 for traditional Chinese (TW, HK), 3 for any other language.
	 */
	public static int getLanguage() {
		Locale locale = Locale.getDefault();
		if ("zh".equals(locale.getLanguage())) {
			String country = locale.getCountry();
			// e.g. zh-TW and zh-HK give 2, zh-CN or zh with no country gives 1, and en-US gives 3.
			if ("TW".equals(country) || "HK".equals(country)) {
				return 2;
			}
			return 1;
		}
		return 3;
	}

	public static boolean isTablet(Context context) {
		// The masked size is compared as a number, so large and xlarge screens both count; context
		// must be non-null.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A mainland China mobile number: 11 digits starting with 1.
	 */
	public static boolean checkPhoneNumber(String phoneNumber) {
		// The pattern also requires the second digit to be 3 to 9, so "13812345678" passes and
		// "12812345678" fails.
		return phoneNumber != null && phoneNumber.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * Shared by the three network checks below; returns null for a null context, a missing
	 * ConnectivityManager or no active network.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiWorking(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only the active network is inspected, so a connected Wi-Fi that is not the active
		// network reports false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileWorking(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * A successful package lookup means the package is installed, and NameNotFoundException means
	 * it is not; context must be non-null.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Each of these two checks tests one fixed package name through isPackageInstalled.
	 */
	public static boolean isWeixinAvilible(Context context) {
		return isPackageInstalled(context, "com.tencent.mm");
	}

	public static boolean isQQClientAvailable(Context context) {
		return isPackageInstalled(context, "com.tencent.mobileqq");
	}

	/**
	 * A folder named root under the app cache folder (not created here).
	 */
	public static File getFolder(Context context, String root) {
		// With a null context the parent is null, and java.io.File then treats root as a path on
		// its own.
		return new File(getAppCacheFolderFile(context), root);
	}

	/**
	 * Downloads url into the file at filePath. Returns the file, or null when the url or path is
	 * empty or the download fails.
	 */
	public static File simpleDownloadImageFile(String url, String filePath) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
			return null;
		}
		File file = new File(filePath);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection waits at most 10 s and each read at most 20 s; a timeout arrives as
			// an IOException and is handled below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 returns null before the file is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Missing parent folders are created so that FileOutputStream can open the path.
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
			} finally {
				// Both streams are closed before the file is returned, so the caller gets a fully
				// written file.
				fos.close();
				is.close();
			}
			return file;
		} catch (IOException e) {
			Log.e("AppUtils", "download image exception:" + e);
			// Deletes any partial file left by a failed read or write.
			file.delete();
			return null;
		} finally {
			if (conn != null) {
				// disconnect runs on every exit path, including the early return for a non-200
				// status.
				conn.disconnect();
			}
		}
	}

	/**
	 * Extracts the zip at zipFilePath into folder. An entry that would land outside the folder
	 * stops the unpack. Returns false on failure.
	 */
	public static boolean unpackZip(File folder, String zipFilePath) {
		return GartetorUtils.unpackZip(folder, zipFilePath);
	}
}
