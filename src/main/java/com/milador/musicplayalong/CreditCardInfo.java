package com.milador.musicplayalong;

/**
 * The credit card details the card form collects for a payment.
 */
public class CreditCardInfo {
    private String mCreditHolder;
    private String mCardNumber;
    private String mCardValidYM;
    private String mCardCVV2;
    private String mPhoneNumber;

    public String getCreditHolder() {
        return mCreditHolder;
    }

    public void setCreditHolder(String value) {
        mCreditHolder = value;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public void setCardNumber(String value) {
        mCardNumber = value;
    }

    public String getCardValidYM() {
        return mCardValidYM;
    }

    public void setCardValidYM(String value) {
        mCardValidYM = value;
    }

    public String getCardCVV2() {
        return mCardCVV2;
    }

    public void setCardCVV2(String value) {
        mCardCVV2 = value;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String value) {
        mPhoneNumber = value;
    }
}
