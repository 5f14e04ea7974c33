/*
 * Carries the server's answer to a forgot-password check, which Gson reads from MemberID,
 * PermissionID and VerifyCode. All three values stay as text and are offered through getters only.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the forgot-password verification.
 */
public class ForgetPasswordValidation {
    @SerializedName("MemberID")
    private String userId;
    @SerializedName("PermissionID")
    private String permissionId;
    @SerializedName("VerifyCode")
    private String verifyCode;

    public ForgetPasswordValidation() {
    }

    public String getUserId() {
        return userId;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

}
