/*
 * Collects static helpers for the older screens; many only pass through to the library utilities.
 * The rest build product file paths, delete and unpack folders, parse a song's cdata file, compose
 * the score bitmap, and show the progress, error, retry and exit dialogs, looking up error text in
 * the API error table. loadCodeList chains two requests, the error table and then the code lists,
 * and reports a single result to its listener.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.musicplayalong.api.CodeList;
import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.music.CdataXMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Helpers of the older screens: device and display values, the product folders, the API error
 * dialogs and the code lists loaded before login.
 */
public class Utils {
    /** API status of an invalid token: the user has to log in again. */
    public static final int ERROR_INVALID_TOKEN = 9;

    /**
     * Private, so the class is never instantiated and only its static helpers are used.
     */
    private Utils() {
    }

    public static String getAppType(Context context) {
        // The string depends only on whether the library counts the device as a tablet.
        return AppUtils.isTablet(context) ? "android tablet" : "android mobile";
    }

    public static String getDeviceID(Context context) {
        return AppUtils.getDeviceID(context);
    }

    public static boolean isNetworkReady(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    /**
     * Shows the no-network message and returns false when there is no connection.
     */
    public static boolean checkNetwork(Context context) {
        return GartetorUtils.checkNetwork(context);
    }

    public static boolean isValidEmail(CharSequence email) {
        return GartetorUtils.isValidEmail(email);
    }

    public static boolean isValidPassword(CharSequence password) {
        return GartetorUtils.isValidPassword(password);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by the display density, so 10 dp on a screen of density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, and the height is then 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static void interceptVerticalScroll(View view) {
        GartetorUtils.interceptVerticalScroll(view);
    }

    public static URL getEncodedURL(String url) {
        return GartetorUtils.getEncodedURL(url);
    }

    public static String getProductDir(Context context) {
        return GartetorUtils.getProductDir(context);
    }

    public static String getProductDir(Context context, String productId) {
        return GartetorUtils.getProductDir(context, productId);
    }

    public static String getPackageDir(Context context, String productId) {
        return GartetorUtils.getPackageDir(context, productId);
    }

    /**
     * The local copy of a downloaded file keeps the last path segment of its URL, in dir. Null
     * for an empty URL.
     */
    public static String getLocalFileFromURL(String dir, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The name is the URL's last path segment, so any query is dropped: in dir /d, a URL whose
        // path is /a/b.zip with query x=1 gives /d/b.zip.
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            // When the URL has no path segment, the text after its last '/' is used instead.
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        return dir + File.separator + name;
    }

    public static boolean deleteFileOrDirectory(File file) {
        // Null or a missing file returns false without touching anything.
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first, since File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrDirectory(child);
                }
            }
        }
        // Only the outcome for the top-level file is returned. A child that could not be deleted
        // leaves its directory in place, so the result is then false.
        return file.delete();
    }

    public static boolean unpackZip(String dir, String zipPath) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // The target folder and its parents are created first, so the library can write into
            // them.
            folder.mkdirs();
        }
        return GartetorUtils.unpackZip(folder, zipPath);
    }

    /**
     * Parses the cdata plist of a song. Null when the file can't be read or parsed.
     */
    public static CdataXMLHandler loadCdata(String path) {
        CdataXMLHandler handler = new CdataXMLHandler();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(in, handler);
            // Returned only after a full parse; any exception, from opening the file through the
            // parse, gives null.
            return handler;
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on every path, and a failing close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        return BitmapUtils.getCroppedBitmap(bitmap);
    }

    public static Bitmap waterMarkBitmap(Context context, Bitmap bitmap, String text) {
        return BitmapUtils.waterMarkBitmap(context, bitmap, text);
    }

    /**
     * The sheet on a white page, with the background drawn over the white when there is one.
     */
    public static Bitmap drawBackgrounWhite(Bitmap sheet, Bitmap background) {
        // The result has the sheet's size and the background is scaled to it. The sheet is drawn
        // last so it lies on top, with its transparent parts showing the background or the white.
        Bitmap result = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        if (background != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(background, sheet.getWidth(), sheet.getHeight(), true), 0, 0, null);
        }
        canvas.drawBitmap(sheet, 0, 0, null);
        return result;
    }

    /**
     * Shows the progress wheel without dimming; an already shown dialog is reused.
     */
    public static ProgressDialog showProgressDialog(Context context, ProgressDialog dialog,
            DialogInterface.OnCancelListener cancelListener) {
        // A new dialog gets the progress bar layout after it is shown, and its window drops the
        // dim flag so the page behind stays bright.
        if (dialog == null) {
            dialog = ProgressDialog.show(context, null, null);
            dialog.setContentView(R.layout.progressbar);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
        // The cancel listener is set on every call, so passing null removes one that was set
        // before.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static void showInfoDialog(Context context, int iconRes, int messageRes) {
        new InfoDialog(context, iconRes, messageRes).show();
    }

    public static void showInfoDialog(Context context, int iconRes, String message) {
        new InfoDialog(context, iconRes, message).show();
    }

    /**
     * The server's message for an API status, or the default error message when the table has
     * none (the status is appended then).
     */
    public static String getAPIErrorMessage(Context context, int errorCode) {
        // The table is keyed by the status as text, for example "9" for an invalid token.
        String message = APIErrCodeList.getError(String.valueOf(errorCode));
        if (TextUtils.isEmpty(message)) {
            // When the table has no entry, status 42 gives the default message followed by "
            // (42)".
            message = context.getString(R.string.global_default_error_message) + " (" + errorCode + ")";
        }
        return message;
    }

    public static AlertDialog showAPIAlertDialog(Context context, int errorCode) {
        // The dialog has a single OK button with no listener, which only closes it.
        return showAPIAlertDialog(context, getAPIErrorMessage(context, errorCode), null, null);
    }

    public static AlertDialog showAPIAlertDialog(Context context, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.global_dialog_title_error)
                .setMessage(message)
                .setPositiveButton(R.string.global_button_confirm, okListener);
        // Without a cancel listener, the builder's default cancel behaviour is left unchanged.
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        return builder.show();
    }

    /**
     * An error with a retry button; backing out of it calls the cancel listener.
     */
    public static AlertDialog showAlertDialog(Context context, int errorCode,
            DialogInterface.OnClickListener retryListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.global_dialog_title_error)
                .setMessage(getAPIErrorMessage(context, errorCode))
                .setPositiveButton(R.string.global_button_retry, retryListener)
                .setCancelable(true);
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        return builder.show();
    }

    public static AlertDialog showAppExitConfirmDialog(Context context,
            DialogInterface.OnClickListener exitListener, DialogInterface.OnClickListener stayListener) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.app_exit_confirm)
                .setPositiveButton(R.string.global_button_confirm, exitListener)
                .setNegativeButton(R.string.global_button_cancel, stayListener)
                .show();
    }

    /**
     * An invalid token logs the user out after the message; any other status shows its message.
     */
    public static void handleAPIError(Context context, int errorCode,
            final LoginController.onLoginCompletedListener listener) {
        // An invalid token with no listener falls through to the plain message. With a listener,
        // OK on the token message calls onLogout.
        if (errorCode == ERROR_INVALID_TOKEN && listener != null) {
            showAPIAlertDialog(context, context.getString(R.string.err_invalid_token),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onLogout();
                        }
                    }, null);
        } else {
            showAPIAlertDialog(context, errorCode);
        }
    }

    /**
     * Pops every page above the root of the container, then runs next once the root shows.
     */
    public static void gotoRootPage(View root, FragmentManager fm, Handler handler, Runnable next) {
        // Popping inclusively from the first entry's ID empties the whole back stack at once. What
        // remains is the root page the container held before any page was stacked.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // popBackStackImmediate runs the pops now, before next is posted.
            fm.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (next != null) {
            // next is posted rather than run, so it runs on a later pass of the main loop. With no
            // root view, handler must be non-null.
            if (root != null) {
                root.post(next);
            } else {
                handler.post(next);
            }
        }
    }

    public static void startPoliciesPage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.global_terms_n_privacy_policy_url)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the policy link, the default error message is shown.
            showAPIAlertDialog(activity, activity.getString(R.string.global_default_error_message), null, null);
        }
    }

    /**
     * Loads the error table and the code lists (countries, stores, instruments, search items),
     * from the cache while it is fresh.
     */
    public static void loadCodeList(final Context context, final UserProfile.OnDataReadyListener listener) {
        final APIErrCodeList errCodes = new APIErrCodeList(context);
        errCodes.request(new ResponseListener() {
            @Override
            public void onResult(int result) {
                // Status 0 means success. A failed request falls back to the cached error table,
                // and only when that is missing too does the chain stop with the request's status.
                if (result != 0 && !errCodes.loadFromCache()) {
                    listener.onError(result);
                    return;
                }
                // The code lists are requested only after the error table is settled, so the error
                // messages are ready by the time the lists load.
                final CodeList codeList = new CodeList(context);
                codeList.request(new ResponseListener() {
                    @Override
                    public void onResult(int result) {
                        // Success or a cached copy reports true; otherwise the listener gets the
                        // code list request's status. The listener must be non-null, since it is
                        // called without a check.
                        if (result == 0 || codeList.loadFromCache()) {
                            listener.onDataReady(true);
                        } else {
                            listener.onError(result);
                        }
                    }
                });
            }
        });
    }
}
