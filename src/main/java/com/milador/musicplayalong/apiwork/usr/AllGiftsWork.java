/*
 * Fetches the user's gifts and attaches a product record to each product-type gift, whose reward
 * value holds a product id. onCalled collects those gifts, asks ProductHelper to sync their
 * products, loads the base records and sets each one on the matching gift. The UserGifts object is
 * returned with its gifts changed in place.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Gift;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.UserGifts;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AllGiftsWork implements ApiWorkV3<UserGifts> {

    @Override
    public void beforeCallApi(final Context context, final RestAPIConfig config, final Map<String, Object> jsonParamsMap) throws Exception {
        config.setEntityType(new TypeToken<PackedData<UserGifts>>() {
        }.getType());
    }

    @Override
    public UserGifts onCalled(final Context context, final PackedData<UserGifts> data) throws Exception {
        if (data != null) {
            UserGifts userGifts = data.getData();
            List<Gift> gifts = userGifts != null ? userGifts.getReceivedGifts() : null;
            if (gifts != null) {
                ProductHelper productHelper = ProductHelper.obtain(context);
                ArrayList<ProductV3> userProducts = new ArrayList<ProductV3>();
                ArrayList<String> ids = new ArrayList<String>();
                for (Gift g : gifts) {
                    if (g != null && g.isProduct()) {
                        // A stub that carries only the id is the input handed to
                        // syncFeatchUserProductsIfNeed.
                        ProductV3 p = new ProductV3();
                        p.setProductId(g.getRewardValue());
                        userProducts.add(p);
                        ids.add(g.getRewardValue());
                    }
                }
                // The sync runs only when at least one product gift exists, but getBaseProducts is
                // still called, possibly with an empty id list.
                if (!userProducts.isEmpty()) {
                    productHelper.syncFeatchUserProductsIfNeed(userProducts);
                }
                List<ProductV3> products = productHelper.getBaseProducts(ids);
                if (products != null && !products.isEmpty()) {
                    // A nested scan attaches the first base product whose id equals the gift's
                    // reward value. Gifts with no match get no product reward, and two gifts
                    // naming the same product both get the same record.
                    for (Gift g : gifts) {
                        if (g != null && g.isProduct()) {
                            for (ProductV3 p : products) {
                                if (TextUtils.equals(p.getProductId(), g.getRewardValue())) {
                                    g.setProductReward(p);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // This is returned even when the gift list is null or holds no products, in which case
            // the payload comes back unchanged.
            return userGifts;
        }
        return null;
    }

}
