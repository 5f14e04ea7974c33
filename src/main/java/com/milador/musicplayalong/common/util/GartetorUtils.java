/*
 * Static helpers used across the app's screens, holding no state of their own. The sign-in path
 * writes the account into SharedPrefManager, starts product, playlist and data sync, broadcasts
 * the signed-in intent, starts the push registration service and opens the main screen. The other
 * helpers bind tag chips and cover images (optionally with a stacked-shadow bitmap), build storage
 * paths, copy files, unpack zips, and parse or format dates in a locale chosen by whether the
 * build is debuggable. They also build intents for links, camera, gallery and email, check
 * permissions, and read JSON values with defaults for missing keys.
 */
package com.milador.musicplayalong.common.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.widget.PieProgressDrawable;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.search.MoreSearchActivity;
import com.milador.musicplayalong.service.XGPushMessageRegisterService;
import com.milador.musicplayalong.special.DealerListActivity;
import com.google.gson.JsonElement;
import com.growingio.android.sdk.agent.VdsAgent;
import com.meituan.android.walle.WalleChannelReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GartetorUtils {

	/**
	 * Also matches the empty string, so isInteger("") is true; a sign or a decimal point makes it
	 * fail.
	 */
	private static final String PATTERN_NUMBER = "[0-9]*"; // 数字
	/**
	 * Pattern for match MOBILE : ^1[3456789]\\d{9}$
	 */
	private static final String PATTERN_MOBILE1 = "^1[3456789]\\d{9}$";
	/**
	 * Pattern for match MOBILE : (\\\\+\\\\d+)?1[3458]\\\\d{9}$
	 */
	private static final String PATTERN_MOBILE2 = "(\\\\+\\\\d+)?1[3458]\\\\d{9}$";
	/**
	 * Pattern for match Invitation Code : ^[a-zA-Z0-9]{6}$
	 */
	private static final String PATTERN_INVITATION_CODE = "^[a-zA-Z0-9]{6}$";

	/**
	 * Private, so the class cannot be instantiated from outside; every member is static.
	 */
	private GartetorUtils() {
	}

	/**
	 * Completes a sign-in in a fixed order: store the account, start sync, announce the sign-in,
	 * start push registration, show a toast, record the elapsed login time, open the main screen.
	 * The account is marked active only when the token is non-empty, but the token is written
	 * either way, so an empty token replaces any stored one.
	 */
	public static void onSignIn(Activity activity, GartetorUser user) {
		SharedPrefManager pref = SharedPrefManager.shared();
		pref.setDisplayIntroduction(false);

		if (!TextUtils.isEmpty(user.getTokenId())) {
			pref.setAccountActived(true);
		}

		// The token, id and credits are stored before any sync task, broadcast or service below is
		// started.
		pref.setTokenId(user.getTokenId());
		pref.setUserId(user.getUserId());
		pref.setUserCredits(user.getMyCredits());

		// The manager may not exist yet; it is then created from the application context rather
		// than this activity.
		UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager
				.shared();
		if (usrProductSyncManager == null) {
			UsrProductSyncManager.init(activity.getApplicationContext());
			usrProductSyncManager = UsrProductSyncManager.shared();
		}

		if (usrProductSyncManager != null) {
			// Each task is started only when it is not already running, so a repeated sign-in does
			// not launch a second copy.
			if (!usrProductSyncManager.userProductsTaskIsRunning()) {
				usrProductSyncManager.startUserProductsSyncTask();
			}
			if (!usrProductSyncManager.userPlaylistSyncTaskIsRunning()) {
				usrProductSyncManager.startUserPlaylistSyncTask();
			}
		}

		startUserDataSync(activity);

		// growingio 登陆统计
		AnalyticManager.shared().sendLoginByGrowingio(user.getUserId());

		// growingio 客服用户信息
		AnalyticManager.shared().sendGrowingioCS(user);

		// 发送用户登录的消息
		Intent i = sendSignedIn();
		// sendBroadcastSync runs every registered local receiver for the signed-in action before
		// returning, so they have handled it before the toast and the main screen below.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		manager.sendBroadcastSync(i);

		// 启动推送注册服务
		Intent i2 = new Intent(
				"com.milador.musicplayalong.action.USER_SIGNED_IN");
		// The same action string is also sent explicitly to the push registration service, since a
		// local broadcast only reaches registered receivers.
		i2.setClass(activity, XGPushMessageRegisterService.class);
		activity.startService(i2);

		// 提示登陆成功
		ToastUtil.showCenterToast(
				activity,
				activity.getString(R.string.login_successful));

		// umeng统计登陆成功
		MobclickAgent.onEventValue(activity, "SuccessfulLoginToast", null,
				(int) (System.currentTimeMillis() - SharedPrefManager.shared()
						.getLoginInitTime()));

		// 主界面
		ActivityStartupHelper.startMainActivity2(activity);
	}

	/**
	 * Turns on the user's sync tasks (user info, receiving products, notification count, mission
	 * log, products needing update), which sign-out turns off, and runs them now.
	 */
	private static void startUserDataSync(Activity activity) {
		// getInstance can return null, in which case no data sync is enabled or started.
		MiladorDataSyncHelper dataSyncHelper = MiladorDataSyncHelper.getInstance();
		if (dataSyncHelper != null) {
			// Every id is enabled before forceStartingSyncTask runs, so the forced run covers all
			// five.
			for (int taskId : new int[] {1, 6, 9, 11, 12}) {
				dataSyncHelper.setTaskEnabled(activity, taskId, true);
			}
			dataSyncHelper.forceStartingSyncTask(activity.getApplication());
		}
	}

	/**
	 * Runs the same steps as onSignIn after a password reset, including the login-success toast,
	 * the analytics event and the main screen; the two bodies must be kept in step by hand.
	 */
	public static void onResetPwd(Activity activity, GartetorUser user) {
		SharedPrefManager pref = SharedPrefManager.shared();
		pref.setDisplayIntroduction(false);

		if (!TextUtils.isEmpty(user.getTokenId())) {
			pref.setAccountActived(true);
		}

		pref.setTokenId(user.getTokenId());
		pref.setUserId(user.getUserId());
		pref.setUserCredits(user.getMyCredits());

		UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager
				.shared();
		if (usrProductSyncManager == null) {
			UsrProductSyncManager.init(activity.getApplicationContext());
			usrProductSyncManager = UsrProductSyncManager.shared();
		}

		if (usrProductSyncManager != null) {
			if (!usrProductSyncManager.userProductsTaskIsRunning()) {
				usrProductSyncManager.startUserProductsSyncTask();
			}
			if (!usrProductSyncManager.userPlaylistSyncTaskIsRunning()) {
				usrProductSyncManager.startUserPlaylistSyncTask();
			}
		}

		startUserDataSync(activity);

		// growingio 登陆统计
		AnalyticManager.shared().sendLoginByGrowingio(user.getUserId());

		// growingio 客服用户信息
		AnalyticManager.shared().sendGrowingioCS(user);

		// 发送用户登录的消息
		Intent i = sendSignedIn();
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(activity);
		manager.sendBroadcastSync(i);

		// 启动推送注册服务
		Intent i2 = new Intent(
				"com.milador.musicplayalong.action.USER_SIGNED_IN");
		i2.setClass(activity, XGPushMessageRegisterService.class);
		activity.startService(i2);

		// 提示登陆成功
		ToastUtil.showCenterToast(
				activity,
				activity.getString(R.string.login_successful));

		// umeng统计登陆成功
		MobclickAgent.onEventValue(activity, "SuccessfulLoginToast", null,
				(int) (System.currentTimeMillis() - SharedPrefManager.shared()
						.getLoginInitTime()));

		// 主界面
		ActivityStartupHelper.startMainActivity2(activity);
	}

	/**
	 * Replaces the parent's children with one inflated chip per tag; a null or empty list just
	 * leaves the parent empty. Each chip's background takes the tag colour, and its text is dark
	 * or white depending on how bright that colour is.
	 */
	public static void bindCategoryTagList(List<CategoryTag> tagList,
			ViewGroup parent) {
		parent.removeAllViews();
		if (tagList == null || tagList.isEmpty())
			return;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		for (CategoryTag t : tagList) {
			TextView tv = (TextView) inflater.inflate(R.layout.product_tag_view,
					parent, false);
			tv.setText(t.getName());

			String hexColor = t.getHexColor();
			// The short form is expanded by doubling each digit, e.g. "#3af" becomes "#33aaff",
			// because Color.parseColor does not accept three-digit colours.
			if (hexColor.length() == 4 && hexColor.startsWith("#")) {
				hexColor = "#" + hexColor.substring(1, 2)
						+ hexColor.substring(1, 2) + hexColor.substring(2, 3)
						+ hexColor.substring(2, 3) + hexColor.substring(3, 4)
						+ hexColor.substring(3, 4);
			}
			// An unreadable colour string makes parseColor throw IllegalArgumentException, and a
			// null hex colour fails at length() above; either ends the whole binding with the
			// chips added so far.
			int color = Color.parseColor(hexColor);
			GartetorUtils.setBackgroundDrawableColor(tv, color);
			// The dark grey is passed as the choice for bright backgrounds: a white tag has
			// brightness 255, above 186, and gets dark grey text; a black tag has 0 and gets white
			// text.
			int defTextColor = 0xff444648, lightTextColor = 0xffffffff;
			int textColor = GartetorUtils.getContrastColor(color, defTextColor,
					lightTextColor);
			tv.setTextColor(textColor);

			parent.addView(tv);
		}
	}

	/**
	 * Loads a cover into the view through the shared image loader, skipping the request when the
	 * view's tag already equals the url. When defaultShadow is false, each loaded bitmap is run
	 * through addShadow before display; when true it is shown as loaded.
	 */
	public static void bindCoverImageToImageView(String url, ImageView image,
			boolean defaultShadow) {
		// A recycled list row still holding the same url keeps its image instead of reloading it.
		if (image.getTag() != null && image.getTag() instanceof String) {
			String tag = (String) image.getTag();
			if (TextUtils.equals(tag, url))
				return;
		}
		// The tag is set before loading starts, so a second call with the same url during the load
		// also returns early.
		image.setTag(url);

		if (defaultShadow) {
			ImageLoaderManager.getInstance(image.getContext()).displayImage(
					url, image);
		} else {
			DisplayImageOptions op = ImageLoaderManager.getInstance(
					image.getContext())
					.getDefaultOptions()
					.preProcessor(new BitmapProcessor() {

						@Override
						public Bitmap process(Bitmap bitmap) {
							Bitmap b = addShadow(bitmap);
							// addShadow returns its input for null or when an allocation fails, so
							// the input is recycled only when a different bitmap came back.
							if (b != bitmap) {
								bitmap.recycle();
							}
							return b;
						}
					}).build();
			ImageLoaderManager.getInstance(image.getContext())
					.displayImage(url, image, op);
		}
	}

	/**
	 * Returns a bitmap of the original size holding three shrunken copies of the cover stacked
	 * diagonally, each drawn over a black rectangle with a soft shadow. A null input gives null,
	 * and if any of the three allocations runs out of memory the input bitmap itself is returned.
	 */
	public static Bitmap addShadow(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// Copies are about 77% of the original size. For a 130x130 cover: scaledW = (int) 99.9999
		// = 99, shadowRadius = 99 * 4 / 134 ≈ 2.96, and the steps below are ≈ 8.87 horizontally
		// and ≈ 11.82 vertically.
		float scale = 0.76923f;

		// 缩放封面图
		int scaledW = (int) (w * scale), scaledH = (int) (h * scale);
		float shadowRadius = scaledW * 4f / 134f;
		float shadowDx = shadowRadius / 2f;
		Bitmap scaledB = null;
		try {
			scaledB = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, false);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (scaledB == null) {
			return bitmap;
		}

		Paint paint = new Paint();
		// This paint is used only for the black rectangles; the covers are drawn with a null paint
		// and cast no shadow of their own.
		paint.setColor(0x66000000);
		paint.setShadowLayer(shadowRadius, shadowDx, 0, 0x66000000);

		// 作阴影的单张图
		Bitmap shadowB = null;
		try {
			shadowB = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (shadowB == null) {
			return bitmap;
		}
		Canvas shadowC = new Canvas(shadowB);
		// Filled opaque black; this copy is what carries the shadow layer under each cover.
		shadowC.drawColor(Color.BLACK);

		Bitmap newB = null;
		try {
			newB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (newB == null) {
			return bitmap;
		}

		Canvas newC = new Canvas(newB);

		float shadowXStep = shadowRadius * 3, shadowYStep = shadowRadius * 4;
		// The offsets centre the whole stack: in the 130x130 example, startX = (130 - 99 - 17.73)
		// / 2 ≈ 6.6 and startY = (130 - 99 - 23.64) / 2 ≈ 3.7.
		float startX = (w - scaledW - shadowXStep * 2) / 2f, startY = (h - scaledH - shadowYStep * 2) / 2f;
		// i = 0 is placed right and top, i = 2 left and bottom; later copies are painted over
		// earlier ones, so the bottom-left cover ends up in front.
		for (int i = 0; i < 3; i++) {
			float x = startX + shadowXStep * (2 - i);
			float y = startY + shadowYStep * i;

			// 阴影图
			newC.drawBitmap(shadowB, x, y, paint);

			// 封面图
			newC.drawBitmap(scaledB, x, y, null);
		}

		return newB;
	}

	/**
	 * 这里用来计算跟背景色匹配的契合色
	 */
	public static int getContrastColor(int color, int lightColor, int darkColor) {
		// Perceived brightness on a 0–255 scale from the usual 0.299/0.587/0.114 weighting of red,
		// green and blue. Above 186 the first choice is returned, otherwise the second: pure red
		// gives 255 * 0.299 ≈ 76, so the second.
		double y = Color.red(color) * 0.299 + (Color.green(color) * 0.587 + Color
				.blue(color) * 0.114);
		return y > 186 ? lightColor : darkColor;
	}

	/**
	 * Only ShapeDrawable, GradientDrawable and ColorDrawable backgrounds are recoloured, in place;
	 * any other background, or none, is left as it is.
	 */
	public static void setBackgroundDrawableColor(View view, int color) {
		Drawable background = view.getBackground();
		if (background instanceof ShapeDrawable) {
			((ShapeDrawable) background).getPaint().setColor(color);
		} else if (background instanceof GradientDrawable) {
			((GradientDrawable) background)
					.setColor(color);
		} else if (background instanceof ColorDrawable) {
			((ColorDrawable) background).setColor(color);
		}
	}

	/**
	 * Copies src to des in 1 KB chunks after deleting any existing des. Both streams are closed
	 * even when a read or write throws, and the exception goes to the caller; a missing src throws
	 * FileNotFoundException after des has already been deleted.
	 */
	public static void copyFile(File src, File des) throws IOException {
		if (des.exists()) {
			des.delete();
		}

		InputStream is = new FileInputStream(src);
		try {
			OutputStream os = new FileOutputStream(des);
			try {
				byte[] buf = new byte[1024];
				int read;
				while ((read = is.read(buf)) > 0) {
					os.write(buf, 0, read);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the default language code, except for Chinese, where the lowercased country is
	 * returned instead: zh_TW gives "tw", zh_HK also "tw", zh_CN "cn", and en_US "en". A Chinese
	 * locale with no country gives an empty string.
	 */
	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			// Taiwan : Locale zh_TW
			// Hong Kong : Locale zh_HK
			language = Locale.getDefault().getCountry().toLowerCase();
			if (language.equals("hk")) {
				// TW instead
				language = "tw";
			}

		}
		return language;
	}

	/**
	 * What SelectInterestsEventReceiver waits for once the introduction's interests are chosen.
	 */
	public static Intent sendSelectedInterests() {
		return new Intent("com.milador.musicplayalong.action.INTERESTS_SELECTED");
	}

	/**
	 * Builds placeholder products whose ids are artistId plus the index, e.g. artistId "7" with
	 * count 3 gives "7_0", "7_1" and "7_2". A count of zero or less gives an empty list.
	 */
	public static List<ProductV3> getTestProductList(String type, int count, String artistId) {
		List<ProductV3> list = new ArrayList<ProductV3>();
		for (int i = 0; i < count; i++) {
			ProductV3 p = new ProductV3();
			// A null type alternates singles and packages by index, as getTestMediaList does.
			if (type != null) {
				p.setProductType(type);
			} else {
				p.setProductType(i % 2 == 0 ? ProductV3.TYPE_SINGLE : ProductV3.TYPE_PACKAGE);
			}
			p.setProductId(artistId + "_" + i);
			p.setTitle("Product title " + i);
			p.setSingerName("Artist " + artistId);
			list.add(p);
		}
		return list;
	}

	/**
	 * Placeholder media: a null type alternates "1" and "2", starting with "1", and titles are
	 * prefixed [A] for type "1" and [V] for any other type.
	 */
	public static List<Media> getTestMediaList(String type, int count) {
		List<Media> list = new ArrayList<Media>();
		for (int i = 0; i < count; i++) {
			Media m = new Media();
			if (type != null) {
				m.setType(type);
			} else {
				if (i % 2 == 0) {
					m.setType("1");
				} else {
					m.setType("2");
				}
			}
			if (m.getType().equals("1")) {
				m.setTitle("[A] Media title " + i);
			} else {
				m.setTitle("[V] Media title " + i);
			}
			m.setAuthor("Author " + i);
			list.add(m);
		}
		return list;
	}

	/**
	 * Path of the products folder inside the app's internal files directory, created with its
	 * parents when absent. The mkdirs result is not checked, so the path is returned even if
	 * creation failed.
	 */
	public static String getProductDir(Context context) {
		String filename = context.getFilesDir().getAbsolutePath() + "/products";
		File f = new File(filename);
		if (!f.exists()) {
			f.mkdirs();
		}

		return filename;
	}

	/**
	 * Per-product subfolder under getProductDir, created on demand; the id is appended as given,
	 * so an id containing a separator yields a nested path.
	 */
	public static String getProductDir(Context context, String productId) {
		String filename = getProductDir(context) + File.separator + productId;
		File f = new File(filename);
		if (!f.exists()) {
			f.mkdirs();
		}

		return filename;
	}

	/**
	 * Same as getProductDir, but for the packages folder in internal storage.
	 */
	public static String getPackageDir(Context context) {
		String filename = context.getFilesDir().getAbsolutePath() + "/packages";
		File f = new File(filename);
		if (!f.exists()) {
			f.mkdirs();
		}

		return filename;
	}

	/**
	 * Per-product subfolder under getPackageDir, created on demand like getProductDir's.
	 */
	public static String getPackageDir(Context context, String productId) {
		String filename = getPackageDir(context) + File.separator + productId;
		File f = new File(filename);
		if (!f.exists()) {
			f.mkdirs();
		}

		return filename;
	}

	/**
	 * Prefers the external cache folder and falls back to the internal cache when external storage
	 * offers none; a null context gives null.
	 */
	public static File getAppCacheFolderFile(Context context) {
		File f = null;
		if (context != null) {
			f = context.getExternalCacheDir();
			if (f != null) {
				return f;
			}

			return context.getCacheDir();
		}

		return f;
	}

	// 判断外部存储空间是否可读可写
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		// Only the mounted state counts as writable; mounted read-only and every other state give
		// false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	// 判断外部存储空间是否可读
	/* Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		// Mounted and mounted read-only both count as readable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Absolute paths of every entry in the products folder, or null whenever
	 * isExternalStorageReadable() is false, whatever the state of that internal folder.
	 */
	public static final String[] getProductDirs(Context context) {
		File f = new File(getProductDir(context));
		if (isExternalStorageReadable() && f.exists()) {
			File[] file = f.listFiles();
			String[] dir = new String[file.length];
			for (int i = 0; i < dir.length; i++) {
				dir[i] = file[i].getAbsolutePath();
			}

			return dir;
		}

		return null;
	}

	/**
	 * Same as getProductDirs, for the packages folder.
	 */
	public static final String[] getPackageDirs(Context context) {
		File f = new File(getPackageDir(context));
		if (isExternalStorageReadable() && f.exists()) {
			File[] file = f.listFiles();
			String[] dir = new String[file.length];
			for (int i = 0; i < dir.length; i++) {
				dir[i] = file[i].getAbsolutePath();
			}
			return dir;
		}
		return null;
	}

	/**
	 * 将日期型数据转换为毫秒数。
	 * 
	 * @param context
	 * @param dateStr
	 *            格式为2015/04/30
	 */
	public static final long dateConvertToDateLong(Context context,
			String dateStr) {
		// Gives 0 for empty text and for text that does not match yyyy/MM/dd. The date is read in
		// the default time zone, so "2015/04/30" gives local midnight of that day.
		long result = 0;
		if (!TextUtils.isEmpty(dateStr)) {
			SimpleDateFormat format = null;
			// Debuggable builds parse with the Taiwan locale, other builds with the UK locale.
			if (AppUtils.isDebuggable(context)) {
				format = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
			} else {
				format = new SimpleDateFormat("yyyy/MM/dd", Locale.UK);
			}

			try {
				Date date = format.parse(dateStr);
				result = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 将日期时间型数据转换为毫秒数。
	 * 
	 * @param context
	 * @param dateStr
	 *            格式为2015/04/30 21:41:32
	 */
	public static final long dateConvertToDateTimeLong(Context context,
			String dateStr) {
		// Tries the date-time pattern first and then the date-only one: "2015/04/30 21:41:32"
		// parses directly, while "2015/04/30" fails the first and parses as local midnight. Text
		// matching neither leaves 0, and both stack traces are printed.
		long result = 0;
		if (!TextUtils.isEmpty(dateStr)) {
			SimpleDateFormat format = null;
			if (AppUtils.isDebuggable(context)) {
				format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
						Locale.TAIWAN);
			} else {
				format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK);
			}

			try {
				Date date = format.parse(dateStr);
				result = date.getTime();
			} catch (ParseException e) {
				// 再用只有日期的格式试试
				format = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);

				// The fallback pattern always uses the Taiwan locale, whatever the build type.
				try {
					Date date = format.parse(dateStr);
					result = date.getTime();
				} catch (ParseException e1) {
					e1.printStackTrace();
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * 将毫秒数按日期格式输出
	 */
	public static final String dateConvertToDateString(Context context,
			long dateLong) {
		// Formats in the default time zone with the same pattern and locale choice as
		// dateConvertToDateLong, so its output on the same device parses back to the same day.
		SimpleDateFormat format = null;
		if (AppUtils.isDebuggable(context)) {
			format = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
		} else {
			format = new SimpleDateFormat("yyyy/MM/dd", Locale.UK);
		}

		return format.format(new Date(dateLong));
	}

	/**
	 * 将毫秒数按日期时间格式输出
	 */
	public static final String dateConvertToDateTimeString(Context context,
			long dateLong) {
		SimpleDateFormat format = null;
		if (AppUtils.isDebuggable(context)) {
			format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
		} else {
			format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK);
		}

		return format.format(new Date(dateLong));
	}

	public static final String convertToDeviceDateTimeString(Context context,
			String dateStr) {
		// Parsing goes through dateConvertToDateTimeLong, so empty or unreadable input becomes 0
		// and is printed as the epoch instant in local time instead of failing.
		SimpleDateFormat format = null;
		format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

		long dateLong = dateConvertToDateTimeLong(context, dateStr);
		return format.format(new Date(dateLong));
	}

	/**
	 * Shows the progress dialog and replaces its bar's drawable with a pie-shaped one using the
	 * configured stroke and colour. The layout passed in must contain a ProgressBar with id
	 * progress_bar for setProgressDrawable to have a view to act on; null is returned whenever
	 * showProgressDialog returns null.
	 */
	public static final ProgressDialog showProgressModeDialog(Context context,
			int layoutResourceId, DialogInterface.OnCancelListener cancelListener) {

		ProgressDialog progressDialog = showProgressDialog(context,
				layoutResourceId, cancelListener);
		if (progressDialog == null) {
			return null;
		}
		ProgressBar progressBar = (ProgressBar) progressDialog
				.findViewById(R.id.progress_bar);

		// 设置圆形进度条
		PieProgressDrawable pieProgressDrawable = new PieProgressDrawable();
		pieProgressDrawable.setBorderWidth(context.getResources().getDimension(
				R.dimen.aja_loading_circle_stroke));
		pieProgressDrawable.setColor(ContextCompat.getColor(context,
				R.color.a0));
		progressBar.setProgressDrawable(pieProgressDrawable);

		return progressDialog;
	}

	public static final ProgressDialog showProgressDialog(Context context,
			int layoutResourceId, DialogInterface.OnCancelListener cancelListener) {
		if (context != null) {
			if (context instanceof Activity) {
				Activity a = (Activity) context;
				if (a.isFinishing()) {
					return null;
				}
			}
			// show() displays the dialog at once; the content view, flags and background below
			// then restyle the window that is already visible.
			ProgressDialog progressDialog = ProgressDialog.show(context, null,
					null);
			// Back cancels and calls cancelListener; touching outside does not cancel.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setContentView(layoutResourceId);
			progressDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the window behind it, and
			// with dimming cleared that window stays visible as well.
			progressDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			// ColorDrawable(0) is fully transparent, so only the inflated layout is drawn.
			progressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			progressDialog.setOnCancelListener(cancelListener);

			return progressDialog;
		} else {
			return null;
		}
	}

	/**
	 * Returns a capture intent whose output is a file Uri for storagePath, creating the file empty
	 * if needed. Returns null when the context or path is missing, the device has no camera, no
	 * activity handles capture, or the file still does not exist after the create attempt.
	 */
	public static final Intent takeAPicture(Context context, String storagePath) {
		if (context != null && !TextUtils.isEmpty(storagePath)) {
			PackageManager pm = context.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File f = new File(storagePath);
				// Ensure that there's a camera activity info to handle the
				// intent
				if (takePictureIntent.resolveActivity(pm) != null) {
					if (!f.exists()) {
						try {
							f.createNewFile();
						} catch (IOException e) {
							Log.e("AppUtils", " Fail to create a new file :" + e, e);
						}
					}

					if (f.exists()) {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(f));

						return takePictureIntent;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param allowMultiple
	 *            true, 允许多选。 false, 不允许多选
	 */
	private static Intent pickPicture(boolean allowMultiple) {
		// The multiple-selection extra is added only when true; without it the picker keeps its
		// single-choice default.
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		if (allowMultiple) {
			pickIntent
					.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
		}

		return pickIntent;
	}

	/**
	 * Passes the banner's title, type and content to parseLink as the link's title, type and url;
	 * a null context or banner gives null.
	 */
	public static final Intent parseSpecialBanner(Context context, SpecialBanner banner) {
		if (context != null && banner != null) {
			return parseLink(context, banner.getTitle(), banner.getType(),
					banner.getContent());
		}

		return null;
	}

	/**
	 * Maps a link type code to an intent. Types 1 and 8 need a signed-in user: when
	 * UserUtils.openSignMessageIfNeed returns non-null, null is returned instead of an intent.
	 * Type 0, an empty type, an unlisted code, a null context, and type 12 with an empty url also
	 * give null.
	 */
	public static final Intent parseLink(Context context, String title,
			String type, String url) {
		if (context != null && !TextUtils.isEmpty(type)) {
			Intent linkIntent = null;
			if (TextUtils.equals(type, "0")) {
				// 0 – Do nothing
				return null;
			} else {
				if (TextUtils.equals(type, "1")) {
					// 1 – Go to My Credits
					if (UserUtils.openSignMessageIfNeed(context) != null) {
						return null;
					} else {
						linkIntent = new Intent(Intent.ACTION_VIEW);
						linkIntent.setData(Uri.parse(context
								.getString(R.string.scheme_my_credits)));
						return linkIntent;
					}
				} else if (TextUtils.equals(type, "2")) {
					// 2 – Load URL
					return openSimpleWebActivity(loadUrlForSimpleWeb(context,
							url, title));
				} else if (TextUtils.equals(type, "8")) {
					// 8 – Redeem
					if (UserUtils.openSignMessageIfNeed(context) != null) {
						return null;
					} else {
						linkIntent = new Intent(Intent.ACTION_VIEW);
						linkIntent.setData(Uri.parse(context.getString(
								R.string.scheme_redeem, url)));
						return linkIntent;
					}
				} else if (TextUtils.equals(type, "3")) {
					// 3 – search
					linkIntent = new Intent(Intent.ACTION_VIEW);
					// The search scheme is filled with url as the keyword and the type, which is
					// always "3" on this branch.
					linkIntent.setData(Uri.parse(context.getString(
							R.string.scheme_search, url, type)));
					return linkIntent;
				} else if (TextUtils.equals(type, "4")) {
					// 4 – search section 4
					linkIntent = new Intent(Intent.ACTION_VIEW);
					// Types 4 and 5 open the search list directly, with section 4 for type 4 and
					// section 3 for type 5.
					linkIntent.putExtra("keyword", url);
					linkIntent.putExtra("section", 4);
					linkIntent.setClass(context, MoreSearchActivity.class);
					return linkIntent;
				} else if (TextUtils.equals(type, "5")) {
					// 5 – search section 3
					linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.putExtra("keyword", url);
					linkIntent.putExtra("section", 3);
					linkIntent.setClass(context, MoreSearchActivity.class);
					return linkIntent;
				} else if (TextUtils.equals(type, "6")) {
					// 6 – Detail of Package
					linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.setData(Uri.parse(context.getString(
							R.string.scheme_package_detail, url)));
					return linkIntent;
				} else if (TextUtils.equals(type, "7")) {
					// 7 – Detail of Product
					linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.setData(Uri.parse(context.getString(
							R.string.scheme_product_detail, url)));
					return linkIntent;
				} else if (TextUtils.equals(type, "9")) {
					// 9 – Detail of Product List
					linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.setData(Uri.parse(context.getString(
							R.string.scheme_section_product_list, url)));
					// Type 9 also passes the title under the extra key action_bar_title.
					linkIntent.putExtra("action_bar_title", title);
					return linkIntent;
				} else if (TextUtils.equals(type, "10")) {
					// 10 – Open URI
					linkIntent = new Intent(Intent.ACTION_VIEW);
					// Type 10 uses url as the intent data unchanged.
					linkIntent.setData(Uri.parse(url));
					return linkIntent;
				} else if (TextUtils.equals(type, "11")) {
					// 11 – Dealer list
					linkIntent = new Intent(Intent.ACTION_VIEW);
					linkIntent.setClass(context, DealerListActivity.class);
					return linkIntent;
				} else if (TextUtils.equals(type, "12")) {
					// 12 – 使用Browser直接开启
					if (TextUtils.isEmpty(url)) {
						return null;
					} else {
						linkIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						return linkIntent;
					}
				}
			}
		}

		return null;
	}

	public static final Intent pickAPicture() {
		return pickPicture(false);
	}

	public static final Intent pickMultiplePictures() {
		return pickPicture(true);
	}

	public static final Intent sendSignedIn() {
		return new Intent("com.milador.musicplayalong.action.USER_SIGNED_IN");
	}

	/**
	 * Reads ANDROID_ID from the secure settings through the context's content resolver.
	 */
	public static String getDeviceID(Context context) {
		String deviceId;
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return deviceId;
	}

	/**
	 * Decodes URL text in which spaces may be written as %20 or +: %20 is first turned into +,
	 * which URLDecoder then turns into a space, so "a%20b+c" gives "a b c". Empty or null input
	 * gives null; any decoding failure returns the text after the %20 replacement.
	 */
	public static final String decodeURLSpaceString(String value) {
		if (!TextUtils.isEmpty(value)) {
			value = value.replaceAll("%20", "\\+");
			try {
				return URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("AppUtils", "decode url exception:" + e);
				return value;
			} catch (Throwable e) {
				return value;
			}
		} else {
			return null;
		}
	}

	public static final String loadUrlForSimpleWeb(Context context,
			String url, String title) {
		// Encodes title and url with URLEncoder and fills the four slots of the simple-web uri
		// pattern with empty, title, url, empty. An empty title leaves its slot null, which String
		// formatting writes as the text null.
		if (context == null || TextUtils.isEmpty(url))
			return null;
		String tmpTitle = null, tmpUrl = null;
		try {
			if (!TextUtils.isEmpty(title)) {
				title = URLEncoder.encode(title, "UTF-8");
				tmpTitle = title;
			}
			if (!TextUtils.isEmpty(url)) {
				url = URLEncoder.encode(url, "UTF-8");
				tmpUrl = url;
			}
		
			return context.getString(R.string.pattern_simple_web_uri, "", tmpTitle,
					tmpUrl, "");
		} catch (UnsupportedEncodingException e) {
			Log.e("AppUtils", "encode url exception:" + e);
			return context.getString(R.string.pattern_simple_web_uri, "",
					tmpTitle, null, "");
		}
	}

	/**
	 * True for Chinese with country CN or no country; zh_TW and zh_HK give false.
	 */
	public static final boolean isInChina() {
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		String country = Locale.getDefault().getCountry().toLowerCase();

		return TextUtils.equals(lang, "zh")
				&& (TextUtils.isEmpty(country) || TextUtils.equals(country,
						"cn"));
	}

	/**
	 * True only for language zh together with country tw, compared in lower case.
	 */
	public static final boolean isInTaiwan() {
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		String country = Locale.getDefault().getCountry().toLowerCase();
		return TextUtils.equals(lang, "zh") && TextUtils.equals(country, "tw");
	}

	/**
	 * Formats the string resource with the API domain and the device country (HK replaced by TW),
	 * then wraps the result as a simple-web link. A null context or resource id 0 gives null.
	 */
	public static final String loadUrlForSimpleWeb(Context context,
			int resourceId, String title) {
		if (context == null || resourceId == 0)
			return null;

		String country = Locale.getDefault().getCountry();
		if (country != null && country.equals("HK")) {
			country = "TW";
		}

		return loadUrlForSimpleWeb(context, context.getString(resourceId,
				MusicPlayAlongAPIServer.Domain(context), country), title);
	}

	/**
	 * The BROWSABLE category limits matching activities to ones that declare they can be opened
	 * from links.
	 */
	public static final Intent openSimpleWebActivity(String url) {
		Intent localIntent = new Intent(Intent.ACTION_VIEW);
		localIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		localIntent.setData(Uri.parse(url));

		return localIntent;
	}

	/**
	 * Builds a send intent with the given subject and body. Debuggable builds, or a null context,
	 * address it to a fixed list of test recipients; other builds address it to the single support
	 * recipient.
	 */
	public static final Intent openEmail(Context context, String sub,
			String text) {
		String[] to;

		if (context == null || AppUtils.isDebuggable(context)) {
			to = new String[] { "tester1@mailhost.example",
					"tester2@mailhost.example", "tester3@mailhost.example" };
		} else {
			to = new String[] { "support@mailhost.example" };
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, sub);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	public static final Intent openEmail(String sub, String text, String to) {
		String[] toS = { to };
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, toS);
		intent.putExtra(Intent.EXTRA_SUBJECT, sub);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * check is a email address
	 * 
	 * @param email
	 * @return return true, if email is email address
	 */
	public static final boolean isEmail(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Check is a china mobile number.
	 * 
	 * @param cellphone
	 * @return return true, if phone is a china mobile number
	 */
	public static final boolean isChinaMobileNumber(CharSequence cellphone) {
		// Accepts exactly 11 digits starting with 1 whose second digit is 3 to 9, such as
		// "15000000000"; a country prefix, spaces or dashes make it fail.
		return Pattern.matches(PATTERN_MOBILE1, cellphone);
	}

	/**
	 * @param invitation_code
	 * @return return true, if invitation_code is a invitation
	 */
	public static final boolean isInvitationCode(CharSequence invitation_code) {
		// Exactly six ASCII letters or digits, such as "aB3x9Z"; five or seven characters fail.
		return Pattern.matches(PATTERN_INVITATION_CODE, invitation_code);
	}

	public static boolean isValidEmail(CharSequence email) {
		if (!TextUtils.isEmpty(email) && email.length() <= 100) {
			Pattern p = Pattern
					.compile("^([\\-\\w\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
			Matcher m = p.matcher(email);

			return m.matches();
		}

		return false;
	}

	public static boolean isValidPassword(CharSequence pwd) {
		// Length 6 to 20 is checked first; the regex then allows only ASCII letters and digits, so
		// "abc123" passes while "abc 123" and "abc_12" fail.
		if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20)
			return false;
		String pattern = "^[0-9a-zA-Z]{6,}$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(pwd);

		return m.matches();
	}

	/**
	 * When there is no connected active network, shows the no-network dialog and returns false;
	 * otherwise returns true without any UI.
	 */
	public static boolean checkNetwork(final Context context) {
		if (!isNetworkReady(context)) {
			AlertDialogUtils.showSimpleMessageDialog(context,
					context.getString(R.string.err_no_network),
					context.getString(android.R.string.ok), null, true);
			return false;
		} else {
			return true;
		}
	}

	private static boolean isNetworkReady(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null info, which counts as not ready.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Decides whether to show the upgrade prompt: never when no upgrade is flagged; always when it
	 * has never been shown (time 0) or the upgrade is forced; otherwise only after a full day
	 * since the recorded show time.
	 */
	public static final boolean needToShowNeedUpgradeMessage(Context context) {
		SharedPrefManager manager = SharedPrefManager.shared();
		if (manager == null) {
			SharedPrefManager.init(context);
			manager = SharedPrefManager.shared();
		}

		if (manager != null && manager.getAppNeed2Upgrade()) {
			// 86400000 ms is 24 hours: shown at 09:00 one day, checked at 08:59 the next gives
			// false, and at 09:00 gives true.
			long upgradeMessageTime = manager.getAppUpgradeMessageShowtime();
			if (upgradeMessageTime == 0
					|| manager.getAppForce2Upgrade()) {
				return true;
			} else {
				// 距上次提示满一天再提示
				if (System.currentTimeMillis() - upgradeMessageTime >= 86400000L) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Initialises SharedPrefManager on demand, as needToShowNeedUpgradeMessage does, and returns
	 * its stored privacy-policy flag, or false if the manager still cannot be obtained.
	 */
	public static final boolean needToShowPrivatePolicyMessage(Context context) {
		SharedPrefManager manager = SharedPrefManager.shared();
		if (manager == null) {
			SharedPrefManager.init(context);
			manager = SharedPrefManager.shared();
		}

		if (manager != null) {
			return manager.getAppNeed2ShowPrivatePolicy();
		} else {
			return false;
		}
	}

	/**
	 * Encode url;
	 * 
	 * @param srcURL
	 */
	public static URL getEncodedURL(String srcURL) {
		// Splits the URL into its parts and rebuilds it with the multi-argument URI constructor,
		// which quotes characters that are illegal in each part, e.g. a space in the path becomes
		// %20. A malformed URL gives null; if the URI step fails, the unquoted URL from the first
		// step is returned.
		URL url = null;
		try {
			url = new URL(srcURL);
			url = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
					url.getPort(), url.getPath(), url.getQuery(), url.getRef())
					.toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Lets the view keep vertical drags from a parent that would otherwise intercept them. Once a
	 * move is farther from the down point vertically than horizontally (dx 5, dy 20, say), the
	 * parent is told not to intercept; up or cancel lifts that request. Returning false leaves the
	 * view's own touch handling in place.
	 */
	public static void interceptVerticalScroll(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {

			// Down position of the current gesture, kept in the listener between events.
			float downX, downY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					float intervalX = Math.abs(event.getX() - downX);
					float intervalY = Math.abs(event.getY() - downY);

					if (intervalY > intervalX) { // 竖直方向移动距离大
						// 禁止父 view 拦截触摸事件
						view.getParent().requestDisallowInterceptTouchEvent(
								true);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					view.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				return false;
			}
		});
	}

	/**
	 * Builds folder/name under the folder AppUtils.getFolder returns for root, creating the folder
	 * if it is missing; the file itself is not created.
	 */
	private static String generateImageFilePath(Context context, String root,
			String imageNameWithExtension) {
		File folder = AppUtils.getFolder(context, root);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(folder.getAbsolutePath());
		sb.append(File.separator);
		sb.append(imageNameWithExtension);

		return sb.toString();
	}

	/**
	 * Path for an instrument image; any file already at that path is deleted, so the caller starts
	 * with no file there.
	 */
	public static final String generateInstrumentFilePath(Context context,
			String imageNameWithExtension) {
		String root = "BANDZOINSTRUMENTS";
		String path = generateImageFilePath(context, root,
				imageNameWithExtension);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Same as generateInstrumentFilePath, under the store-menu folder.
	 */
	public static final String generateStoreMenuFilePath(Context context,
			String imageNameWithExtension) {
		String root = "BANDZOMUSICSTORES";
		String path = generateImageFilePath(context, root,
				imageNameWithExtension);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Extracts every entry of the zip at packageFilePath into di. Returns true once all are
	 * written and false on the first IOException, which includes an entry whose path leaves di,
	 * and files written before the failure stay in place. A file entry whose parent folder has not
	 * been created by an earlier directory entry fails the same way.
	 */
	public static boolean unpackZip(File di, String packageFilePath) {
		InputStream is;
		ZipInputStream zis;
		try {

			String filename;
			is = new FileInputStream(packageFilePath);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					// Directory entries are created together with their parents, and no output
					// stream is opened for them.
					File fmd = resolveZipEntry(di, filename);
					fmd.mkdirs();
					continue;
				}

				// An existing file at the target is overwritten.
				FileOutputStream fout = new FileOutputStream(
						resolveZipEntry(di, filename));

				// read returns -1 at the end of the current entry, not of the whole archive;
				// closeEntry then moves on to the next one.
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Resolves name under dir and throws IOException when the canonical result lies outside dir.
	 * The prefix gets a trailing separator so that a sibling such as /data/files2 is not taken as
	 * inside /data/files: "../x" under /data/files becomes /data/x and is rejected, while "sub/x"
	 * becomes /data/files/sub/x.
	 */
	private static File resolveZipEntry(File dir, String name)
			throws IOException {
		File base = dir.getCanonicalFile();
		File target = new File(dir.getAbsolutePath() + File.separator + name)
				.getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		// A name that resolves to the folder itself, such as ".", passes through the equality
		// check.
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Zip entry outside target folder: " + name);
		}
		return target;
	}

	/**
	 * Builds the local notification that points at the downloaded-products-needing-update screen,
	 * with the fixed id "product-update", group "2", received "0", and the current time written in
	 * the same pattern dateConvertToDateTimeLong parses.
	 */
	public static final GartetorNotification obtainProductNeedUpdateNotification(
			Context context, int productCount) {
		GartetorNotification res = new GartetorNotification();
		res.setNotifyId("product-update");
		res.setGroup("2");
		res.setTitle(context.getString(R.string.notification_title_product_update));
		res.setSubTitle(context
				.getString(R.string.notification_subtitle_product_update));
		res.setReceived("0");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.getDefault());
		res.setNotifyDate(format.format(new Date(System.currentTimeMillis())));
		res.setActionData(context
				.getString(R.string.scheme_need_update_downloaded_product));
		return res;
	}

	/**
	 * Same shape as the product-update notification, with the fixed id "app-update" and the
	 * app-update scheme as its action.
	 */
	public static final GartetorNotification obtainAppNewVersionReleasedNotification(
			Context context) {
		GartetorNotification res = new GartetorNotification();
		res.setNotifyId("app-update");
		res.setGroup("2");
		res.setTitle(context.getString(R.string.notification_title_app_update));
		res.setSubTitle(context
				.getString(R.string.notification_subtitle_app_update));
		res.setReceived("0");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.getDefault());
		res.setNotifyDate(format.format(new Date(System.currentTimeMillis())));
		res.setActionData(context.getString(R.string.scheme_app_update));

		return res;
	}

	/**
	 * 版本名后附加渠道号，无渠道时为 GP
	 */
	public static final String getAppVersionName(Context context) {
		// Appends the channel that WalleChannelReader reads, or "GP" when there is none, so a
		// version name "2.1.0" with no channel gives "2.1.0-GP". Returns null if the package info
		// cannot be found.
		try {
			String channel = WalleChannelReader.getChannel(context
					.getApplicationContext());
			if (channel == null) {
				channel = "GP";
			}
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return pinfo.versionName + "-" + channel;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns -1 when the package cannot be found; the method is synchronized, so concurrent
	 * callers run one at a time.
	 */
	public static synchronized int getAppVersionCode(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * 获取版本名中的渠道号
	 * 
	 * @param context
	 */
	public static String getAppStoreId(Context context) {
		// Takes everything after the last hyphen of getAppVersionName, so "2.1.0-GP" gives "GP"; a
		// channel that itself contains a hyphen yields only its last part. A null version name
		// gives null.
		String appVersion = getAppVersionName(context);
		return appVersion != null ? appVersion.substring(appVersion
				.lastIndexOf("-") + 1) : appVersion;
	}

	/**
	 * 用于检查SMS权限。
	 * 
	 * @param f
	 * @param requestCode
	 */
	@TargetApi(23)
	public static final boolean hasSmsScanPermission(Fragment f, int requestCode) {
		// Returns true if READ_SMS is granted. Otherwise it asks through the fragment, whose
		// onRequestPermissionsResult receives requestCode, and returns false at once without
		// waiting for the answer.
		if (ContextCompat.checkSelfPermission(f.getContext(),
				Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			f.requestPermissions(
					new String[] { Manifest.permission.READ_SMS },
					requestCode);
			return false;
		}
		return true;
	}

	/**
	 * 用来检查相机权限。
	 * 
	 * @param f
	 * @param requestCode
	 * @return true:权限齐备；false:没有此权限。
	 */
	@TargetApi(23)
	public static final boolean hasCameraPermission(final Fragment f,
			int requestCode) {
		// Same check and request as the SMS variant, for CAMERA.
		if (ContextCompat.checkSelfPermission(f.getContext(),
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			f.requestPermissions(
					new String[] { Manifest.permission.CAMERA },
					requestCode);
			return false;
		}
		return true;
	}

	/**
	 * 检查外部存储权限。
	 * 
	 * @param f
	 * @param requestCode
	 * @return true:拥有权限；false:没有权限。
	 */
	@TargetApi(23)
	public static final boolean hasStoragePermission(final Fragment f,
			int requestCode) {
		// Same check and request as the SMS variant, for READ_EXTERNAL_STORAGE.
		if (ContextCompat.checkSelfPermission(f.getContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			f.requestPermissions(
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					requestCode);
			return false;
		}
		return true;
	}

	@TargetApi(23)
	public static final boolean hasSmsScanPermission(Activity a, int requestCode) {
		// Activity form: the request goes through ActivityCompat, and the answer reaches the
		// activity's onRequestPermissionsResult with requestCode.
		if (ContextCompat.checkSelfPermission(a, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(a,
					new String[] { Manifest.permission.READ_SMS },
					requestCode);
			return false;
		}
		return true;
	}

	@TargetApi(23)
	public static final boolean hasCameraPermission(final Activity a,
			int requestCode) {
		// Activity form of the camera check; returns false while the request is pending.
		if (ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(a,
					new String[] { Manifest.permission.CAMERA },
					requestCode);
			return false;
		}
		return true;
	}

	@TargetApi(23)
	public static final boolean hasStoragePermission(final Activity a,
			int requestCode) {
		// Activity form of the storage check; returns false while the request is pending.
		if (ContextCompat.checkSelfPermission(a,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(a,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					requestCode);
			return false;
		}
		return true;
	}

	/**
	 * Gives null when json is null, name is empty or the key is absent; a present key is read with
	 * getString.
	 */
	public static final String getStringFromJSON(String name, JSONObject json)
			throws JSONException {
		if (json != null && !TextUtils.isEmpty(name) && json.has(name)) {
			return json.getString(name);
		} else {
			return null;
		}
	}

	/**
	 * An absent key gives 0; a present value that cannot be read as an int, such as "abc", makes
	 * getInt throw JSONException to the caller.
	 */
	public static final int getIntFromJSON(String name, JSONObject json)
			throws JSONException {
		if (json != null && !TextUtils.isEmpty(name) && json.has(name)) {
			return json.getInt(name);
		} else {
			return 0;
		}
	}

	/**
	 * An absent key gives 0L; present values go through getLong and can throw JSONException like
	 * getIntFromJSON.
	 */
	public static final long getLongFromJSON(String name, JSONObject json)
			throws JSONException {
		if (json != null && !TextUtils.isEmpty(name) && json.has(name)) {
			return json.getLong(name);
		} else {
			return 0L;
		}
	}

	/**
	 * An absent key gives 0.0; present values go through getDouble.
	 */
	public static final double getDoubleFromJSON(String name, JSONObject json)
			throws JSONException {
		if (json != null && !TextUtils.isEmpty(name) && json.has(name)) {
			return json.getDouble(name);
		} else {
			return 0.0d;
		}
	}

	/**
	 * An absent key gives false; present values go through getBoolean.
	 */
	public static final boolean getBooleanFromJSON(String name, JSONObject json)
			throws JSONException {
		if (json != null && !TextUtils.isEmpty(name) && json.has(name)) {
			return json.getBoolean(name);
		} else {
			return false;
		}
	}

	/**
	 * A Java null element gives null; any other element is read with getAsString.
	 */
	public static final String getStringFromGsonElement(JsonElement ele) {
		if (ele != null) {
			return ele.getAsString();
		} else {
			return null;
		}
	}

	/**
	 * A Java null element gives 0; the float, long and double readers below follow the same rule
	 * with their own zero.
	 */
	public static final int getIntFromGsonElement(JsonElement ele) {
		if (ele != null) {
			return ele.getAsInt();
		} else {
			return 0;
		}
	}

	public static final float getFloatFromGsonElement(JsonElement ele) {
		if (ele != null) {
			return ele.getAsFloat();
		} else {
			return 0f;
		}
	}

	public static final long getLongFromGsonElement(JsonElement ele) {
		if (ele != null) {
			return ele.getAsLong();
		} else {
			return 0L;
		}
	}

	public static final double getDoubleFromGsonElement(JsonElement ele) {
		if (ele != null) {
			return ele.getAsDouble();
		} else {
			return 0d;
		}
	}

	/**
	 * Logs each non-null product with the given tag under the log tag ProductV3; a null list and
	 * null entries are skipped.
	 */
	public static final void printProducts(String tag, List<ProductV3> products) {
		if (products != null) {
			for (ProductV3 product : products) {
				if (product != null) {
					Log.d("ProductV3", tag + " product v3:" + product);
				}
			}
		}
	}

	/**
	 * HTML error page kept in string resources, or null without a context.
	 */
	public static final String webErrorPage(Context context) {
		if (context == null) {
			return null;
		}

		return context.getString(R.string.html_network_error);
	}

	public static final String webErrorPageV4(Context context) {
		if (context == null) {
			return null;
		}

		return context.getString(R.string.html_network_v4_error);
	}

	/**
	 * Shows the short no-network toast through VdsAgent.showToast; a null activity shows nothing.
	 */
	public static final void showNoNetworkToast(Activity activity) {
		if (activity != null) {
			Toast toast = Toast.makeText(activity, activity.getString(R.string.global_dialog_message_no_network),
					Toast.LENGTH_SHORT);
			if(toast instanceof Toast){
				VdsAgent.showToast(toast);
			}else{
				toast.show();
			}
		}
	}

	/**
	 * Doubles each single quote, the escaping used inside SQL string literals, so "it's" becomes
	 * "it''s"; null stays null.
	 */
	public static final String getEscapedString(String text) {
		if (text != null) {
			return text.replaceAll("'", "\'\'");
		} else {
			return null;
		}
	}
	
	public static final boolean isInteger(String str) {
		// Requires the whole string to be digits: the empty string passes, and "-5" or "1.0" fail.
		// A null str throws from matcher.
		Pattern pattern = Pattern.compile(PATTERN_NUMBER);
		return pattern.matcher(str).matches();
	}

	/**
	 * Converts dp to pixels with the display density and truncates toward zero: at density 2.0,
	 * 10.3 dp gives 20.6 and returns 20.
	 */
	public static final int dp2px(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Inverse of dp2px without truncation: 21 px at density 2.0 gives 10.5.
	 */
	public static final float px2dp(int px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Rewrites the boolean "top" field as 1 or 0. Only the exact form with one space after the
	 * colon is matched, and true is checked first, so in a string holding both forms only the true
	 * ones change. A null s throws.
	 */
	public static final String PlaylistStringParse(String s) {
		if (s.contains("\"top\": true")) {
			return s.replace("\"top\": true", "\"top\": 1");
		} else if (s.contains("\"top\": false")) {
			return s.replace("\"top\": false", "\"top\": 0");
		} else {
			return s;
		}
	}

	// 字符串转换成进行utf-8的编码
	public static String toUtf8(String str) {
		// Encodes str to UTF-8 bytes and decodes them back into a new string. The Java platform
		// requires UTF-8 support, so the catch branch is not reached in practice; a null str
		// throws NullPointerException.
		String result = null;
		try {
			result = new String(str.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}
}
