/*
 * Fetches a member's favorites and makes sure the favored products are present and checked locally
 * before returning. preExecute sets the reply type and the member number. onExecuted syncs the
 * favored products through ProductHelper, loads their base records by id and runs
 * checkingProductsState on them. The PackedFavorite returned is the server payload itself, not the
 * records loaded locally.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedFavorite;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GartetorUserFavoritesWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedFavorite>, PackedFavorite> {
    private String userId;
    public GartetorUserFavoritesWork(final String userId) {
        this.userId = userId;
    }

    public GartetorUserFavoritesWork() {
    }

    @Override
    public void preExecute(final Context context, final MiladorAPIExecutor task) throws Exception {
        task.setEntityType(new TypeToken<PackedData<PackedFavorite>>() {
        }.getType());

        // Hashtable rejects null values, so userId must be set. The no-argument constructor leaves
        // it null, and then this put throws NullPointerException.
        Map<String, Object> params = new Hashtable<String, Object>();
        params.put("MemberNo", userId);
        task.setJsonParameters(params);
    }

    @Override
    public PackedFavorite onExecuted(final Context context, final PackedData<PackedFavorite> data) throws Exception {
        if (data != null && data.getData() != null) {
            PackedFavorite favorite = data.getData();
            // Favorites without a product list skip the local sync and are returned as received.
            if(favorite.getFavoredProducts() != null){
                ProductHelper productHelper = ProductHelper.obtain(context);
                productHelper.syncFeatchUserProductsIfNeed(favorite.getFavoredProducts());
                ArrayList<String> ids = new ArrayList<String>(favorite.getFavoredProducts().size());
                for(ProductV3 p: favorite.getFavoredProducts()){
                    ids.add(p.getProductId());
                }
                // baseProducts is used only for the state check and is not merged into the
                // returned favorites.
                List<ProductV3> baseProducts = productHelper.getBaseProducts(ids);

                productHelper.checkingProductsState(baseProducts);
            }
            return data.getData();
        }
        return null;
    }

    @Override
    public void handleError(final Context context, final MusicPlayAlongAPIException e) {

    }
}
