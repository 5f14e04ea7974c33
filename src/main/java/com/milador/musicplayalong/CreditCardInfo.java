/*
 * Holds five strings set one by one. Nothing here validates them, and the expiry is kept as a
 * single year-month string.
 */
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

    public void setCreditHolder(String value) {
        mCreditHolder = value;
    }

    public void setCardNumber(String value) {
        mCardNumber = value;
    }

    public void setCardValidYM(String value) {
        mCardValidYM = value;
    }

    public void setCardCVV2(String value) {
        mCardCVV2 = value;
    }

    public void setPhoneNumber(String value) {
        mPhoneNumber = value;
    }
}
