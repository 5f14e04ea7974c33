/*
 * Base for the sign-in and sign-up requests, all of which receive a GartetorUser envelope.
 * Subclasses call super.preExecute to set the response type and then add their own JSON parameters
 * using the shared key constants. onExecuted turns a failed envelope into a thrown
 * GartetorApiFailureExceptionV3 carrying the server status, a resolved message and the extra
 * pairs. On success it stores the user in shared preferences and the local database, together with
 * any bonus reward.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.ErrorUtils;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.Date;

public abstract class SignBaseWork implements ModelExecutionHandler<MiladorAPIExecutor,
        PackedData<GartetorUser>, GartetorUser> {

    /**
     * Request parameter names sent to the server; each subclass uses the subset its endpoint
     * needs.
     */
    public static final String KEY_ACCOUNT = "Account";
    public static final String KEY_PASSWORD = "Password";
    public static final String KEY_COUNTRY_CODE = "CountryCode";
    public static final String KEY_PHONE = "Phone";
    public static final String KEY_VERIFY_CODE = "VerifyCode";
    public static final String KEY_NICK_NAME = "Name";

    public static final String KEY_LOGIN_TYPE = "LoginType";

    public static final String KEY_SOCIAL_ID = "SocialID";
    public static final String KEY_DEVICE_ID = "DeviceID";
    public static final String KEY_DEVICE_NAME = "DeviceName";

    public static final String KEY_V2_TOKEN = "AccessToken";

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        miladorAPIExecutor.setEntityType((new TypeToken<PackedData<GartetorUser>>() {
        }).getType());
    }

    @Override
    public GartetorUser onExecuted(Context context, final PackedData<GartetorUser> packedData) throws
            Exception {

        if (packedData == null) {
            return null;
        }
        // On failure the code builds the exception, resolves its message from the error code,
        // substitutes any replacement words and attaches the server's extra pairs. It then throws,
        // so the caller's error path receives it instead of a user.
        if(!packedData.isSuccessful()){
            GartetorApiFailureExceptionV3 gartetorApiFailureExceptionV3 = new GartetorApiFailureExceptionV3();
            // The status is parsed only when it is non-empty; otherwise the error code keeps the
            // exception's default.
            if(!TextUtils.isEmpty(packedData.getStatus())){
                gartetorApiFailureExceptionV3.setErrorCode(Integer.parseInt(packedData.getStatus()));
            }
            // queryException returns what ErrorUtils.getErrorMessage yields, or its input after an
            // SQLException; this cast relies on the result still being a
            // GartetorApiFailureExceptionV3.
            gartetorApiFailureExceptionV3 = (GartetorApiFailureExceptionV3) queryException(context, gartetorApiFailureExceptionV3);
            if(packedData.getErrorMessageReplacement() != null && !packedData.getErrorMessageReplacement().isEmpty()){
                String errorMsg = gartetorApiFailureExceptionV3.getFormatedMessage();
                errorMsg = ErrorUtils.replaceErrorMessageWords(errorMsg, packedData.getErrorMessageReplacement());
                gartetorApiFailureExceptionV3.setFormatedMessage(errorMsg);
            }
            // SignUpWork later reads the first of these extra pairs as a user id.
            gartetorApiFailureExceptionV3.setExtra(packedData.getApiException());
            throw gartetorApiFailureExceptionV3;
        }
        final GartetorUser user = packedData.getData();
        if (user != null) {
            // Both conversions run before the user is written to preferences and to the database.
            user.convertLoginDevicesToJson();
            user.convertMemberBindingToJson();
            SharedPrefManager.shared().updateUserPreference(user);
            GartetorDBHelper gartetorDBHelper = GartetorDBHelper.getDatabaseHelper(context);
            final RuntimeExceptionDao<GartetorUser, String> userDao = gartetorDBHelper.getUserDao();
            if (userDao != null) {
                // Looking the user up by id chooses between insert and update, so repeated
                // sign-ins overwrite the stored row instead of adding another.
                GartetorUser existedUser = userDao.queryForId(user.getUserId());
                if (existedUser == null) {
                    userDao.createIfNotExists(user);
                } else {
                    userDao.update(user);
                }
                Reward bonus = user.getBonus();
                // A bonus is stored only when it has content. It starts unchecked, and its create,
                // modify and expire dates all get the same current time.
                if (bonus != null && !TextUtils.isEmpty(bonus.getContent())) {
                    bonus.setChecked(false);
                    Date now = new Date(System.currentTimeMillis());
                    bonus.setCreateDate(now);
                    bonus.setModifyDate(now);
                    bonus.setExpireDate(now);
                    // ORMLite's create returns the number of rows inserted, not an id. A value
                    // above zero means the insert succeeded; the generated id from getRewordId is
                    // then linked to the user and the user row is updated again.
                    int rewardId = gartetorDBHelper.getRewardDao().create(bonus);
                    if (rewardId > 0) {
                        user.setBonusId(bonus.getRewordId());
                        userDao.update(user);
                    }
                }
            }
        }
        return user;
    }

    /**
     * Resolves the message for the exception's error code; on a database error it logs and returns
     * the exception unchanged.
     */
    private MusicPlayAlongAPIException queryException(Context context, MusicPlayAlongAPIException exception){
        try {
            exception = ErrorUtils.getErrorMessage(context, exception);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return exception;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

    /**
     * DES-encrypts a value with the key from SecureUtils.getDESKey. If encryption throws, the
     * error is logged and the input text is returned as it was.
     */
    String encryptData(String data) {

        String key = SecureUtils.getDESKey(null, 0);
        try {
            data = SecureUtils.desEncrypt(key, data);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "encryptData exception :" + e, e);
        }
        return data;
    }
}
