/*
 * Gson model of the bind reply; isSuccess reads Result as text and accepts only "1", so null or
 * any other value means failure.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of binding a student to a teacher.
 */
public class BindTeacherResult {
    @SerializedName("Result")
    private String result;
    @SerializedName("TeacherName")
    private String myTeacherName;

    public BindTeacherResult() {
    }

    public String getMyTeacherName() {
        return myTeacherName;
    }

    public boolean isSuccess() {
        return "1".equals(result);
    }
}
