/*
 * Declares what a credit purchase order exposes: its order number and a JSON form.
 */
package com.milador.musicplayalong.common.appmodel.entity;

public interface CreditOrder {

    public String orderNo();

    public String toJsonString();

}
