/*
 * Callback that delivers the product currently shown on the detail screen.
 */
package com.milador.musicplayalong.product;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

public interface OnProductDetailChangedListener {
    void onProductDetailChanged(ProductV3 product);
}
