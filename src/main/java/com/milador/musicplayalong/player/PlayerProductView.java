/*
 * Product card for the player that binds one product of PlayerModelV2 by its index. Tapping the
 * card and every product button callback become a call on ProductController with that same index.
 * setProductList gives the card's button the playlist's product ids. The listeners capture the
 * index at bind time, so the card has to be bound again if the model's order changes.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductView;

import java.util.ArrayList;
import java.util.List;

/**
 * A product card inside the player (a playlist entry that is not downloaded yet, or a row of the
 * playlist strip). Its product button reports to the player's ProductController by the product's
 * index in the player model.
 */
public class PlayerProductView extends ProductView {

    public PlayerProductView(Context context) {
        super(context);
    }

    public PlayerProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tapping the card plays the product; its button downloads, buys or plays it as its status
     * asks.
     */
    void bindProduct(final ProductController productController, PlayerModelV2 model, final int productIndex) {
        // The product itself goes to the superclass bindProduct; the listeners below use
        // productIndex, not that product.
        bindProduct(model.getProduct(productIndex));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                productController.play(productIndex);
            }
        });
        // Every callback ignores its product argument and acts on productIndex: download and
        // restore go to download, both play variants go to play, and free, purchase and receive
        // all go to purchase.
        setOnProductButtonClicksListener(new ProductButton.OnProductButtonClicksListener() {
            @Override
            public void onProductDownloadClicked(ProductV3 product) {
                productController.download(productIndex);
            }

            @Override
            public void onProductPlayClicked(ProductV3 product) {
                productController.play(productIndex);
            }

            @Override
            public void onProductPlayClicked(List<String> productIds, ProductV3 product) {
                productController.play(productIndex);
            }

            @Override
            public void onFreeProductClicked(ProductV3 product) {
                productController.purchase(productIndex);
            }

            @Override
            public void onProductPurchaseClicked(ProductV3 product) {
                productController.purchase(productIndex);
            }

            @Override
            public void onProductReceiveClicked(ProductV3 product) {
                productController.purchase(productIndex);
            }

            @Override
            public void onRestoreDownloadClicked(ProductV3 product) {
                productController.download(productIndex);
            }
        });
    }

    /**
     * The playlist the product button plays on, by product id.
     */
    void setProductList(List<ProductV3> productList) {
        // The ids keep the order of the playlist; an empty list gives an empty id list, and a null
        // list throws NullPointerException at the loop.
        List<String> productIds = new ArrayList<>();
        for (ProductV3 product : productList) {
            productIds.add(product.getProductId());
        }
        setProductIdList(productIds, false);
    }
}
