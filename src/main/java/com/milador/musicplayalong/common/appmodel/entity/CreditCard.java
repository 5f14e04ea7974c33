/*
 * Holds a card in memory and moves it to and from SharedPrefManager. The static getters build a
 * card from the saved values, and saveCreditCard writes the current fields back. All of them go
 * through prefs, which initialises the shared manager on first use, so they work even if nothing
 * else has set it up yet.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import android.content.Context;

import com.milador.musicplayalong.SharedPrefManager;

/**
 * A credit card for an AllPay payment. The number, owner and phone (and, for a full card, the
 * valid date and CVV2) are kept in the shared preferences when the user chooses to save them.
 */
public class CreditCard {
    private String cardNumber;
    private String vaildDate;
    /**
     * Being a primitive int, the CVV2 holds 0 until it is set.
     */
    private int cvv2;
    private String owner;
    private String ownerPhoneNumber;

    public CreditCard() {
    }

    /**
     * init is given the application context, not the passed one, so a short-lived Activity is
     * never handed to the shared manager.
     */
    private static SharedPrefManager prefs(Context context) {
        SharedPrefManager manager = SharedPrefManager.shared();
        if (manager == null) {
            SharedPrefManager.init(context.getApplicationContext());
            manager = SharedPrefManager.shared();
        }
        return manager;
    }

    /**
     * The saved number, owner and phone.
     */
    public static CreditCard getNeccessaryCreditCard(Context context) {
        SharedPrefManager manager = prefs(context);
        CreditCard card = new CreditCard();
        card.setCardNumber(manager.getCreditCardNumber());
        card.setOwner(manager.getCreditCardOwnerName());
        card.setOwnerPhoneNumber(manager.getCreditCardOwnerPhone());
        return card;
    }

    /**
     * Everything saved of the card, valid date and CVV2 included.
     */
    public static CreditCard getFullCreditCard(Context context) {
        SharedPrefManager manager = prefs(context);
        // Reuses getNeccessaryCreditCard for number, owner and phone, then adds the valid date and
        // CVV2 read from the same manager.
        CreditCard card = getNeccessaryCreditCard(context);
        card.setVaildDate(manager.getCreditCardDate());
        card.setCvv2(manager.getCreditCardCvc());
        return card;
    }

    public void saveCreditCard(Context context) {
        SharedPrefManager manager = prefs(context);
        // Each value is written through its own setter, taking whatever this object holds at call
        // time, null included.
        manager.setCreditCardNumber(cardNumber);
        manager.setCreditCardOwnerName(owner);
        manager.setCreditCardOwnerPhone(ownerPhoneNumber);
        manager.setCreditCardDate(vaildDate);
    }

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
