/*
 * Read-only view of a credit transaction that exposes only its order number.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

@SuppressWarnings("unused")
public interface CreditOrder {

    // 交易單編號
    String orderNo();

}
