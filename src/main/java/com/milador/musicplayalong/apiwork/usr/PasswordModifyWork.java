/*
 * Sends a password change request. The caller passes the old and new passwords to the constructor.
 * beforeCallApi sets the expected reply type and puts both passwords, encrypted, into the request
 * parameters. onCalled returns the string carried in the reply envelope.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.util.Log;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class PasswordModifyWork implements ApiWorkV3<String> {

    /**
     * Held as given until beforeCallApi encrypts them.
     */
    private String oldPassword, newPassword;

    public PasswordModifyWork(String oldPassword, String newPassword)
    {
        this.newPassword = newPassword;
        this.oldPassword = oldPassword;
    }

    @Override
    public void beforeCallApi(Context ctx, RestAPIConfig apiCfg, Map<String, Object> parameters) throws Exception
    {
        Type type = new TypeToken<PackedData<String>>() {
        }.getType();

        apiCfg.setEntityType(type);

        String encryptedOldPassword = "";
        String encryptedNewPassword = "";

        // The same key encrypts both passwords.
        String encryptKey = SecureUtils.getDESKey(null, 0);

        // Both puts come after both encryptions. If either encryption throws, neither parameter is
        // added, the error is only logged, and the method still returns normally.
        try {
            encryptedOldPassword = SecureUtils.desEncrypt(encryptKey, oldPassword);
            encryptedNewPassword = SecureUtils.desEncrypt(encryptKey, newPassword);

            parameters.put("OldPassword", encryptedOldPassword);
            parameters.put("NewPassword", encryptedNewPassword);

        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "encryptData exception :" + ex, ex);
        }
    }

    @Override
    public String onCalled(Context ctx, PackedData<String> obj) throws Exception
    {
        // A null envelope gives null; otherwise the server's string is returned without checking
        // the success flag.
        return obj != null ? obj.getData() : null;
    }

}
