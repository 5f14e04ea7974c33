/*
 * Gathers the server's lookup tables into one response object, each field a packed wrapper for one
 * table such as error codes, instruments or exam levels. Every field is marked @Expose as well as
 * named, so it is still read when Gson is set to skip fields without that mark. PackedData
 * describes the common shape of a wrapped table: a list plus the time it was last updated.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SystemSet {

    @Expose
    @SerializedName("TencentCountryCode")
    private PackedTencentCountryCode tencentCountryCode;

    @Expose
    @SerializedName("ContactUsCategory")
    private PackedContactQuestionType contactQuestionTypes;

    @Expose
    @SerializedName("AppErrCode")
    private PackedErrorCode errorCodeList;

    @Expose
    @SerializedName("MusicStore")
    private PackedMusicStore musicStoreList;

    /**
     * PlayerIns and MemberIns share the PackedInstrument type but arrive under separate keys, so
     * the two instrument lists stay apart.
     */
    @Expose
    @SerializedName("PlayerIns")
    private PackedInstrument playerInstruments;

    @Expose
    @SerializedName("MemberIns")
    private PackedInstrument userInstruments;

    @Expose
    @SerializedName("MemberCategory")
    private PackedUserInterest userInterest;

    /**
     * The getter and setter use the same spelling as this field, so a rename has to touch all
     * three.
     */
    @Expose
    @SerializedName("PopularKeywords")
    private PackedKeyword poplarKeywords;

    @Expose
    @SerializedName("Exam")
    private PackedTestCategory testCategories;

    @Expose
    @SerializedName("ExamLevel")
    private PackedTestLevel testLevels;

    public PackedTencentCountryCode getTencentCountryCode() {
        return tencentCountryCode;
    }

    public void setTencentCountryCode(PackedTencentCountryCode tencentCountryCode) {
        this.tencentCountryCode = tencentCountryCode;
    }

    public PackedContactQuestionType getContactQuestionTypes() {
        return contactQuestionTypes;
    }

    public void setContactQuestionTypes(PackedContactQuestionType contactQuestionTypes) {
        this.contactQuestionTypes = contactQuestionTypes;
    }

    public PackedErrorCode getErrorCodeList() {
        return errorCodeList;
    }

    public void setErrorCodeList(PackedErrorCode errorCodeList) {
        this.errorCodeList = errorCodeList;
    }

    public PackedMusicStore getMusicStoreList() {
        return musicStoreList;
    }

    public void setMusicStoreList(PackedMusicStore musicStoreList) {
        this.musicStoreList = musicStoreList;
    }

    public PackedInstrument getPlayerInstruments() {
        return playerInstruments;
    }

    public void setPlayerInstruments(PackedInstrument playerInstruments) {
        this.playerInstruments = playerInstruments;
    }

    public PackedInstrument getUserInstruments() {
        return userInstruments;
    }

    public void setUserInstruments(PackedInstrument userInstruments) {
        this.userInstruments = userInstruments;
    }

    public PackedUserInterest getUserInterest() {
        return userInterest;
    }

    public void setUserInterest(PackedUserInterest userInterest) {
        this.userInterest = userInterest;
    }

    public PackedKeyword getPoplarKeywords() {
        return poplarKeywords;
    }

    public void setPoplarKeywords(PackedKeyword poplarKeywords) {
        this.poplarKeywords = poplarKeywords;
    }

    public PackedTestCategory getTestCategories() {
        return testCategories;
    }

    public void setTestCategories(PackedTestCategory testCategories) {
        this.testCategories = testCategories;
    }

    public PackedTestLevel getTestLevels() {
        return testLevels;
    }

    public void setTestLevels(PackedTestLevel testLevels) {
        this.testLevels = testLevels;
    }

    /**
     * Generic over the element type D, so code that stores or refreshes a table can handle any
     * wrapper through getDataList and getUpdateTime without knowing which table it is.
     */
    public interface PackedData<D> {

        List<D> getDataList();

        void setDataList(List<D> data);

        /**
         * The update time is a String here, and nothing in this interface parses it, so any
         * comparison of times is left to the implementer or caller.
         */
        String getUpdateTime();

        void setUpdateTime(String time);

    }

}
