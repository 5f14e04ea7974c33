/*
 * Refreshes the stored details of products already in the local database. Before the request,
 * preExecute tells the executor to parse the reply as PackedData holding a list of ProductV3 and
 * sends the parameters built by getParams, which are all stored product ids joined with commas
 * under ProductIDs. When the reply arrives, onExecuted runs one SQL UPDATE per returned product
 * through a single reused UpdateBuilder, matching rows by product id, and then hands the received
 * list back. handleError does nothing, so failures are not reported from here.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllProductsInfoUpdateWork implements
        MiladorAPIExecutionHandler<PackedData<List<ProductV3>>, List<ProductV3>> {

    @Override
    public List<ProductV3> onExecuted(Context context, PackedData<List<ProductV3>> response)
            throws Exception {
        if (response != null && response.getData() != null) {
            List<ProductV3> products = response.getData();
            if (!products.isEmpty()) {
                // update product info
                GartetorDBHelper databaseHelper = GartetorDBHelper.getDatabaseHelper(context);
                // One builder is created for the whole batch and reused for every product, instead
                // of building one per row.
                UpdateBuilder<ProductV3, String> updateBuilder = databaseHelper.getProductDao().updateBuilder();
                for (ProductV3 product : products) {
                    // Null entries in the reply are skipped, so they cause neither an update nor
                    // an exception.
                    if (product == null) {
                        continue;
                    }

                    // reset drops the column values and where clause left from the previous
                    // product, so each UPDATE targets only the current product's id.
                    updateBuilder.reset();
                    // Title and description go through GartetorUtils.getEscapedString before
                    // storage. The other text columns are stored as received.
                    updateBuilder.updateColumnValue("prod_title",
                            GartetorUtils.getEscapedString(product.getTitle()));
                    updateBuilder.updateColumnValue("prod_description",
                            GartetorUtils.getEscapedString(product.getDescription()));
                    updateBuilder.updateColumnValue("prod_price_lab", product.getPriceLabel());
                    updateBuilder.updateColumnValue("prod_genre", product.getGenre());
                    updateBuilder.updateColumnValue("prod_composer_name",
                            product.getComposerName());

                    updateBuilder.updateColumnValue("prod_category", product.getCategory());
                    updateBuilder.updateColumnValue("prod_music_style", product.getMusicStyle());
                    updateBuilder.updateColumnValue("prod_music_kind", product.getMusicKind());

                    updateBuilder.updateColumnValue("prod_play_type", product.getPlayType());
                    updateBuilder.updateColumnValue("prod_publishers", product.getPublishers());
                    updateBuilder.updateColumnValue("prod_level", product.getLevel());
                    updateBuilder.updateColumnValue("prod_lyricist", product.getLyricistName());
                    updateBuilder.updateColumnValue("prod_original_publishing",
                            product.getOriginalPublishingName());
                    updateBuilder.updateColumnValue("prod_sub_publishing",
                            product.getSubPublishingName());
                    updateBuilder.updateColumnValue("prod_have_solo",
                            product.getHaveSolo());
                    updateBuilder.updateColumnValue("prod_have_click",
                            product.getHaveClick());

                    // Rows are matched by primary key; a returned product with no stored row
                    // updates nothing, so this method never inserts products.
                    updateBuilder.where().idEq(product.getProductId());
                    updateBuilder.update();
                }
            }
            // The received list is returned even when it is empty; only a missing response or
            // missing data gives null.
            return products;
        } else {
            return null;
        }
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor api) throws Exception {
        Type entityType = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        api.setEntityType(entityType);
        // setJsonParameters is given a Map<String, Object> elsewhere, and a HashMap<String,
        // String> cannot be assigned to that type, so the raw Map cast is used.
        api.setJsonParameters((Map) getParams(context));
    }

    /**
     * Selects only the prod_id column of every stored product and joins the ids with commas, e.g.
     * stored ids A, B and C give ProductIDs = "A,B,C".
     */
    public HashMap<String, String> getParams(Context context) {

        List<ProductV3> storedProducts = null;
        GartetorDBHelper mDbHelper;
        mDbHelper = GartetorDBHelper.getDatabaseHelper(context);
        QueryBuilder<ProductV3, String> queryBuilder = mDbHelper.getProductDao().queryBuilder();
        queryBuilder.selectColumns("prod_id");
        try {
            storedProducts = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        StringBuffer productIds = new StringBuffer();
        final int productCount = storedProducts.size();
        ProductV3 item = null;
        for (int i = 0; i < productCount; i++) {
            item = storedProducts.get(i);
            if (item == null)
                continue;
            // The first index gets no leading comma, and every later id is preceded by one.
            if (i == 0)
                productIds.append(item.getProductId());
            else {
                productIds.append(",");
                productIds.append(item.getProductId());
            }
        }

        HashMap<String, String> queryParams = new HashMap<String, String>();
        // With no stored products the key is left out, and an empty map is sent.
        if (productIds.length() > 0)
            queryParams.put("ProductIDs", productIds.toString());
        return queryParams;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {

    }

}
