/*
 * Gson data model of a member's profile. Each field is bound to a server JSON key by its
 * SerializedName, so renaming a Java field changes nothing on the wire, while editing an
 * annotation breaks the mapping. Coded values (gender, instrument, newsletter) come with
 * display-name fields that have only getters, so the client can change only the codes.
 */
package com.milador.musicplayalong.user.api.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The member profile of api/Member/Info: the values the profile screens show and edit, with the
 * server's display names of the coded ones (gender, instrument, newsletter).
 */
public class UserInfo {
    @SerializedName("TokenID")
    private String tokenId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Email")
    private String emailAddress;
    @SerializedName("BirthDay")
    private String birthday;
    @SerializedName("Gender")
    private String gender;
    @SerializedName("GenderName")
    private String genderName;
    @SerializedName("InsForMember")
    private String primaryInstrument;
    @SerializedName("InsForMemberName")
    private String primaryInstrumentName;
    /**
     * Kept as a string code; isNewsSuscribed decides which value means subscribed.
     */
    @SerializedName("ReceiveNewsletter")
    private String newsSuscribe;
    @SerializedName("ReceiveNewsletterName")
    private String newsSuscribeName;
    @SerializedName("Identity")
    private String identity;
    @SerializedName("LoginType")
    private String loginType;
    @SerializedName("SocialID")
    private String socialID;
    @SerializedName("Image")
    private String imageUrl;
    @SerializedName("UserTypeName")
    private String userTypeName;
    /**
     * This is a primitive int, so it reads as 0 rather than null when the key is absent from the
     * JSON.
     */
    @SerializedName("Nota")
    private int nota;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Display names have no setters; after a code is changed through its setter, the matching name
     * keeps the value the server sent.
     */
    public String getGenderName() {
        return genderName;
    }

    public String getPrimaryInstrument() {
        return primaryInstrument;
    }

    public void setPrimaryInstrument(String primaryInstrument) {
        this.primaryInstrument = primaryInstrument;
    }

    public String getPrimaryInstrumentName() {
        return primaryInstrumentName;
    }

    public String getNewsSuscribe() {
        return newsSuscribe;
    }

    public void setNewsSuscribe(String newsSuscribe) {
        this.newsSuscribe = newsSuscribe;
    }

    public String getNewsSuscribeName() {
        return newsSuscribeName;
    }

    public String getIdentity() {
        return identity;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getSocialID() {
        return socialID;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserTypeName() {
        return userTypeName;
    }

    public int getNota() {
        return nota;
    }

    /**
     * Newsletter code "1" is subscribed.
     */
    public boolean isNewsSuscribed() {
        // Any other value, including null when the key is missing, counts as not subscribed;
        // calling equals on the constant avoids a null check.
        return "1".equals(newsSuscribe);
    }
}
