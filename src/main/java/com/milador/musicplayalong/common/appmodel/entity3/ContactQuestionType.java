/*
 * Gson model of one support question type with its ID and display name. Expose marks both fields
 * so they stay included when read by a Gson built with excludeFieldsWithoutExposeAnnotation.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A question type the user can pick when contacting support.
 */
public class ContactQuestionType {
    @SerializedName("ID")
    @Expose
    private String questionId;
    @SerializedName("Name")
    @Expose
    private String questionType;

    public ContactQuestionType() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionType() {
        return questionType;
    }

}
