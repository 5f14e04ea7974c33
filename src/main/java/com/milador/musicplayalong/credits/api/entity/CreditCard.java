/*
 * A plain holder of the card details sent for a payment: number, validity, CVV2, owner name and
 * owner phone. Gson maps each field to a capitalised JSON key.
 */
package com.milador.musicplayalong.credits.api.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The card the user pays an AllPay order with.
 */
public class CreditCard {
    @SerializedName("CardNumber")
    private String cardNumber;
    /**
     * The JSON key is spelled VaildDate and the field follows it. Changing the annotation changes
     * the key that is sent.
     */
    @SerializedName("VaildDate")
    private String vaildDate;
    /**
     * Held as an int, so Gson writes it as a JSON number, not a string.
     */
    @SerializedName("Cvv2")
    private int cvv2;
    @SerializedName("Owner")
    private String owner;
    @SerializedName("OwnerPhoneNumber")
    private String ownerPhoneNumber;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getVaildDate() {
        return vaildDate;
    }

    public void setVaildDate(String vaildDate) {
        this.vaildDate = vaildDate;
    }

    public int getCvv2() {
        return cvv2;
    }

    public void setCvv2(int cvv2) {
        this.cvv2 = cvv2;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerPhoneNumber() {
        return ownerPhoneNumber;
    }

    public void setOwnerPhoneNumber(String ownerPhoneNumber) {
        this.ownerPhoneNumber = ownerPhoneNumber;
    }

}
