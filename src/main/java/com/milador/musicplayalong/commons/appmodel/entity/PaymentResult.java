/*
 * Read-only view of a payment outcome, reduced to a single boolean status.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

@SuppressWarnings("unused")
public interface PaymentResult {

    // 付款狀態
    boolean status();

}
