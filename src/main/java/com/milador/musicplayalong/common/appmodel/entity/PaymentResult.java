/*
 * Common view of a payment outcome: a success flag and a JSON form.
 */
package com.milador.musicplayalong.common.appmodel.entity;

public interface PaymentResult {

    public boolean status();

    public String toJsonString();

}
