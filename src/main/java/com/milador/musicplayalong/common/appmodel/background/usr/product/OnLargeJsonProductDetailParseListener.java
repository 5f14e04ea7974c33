/*
 * Callback that receives a batch of parsed product details, the record total, and whether parsing
 * has finished.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.List;

public interface OnLargeJsonProductDetailParseListener {
    void onParsedProductDetail(List<ProductV3> productV3s, int total, boolean isFinishing);
}
