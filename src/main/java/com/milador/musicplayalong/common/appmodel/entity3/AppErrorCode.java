/*
 * Turns a numeric error code into a message to show the user. It defines the app's own codes and
 * looks each code up in three steps: a local string for one code, then the shared error lookup,
 * then a generic default.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;

import java.sql.SQLException;

public class AppErrorCode {
    /**
     * The app's codes share the 1102 prefix and run from 0001 to 0010 in their last four digits.
     */
    public static final int ERR_CODE_EMPTY_ACCOUNT = 11020001;
    public static final int ERR_CODE_EMPTY_PASSWORD = 11020002;
    public static final int ERR_CODE_WRONG_ACCOUNT_FORMAT = 11020003;
    public static final int ERR_CODE_WRONG_PASSWORD_FORMAT = 11020004;
    public static final int ERR_CODE_INCONSISTENT_PASSWORD = 11020005;
    public static final int ERR_CODE_EMPTY_NICKNAME = 11020006;
    public static final int ERR_CODE_EMPTY_VALIDATION_CODE = 11020007;
    public static final int ERR_CODE_WRONG_VALIDATION_FORMAT = 11020008;
    public static final int ERR_CODE_EMPTY_INVITATION_CODE = 11020009;
    public static final int ERR_CODE_WRONG_INVITATION_CODE = 11020010;

    /**
     * Never returns an empty message while the default string resource has text, because each
     * empty result falls through to the next source.
     */
    public static final String getErrorMessage(Context context, int errCode) {
        String msg = null;

        // Only the password-format code reads its text from this app's resources first, and only a
        // non-empty result ends the lookup here.
        if (errCode == ERR_CODE_WRONG_PASSWORD_FORMAT) {
            msg = context.getString(R.string.normal_login_password_format_error);

            if (!TextUtils.isEmpty(msg)) {
                return msg;
            }
        }

        try {
            msg = ErrorUtils.getErrorMessageByErrorCode(context, errCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(msg)) {
            msg = context.getResources().getString(R.string.global_default_error_message);
        }

        return msg;
    }

}
